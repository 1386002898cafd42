/*
 * Drives playback end to end: each test launches the Audio30813 screen through AppHost, taps rows,
 * buttons or menu items, and checks SoundboardService state together with the title in
 * R.id.track_title. The helpers pair every action with host.pump or host.waitFor so the service's
 * queued work settles before anything is asserted. The default list the tests rely on is Beep,
 * Chirp, Whoosh and Hello at rows 0 to 3. Tests that call savePlaylist first put their own items
 * in the list instead, each given as a source, title and type.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = new AppHost();

    private String statusText(Audio30813 activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Waits until the service plays the named item and the screen shows the same title, so the
     * service and the UI agree before the caller asserts; the service is returned for further
     * checks.
     */
    private SoundboardService playing(Audio30813 activity, String title) {
        SoundboardService service = host.service(SoundboardService.class);
        host.waitFor(() -> service.isPlaying() && title.equals(service.getCurrentItem().title)
                && title.equals(statusText(activity)));
        return service;
    }

    /**
     * The pump lets the work the click queues run before the caller reads the service state.
     */
    private void click(Audio30813 activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    @Test
    public void aTapOnARowPlaysItsTrack() {
        // Recording starts before launch so no STATE_CHANGED broadcast from the first play is
        // missed; the last one recorded must carry PLAYING.
        List<Intent> states = host.record("com.mivorio.dev230101.app279735.broadcast.STATE_CHANGED");
        Audio30813 activity = host.launch().get();
        activity.recyclerView.getChildAt(1).performClick();
        playing(activity, "Chirp");
        assertEquals("PLAYING", states.get(states.size() - 1).getStringExtra("com.mivorio.dev230101.app279735.extra.STATE"));
        TextView row = (TextView) activity.recyclerView.getChildAt(1);
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
    }

    @Test
    public void theButtonsPauseStopAndMoveBetweenTracks() {
        Audio30813 activity = host.launch().get();
        activity.recyclerView.getChildAt(0).performClick();
        SoundboardService service = playing(activity, "Beep");
        // Advancing the main looper clock by one second gives Beep a nonzero position, which the
        // paused > 0 check below needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused spot, so the position can only have grown.
        assertTrue(service.getPosition() >= paused && paused > 0);
        click(activity, R.id.pause);
        // Another row while paused gets a new player from its start, not the paused track.
        activity.recyclerView.getChildAt(2).performClick();
        playing(activity, "Whoosh");
        // Whoosh starts from zero, so its position stays below the one reached after a second of
        // Beep.
        assertTrue(service.getPosition() < paused);
        click(activity, R.id.prev);
        playing(activity, "Chirp");
        click(activity, R.id.next);
        playing(activity, "Whoosh");
        click(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("No track", statusText(activity));
    }

    @Test
    public void afterTheLastTrackNextWrapsOnlyWhenRepeatingAll() {
        Audio30813 activity = host.launch().get();
        // Row 3, Hello, is the last track, so next here tests the end of the list.
        activity.recyclerView.getChildAt(3).performClick();
        SoundboardService service = playing(activity, "Hello");
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        click(activity, R.id.next);
        // With repeat all, next from Hello wraps to Beep, and prev from Beep wraps back to Hello.
        playing(activity, "Beep");
        click(activity, R.id.prev);
        playing(activity, "Hello");
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        click(activity, R.id.next);
        assertTrue(service.isStopped());
        // With repeat off, next past the last track stops playback and leaves no current index
        // (-1).
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aCompletedTrackFollowsTheRepeatMode() {
        Audio30813 activity = host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        activity.recyclerView.getChildAt(2).performClick();
        playing(activity, "Whoosh");
        // Idling TRACK_MILLIS plus 100 ms runs the track to completion; with repeat single, Whoosh
        // starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        playing(activity, "Whoosh");
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
        // With repeat off, completion moves on to the next row, Hello.
        playing(activity, "Hello");
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        host.savePlaylist("beep.wav", "Beep", "asset", "lost.wav", "Lost", "asset");
        List<Intent> errors = host.record("com.mivorio.dev230101.app279735.broadcast.ERROR");
        Audio30813 activity = host.launch().get();
        activity.recyclerView.getChildAt(1).performClick();
        host.waitFor(() -> !errors.isEmpty());
        assertEquals("Unable to play Lost", statusText(activity));
        assertTrue(host.service(SoundboardService.class).isStopped());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationDoesNot() {
        ActivityController<Audio30813> controller = host.launch();
        controller.get().recyclerView.getChildAt(0).performClick();
        SoundboardService service = playing(controller.get(), "Beep");
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.pump();
        assertTrue(service.isPlaying());
        controller.pause();
        host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackAskedForBeforeThePlaylistIsExpandedPlaysFromTheExpandedList() {
        // The PLAY intent reaches the service before any screen has expanded the playlist; index 3
        // must still resolve to Hello once the launched screen expands the list.
        host.app.startService(new Intent("com.mivorio.dev230101.app279735.audio.action.PLAY", null, host.app,
                SoundboardService.class).putExtra("com.mivorio.dev230101.app279735.extra.TRACK_INDEX", 3)
                .putExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_ID", "Audio30813/playlist_0"));
        playing(host.launch().get(), "Hello");
    }

    @Test
    public void aPrefetchedTrackPlaysOnceItsDownloadEnds() throws Exception {
        LocalServer server = new LocalServer().serve("/tune.wav", 200, "audio/wav", new byte[2048], false);
        try {
            host.savePlaylist("beep.wav", "Beep", "asset", server.url("/tune.wav"), "Tune", "remote");
            Audio30813 activity = host.launch().get();
            // Row 1 is Tune, whose 2048 zero bytes the local server sends in full; it ends up
            // playing in AudioService, and the null check covers the time before host.service
            // returns one.
            activity.onContextItemSelected(AppHost.contextItem(11, 1));
            host.waitFor(() -> host.service(AudioService.class) != null && host.service(AudioService.class).isPlaying());
            assertEquals("Tune", host.service(AudioService.class).getCurrentItem().title);
        } finally {
            server.stop();
        }
    }
}
