/*
 * Runs the app once as a plain test. It launches the screen through AppHost, prints the action bar
 * title and each visible row, then draws the decor view into an ARGB bitmap and saves it as a PNG.
 */
package com.mivorio.dev230101.app279735;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the README says: launches the soundboard, prints its title and rows, and
 * writes what the screen shows to target/soundboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Audio30813 activity = new AppHost().launch().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.recyclerView;
        for (int n = 0; n < list.getChildCount(); n++) {
            System.out.println("Row " + n + ": " + ((TextView) list.getChildAt(n)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw produce real pixels; the decor view must already be
        // laid out, since createBitmap rejects a zero width or height.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must exist for the
        // file to open.
        try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/soundboard.png");
    }
}
