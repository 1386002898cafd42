/*
 * Tests the track info dialog opened from the context menu. Selecting the item shows a progress
 * dialog while a MetadataTask runs, then an AlertDialog with the title, the description and, for
 * live streams, server stats fetched from a local page. Further cases cover a rotation while
 * loading, an unreachable server and cancelling through the progress dialog.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final int MENU_GET_TRACK_INFO = 6;
    /**
     * Dialog id the screen uses for the progress dialog, shown again by hand after the rotation.
     */
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;
    /**
     * The expected lines take their numbers from this page: 12 listeners with 9 unique, peak 30,
     * maximum 100 and 128 kbps. Everything after the sixth comma, "Tune, live", becomes the title.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Tune, live</body></html>";

    private final AppHost host = new AppHost();
    private final LocalServer server;

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, stopped in
     * stopServer.
     */
    public TrackInfoTest() throws Exception {
        server = new LocalServer().serve("/7.html", 200, "text/html", STATUS_PAGE.getBytes(), false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private AlertDialog showInfo(Audio30813 activity, int row) {
        activity.onContextItemSelected(AppHost.contextItem(MENU_GET_TRACK_INFO, row));
        // The progress dialog must be showing at once, before the info dialog replaces it as the
        // latest.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views give null, so a test can assert that a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTitleAndDescription() {
        AlertDialog info = showInfo(host.launch().get(), 0);
        assertEquals("Beep", text(info, R.id.title_text));
        assertEquals("A short beep", text(info, R.id.description_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsStillShowsIt() {
        ActivityController<Audio30813> controller = host.launch();
        // The metadata tasks are held until the new screen has shown the progress dialog again.
        List<Runnable> held = new ArrayList<Runnable>();
        // Queuing the tasks instead of running them keeps the load from finishing before the new
        // screen exists.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        controller.get().onContextItemSelected(AppHost.contextItem(MENU_GET_TRACK_INFO, 0));
        controller.recreate();
        // Android restores the managed progress dialog before the playlist has loaded again;
        // Robolectric keeps no managed dialogs, so the test shows it as the restore does.
        controller.get().showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
        // Running the held tasks now delivers the result to the recreated screen.
        held.forEach(Runnable::run);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Beep", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStats() throws Exception {
        // Only /7.html is served, so the stats come from that page; the title shows Radio, a blank
        // line, then the page's title.
        host.savePlaylist(server.url("/stream"), "Radio", "live_stream");
        AlertDialog info = showInfo(host.launch().get(), 0);
        String separator = System.lineSeparator();
        assertEquals("Radio" + separator + separator + "Tune, live", text(info, R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableServerStillOpensTheDialog() throws Exception {
        String url = server.url("/stream");
        // With the server stopped the fetch fails, but the dialog still opens with the title and
        // no stats section.
        server.stop();
        host.savePlaylist(url, "Radio", "live_stream");
        AlertDialog info = showInfo(host.launch().get(), 0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // holdBack stops the page after its first half until slow.stop, keeping the task running
        // while the dialog is cancelled.
        LocalServer slow = new LocalServer().serve("/7.html", 200, "text/html", STATUS_PAGE.getBytes(), true);
        host.savePlaylist(slow.url("/stream"), "Radio", "live_stream");
        Audio30813 activity = host.launch().get();
        activity.onContextItemSelected(AppHost.contextItem(MENU_GET_TRACK_INFO, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        MetadataTask task = activity.currentLoader;
        progress.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        // Releasing the rest lets the cancelled task reach FINISHED, after which no info dialog
        // may appear.
        slow.stop();
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
