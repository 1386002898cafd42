/*
 * Checks the soundboard screen apart from playback: the title and rows after launch, the sound
 * entries a long press offers, the repeat indicator and options menu, and the status text after a
 * rotation. longPress is static so RingtoneTest can open the same context menu.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Surface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AppHost host = new AppHost();

    /**
     * Long-presses a row and returns the titles of the context menu that opens.
     */
    static List<String> longPress(AppHost host, Audio30813 activity, int row) {
        activity.recyclerView.getChildAt(row).performLongClick();
        // The pump lets the context menu dialog appear before it is read as the latest dialog.
        host.pump();
        // The context menu shows as a list dialog, so its titles are read from the adapter item by
        // item.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int n = 0; n < items.getAdapter().getCount(); n++) {
            titles.add(items.getAdapter().getItem(n).toString());
        }
        return titles;
    }

    private Menu optionsMenu(Audio30813 activity) {
        // Invalidation followed by a pump rebuilds the toolbar menu, so checked states reflect the
        // current repeat mode.
        activity.supportInvalidateOptionsMenu();
        host.pump();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void launchShowsTheTitleAndOneRowATrack() {
        Audio30813 activity = host.launch().get();
        assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audio30813_track_titles);
        assertEquals(titles.length, activity.recyclerView.getChildCount());
        // One row per entry of R.array.Audio30813_track_titles, in the same order.
        for (int n = 0; n < titles.length; n++) {
            assertEquals(titles[n], ((TextView) activity.recyclerView.getChildAt(n)).getText().toString());
        }
    }

    @Test
    public void aLongPressOffersTheSoundsThatTheDeviceCanTake() {
        Audio30813 activity = host.launch().get();
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"),
                longPress(host, activity, 0));
        // With no phone radio, the ringtone entry is dropped and only notification and alarm
        // remain.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"), longPress(host, activity, 0));
    }

    @Test
    public void theRepeatIndicatorCyclesAndTheMenuChecksTheKeptMode() {
        Audio30813 activity = host.launch().get();
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // Each click moves the indicator one step, to single, then all, then off, and the options
        // menu checks the matching item each time.
        for (int n = 0; n < toasts.length; n++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
            assertTrue(optionsMenu(activity).findItem(checked[n]).isChecked());
        }
        // Choosing repeat all from the menu stores ALL_TRACKS under REPEAT_MODE, so the mode is
        // kept.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.mivorio.dev230101.app279735.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theOptionsMenuKeepsShareOffAndGoesToTheCurrentTrack() {
        Audio30813 activity = host.launch().get();
        // Share is absent from the menu, and going to the current track before anything has played
        // only shows a toast.
        assertNull(optionsMenu(activity).findItem(R.id.share));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatusTextComesBackAfterARotation() {
        ActivityController<Audio30813> controller = host.launch();
        controller.get().recyclerView.getChildAt(2).performClick();
        host.waitFor(() -> "Whoosh".equals(((TextView) controller.get().findViewById(R.id.track_title)).getText().toString()));
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The title is checked right after recreate, with no pump or wait, so the new screen must
        // restore it as it is created.
        controller.recreate();
        assertEquals("Whoosh", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
