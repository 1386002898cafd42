/*
 * Checks how Audio30813_PlaylistManager loads, expands, saves and cancels the playlist file in app
 * storage. Each test records the manager's result broadcasts from construction on. It then either
 * launches the screen, which sends LOAD and, when no fresh file is found, EXPAND, or sends actions
 * to the manager directly. Results are checked through the started actions, the broadcasts in
 * arrival order, the STATUS extra and the status that readStatus reads back.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's action and broadcast names; the suffixes are appended to it.
     */
    private static final String PM = "com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.";
    private static final String STATUS = "com.mivorio.dev230101.app279735.PlaylistManager.extra.STATUS";

    private final AppHost host = new AppHost();
    /**
     * Initialised after host in field order, so recording is in place before any test runs; it
     * collects all five result broadcasts in arrival order.
     */
    private final List<Intent> results = host.record(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
            PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
    private final File file = new File(host.app.getFilesDir(), "Audio30813_playlist.json");

    /**
     * Keeps only the manager's actions among all services started; the names compared here lack
     * the package prefix the sent actions carry.
     */
    private List<String> managerActions() {
        List<String> actions = AppHost.actions(host.started);
        actions.removeIf(action -> !action.startsWith("Audio30813.PlaylistManager"));
        return actions;
    }

    /**
     * Returns only the first result, so a caller sending twice must clear results in between, as
     * the error test does.
     */
    private Intent send(String action) {
        host.app.startService(new Intent(PM + "action." + action, null, host.app, Audio30813_PlaylistManager.class)
                .putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME", "Audio30813_playlist.json"));
        host.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void theFirstLaunchExpandsAndSavesThePlaylist() {
        Audio30813 activity = host.launch().get();
        // Waiting for all three results lets the save finish before the file and status are
        // checked.
        host.waitFor(() -> results.size() == 3);
        assertEquals(Arrays.asList("Audio30813.PlaylistManager.action.LOAD", "Audio30813.PlaylistManager.action.EXPAND"),
                managerActions());
        assertEquals(Arrays.asList("Audio30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "Audio30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "Audio30813.PlaylistManager.broadcast.PLAYLIST_SAVED"), AppHost.actions(results));
        assertEquals("NOT_FOUND", results.get(0).getStringExtra(STATUS));
        assertEquals(PlaylistStatus.SAVED, Audio30813_PlaylistManager.readStatus(activity));
        assertTrue(file.exists());
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aLaterLaunchLoadsTheFreshFile() throws Exception {
        host.savePlaylist("chirp.wav", "Chirp", "asset");
        Audio30813 activity = host.launch().get();
        // A file just written by savePlaylist counts as fresh, so the load succeeds and its one
        // item replaces the default four.
        assertEquals("Audio30813.PlaylistManager.broadcast.PLAYLIST_LOADED", AppHost.actions(results).get(0));
        assertEquals("Chirp", ((android.widget.TextView) activity.recyclerView.getChildAt(0)).getText().toString());
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aStaleFileIsExpandedAgain() throws Exception {
        host.savePlaylist("chirp.wav", "Chirp", "asset");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Backdating the timestamp by two days (2 × 86,400,000 ms) makes an otherwise valid file
        // stale, so LOAD reports STALE and an EXPAND follows.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes());
        Audio30813 activity = host.launch().get();
        host.waitFor(() -> results.size() >= 2);
        assertEquals("STALE", results.get(0).getStringExtra(STATUS));
        assertEquals("Audio30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED", AppHost.actions(results).get(1));
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aBrokenFileIsAnErrorAndTheListIsExpanded() throws Exception {
        // A truncated JSON array cannot be parsed, so the load reports ERROR_LOADING and the
        // screen still falls back to EXPAND.
        Files.write(file.toPath(), "{\"items\": [".getBytes());
        host.launch();
        assertEquals("ERROR_LOADING", results.get(0).getStringExtra(STATUS));
        assertTrue(managerActions().contains("Audio30813.PlaylistManager.action.EXPAND"));
    }

    @Test
    public void expandingOrSavingWithNoPlaylistIsAnError() {
        assertEquals("ERROR_EXPANDING", send("EXPAND").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio30813_PlaylistManager.readStatus(host.app));
        results.clear();
        assertEquals("ERROR_SAVING", send("SAVE").getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio30813_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A pipe in place of the file holds the load open until the test writes to it.
        new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        // The load opens the pipe and blocks there, keeping the manager in LOADING while CANCEL is
        // sent.
        host.app.startService(new Intent(PM + "action.LOAD", null, host.app, Audio30813_PlaylistManager.class)
                .putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME", file.getName()));
        host.waitFor(() -> Audio30813_PlaylistManager.readStatus(host.app) == PlaylistStatus.LOADING);
        host.app.startService(new Intent(PM + "action.CANCEL", null, host.app, Audio30813_PlaylistManager.class));
        host.pump();
        // Writing the playlist feeds the pipe, so the blocked read returns and the cancelled load
        // reports ERROR with CANCELLED_LOADING.
        host.savePlaylist("chirp.wav", "Chirp", "asset");
        host.waitFor(() -> !results.isEmpty());
        assertEquals("ERROR", AppHost.actions(results).get(0).replace("Audio30813.PlaylistManager.broadcast.", ""));
        assertEquals("CANCELLED_LOADING", results.get(0).getStringExtra(STATUS));
    }

    @Test
    public void theRefreshItemExpandsThePlaylistAgain() {
        Audio30813 activity = host.launch().get();
        host.waitFor(() -> results.size() == 3);
        // The refresh item sends a second EXPAND, which brings two more results and ends with the
        // status SAVED again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.waitFor(() -> results.size() == 5);
        assertEquals(Arrays.asList("Audio30813.PlaylistManager.action.LOAD", "Audio30813.PlaylistManager.action.EXPAND",
                "Audio30813.PlaylistManager.action.EXPAND"), managerActions());
        assertEquals(PlaylistStatus.SAVED, Audio30813_PlaylistManager.readStatus(activity));
    }
}
