/*
 * Robolectric checks of the app's wiring: Glide must build with the decode format the app
 * configures, and the activity's list must release its adapter once the activity is destroyed.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {
    /**
     * Each test gets a new host, which resets the static state an earlier test left behind.
     */
    private final AppHost host = new AppHost();

    @Test
    public void glideFindsTheAppsOptionsThroughTheManifest() {
        Glide glide = Glide.get(host.app);
        // Glide keeps the format in a private field, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void theListHoldsNoAdapterOnceDetached() {
        ActivityController<Audio30813> controller = host.launch();
        DetachingRecyclerView list = (DetachingRecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
