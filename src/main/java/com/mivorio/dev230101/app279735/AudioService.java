/*
 * Keeps at most one MediaPlayer, released and rebuilt for each track, and moves through STOPPED,
 * PREPARING, PLAYING and PAUSED as start intents and the player's prepared, completion and error
 * callbacks arrive. Each state change goes through setState, which broadcasts the new state and a
 * now-playing change; while PLAYING, a Runnable on the main-looper handler broadcasts the position
 * every second. A play request for a playlist other than the current one is parked and the
 * caller's load intent is sent; the static hand-over methods pass arriving playlists to the
 * running instance, which plays the parked track once the ids match.
 */
package com.mivorio.dev230101.app279735;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: asset tracks from the playlist's folder, remote
 * ones by their URL. It takes play, pause, stop, previous and next as started intents and reports
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Between method calls, player is null in STOPPED and set in the other three states, so
     * getPosition and the pause action call it without a null check.
     */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The gap between POSITION_CHANGED broadcasts, so a playing track reports its position once a
     * second.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The service that onPlaylistLoaded and onPlaylistExpanded reach; they are called on the
     * playlist manager's worker thread.
     */
    private static volatile AudioService runningService;

    /**
     * Sent with every STATE_CHANGED broadcast as PLAYER_TYPE.
     */
    int playerType;
    /**
     * Bound to the main looper, so hand-overs posted from the playlist manager's worker thread run
     * on the same thread as the position loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    // The playlist index of the track that player holds.
    private int playerIndex = -1;
    private State state = State.STOPPED;
    private Playlist playlist;
    private boolean cachingEnabled;
    // A play request for a playlist that has not been handed over yet.
    private String pendingPlaylistId;
    /**
     * -1 while no play request waits; it is set and cleared together with pendingPlaylistId.
     */
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not rescheduling once the state leaves PLAYING; onPrepared starts
            // it again.
            if (state == State.PLAYING) {
                Intent intent = newBroadcast("com.mivorio.dev230101.app279735.broadcast.POSITION_CHANGED");
                intent.putExtra("com.mivorio.dev230101.app279735.extra.SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    public String getPlayAction() {
        return "com.mivorio.dev230101.app279735.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev230101.app279735.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev230101.app279735.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev230101.app279735.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev230101.app279735.audio.action.NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once into a local; with no running service the playlist is dropped.
        final AudioService service = runningService;
        if (service != null) {
            // Posting moves playPending onto the main thread, where onStartCommand sets the
            // pending fields, so both touch them on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Plays the track that a play request was waiting for, once its playlist has come.
     */
    private void playPending(Playlist loaded) {
        // E.g. pending id "p1" with index 3 and an arriving "p1" of five tracks plays track 3;
        // another id, or only three tracks, leaves the request parked for a later hand-over.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(pendingTrackIndex)) {
            playlist = loaded;
            int index = pendingTrackIndex;
            // Cleared before startTrack so a later hand-over of the same playlist does not restart
            // the track.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            startTrack(index);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * True while a remote track plays from the network without being cached.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Uses the service-wide caching flag, so any remote or live-stream item counts while
        // caching is off.
        return state != State.STOPPED && item != null && item.isRemote() && !cachingEnabled;
    }

    public boolean hasCurrentTrack() {
        return state != State.STOPPED && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        // hasCurrentTrack makes sure getCurrentItem is not null here.
        return hasCurrentTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist, so the mode is not kept for a later one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The position in the current track in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        // player is only read in the states where it is set.
        return (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /**
     * Where playback of the current track would resume, 0 when there is none.
     */
    public int getPlaybackPosition() {
        // Turns the -1 from getPosition into 0.
        return Math.max(getPosition(), 0);
    }

    public void stopPlayback() {
        releasePlayer();
        setState(State.STOPPED);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Makes this instance the target of playlist hand-overs.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it is still this instance, so a newer instance keeps its
        // registration.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.mivorio.dev230101.app279735.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_ID");
            // A missing playlist id, or the current playlist's id, plays at once from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist is loaded first; onPlaylistLoaded then plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // A cancelled load intent is ignored, and the request stays parked until some
                // hand-over matches it.
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ignored) { }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause applies only while PLAYING; during PREPARING it is ignored, and the track
            // still starts once prepared.
            if (state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // Moves the playlist's current index, then playCurrent plays that track or stops.
                playlist.previous();
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // START_NOT_STICKY: after the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when it is the one asked for, and otherwise starts the asked
     * track, or the first one when the index is not a track.
     */
    private void play(int index) {
        // Without tracks nothing happens and the state is left as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // E.g. paused on track 2: play(2) resumes from the paused position, while play(4), or
        // play(2) while PLAYING, starts a fresh player.
        if (state == State.PAUSED && index == playerIndex) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        // An invalid index, such as the -1 default when TRACK_INDEX is missing, starts track 0.
        startTrack(playlist.isValidIndex(index) ? index : 0);
    }

    private void playCurrent() {
        // When advancing leaves no valid current index, playback stops instead.
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    private void startTrack(int index) {
        // Releasing first keeps a single player and stops the position loop before the old player
        // goes away.
        releasePlayer();
        // The index is set before TRACK_CHANGED goes out, so receivers that read getCurrentItem
        // see the new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app279735.broadcast.TRACK_CHANGED"));
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (item.isAsset()) {
                // openFd throws FileNotFoundException, an IOException, for a missing asset; the
                // descriptor can be closed once setDataSource returns.
                AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
                mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An IOException from opening the asset or setting the source releases the unused
            // player and reports the failure, which leaves the state STOPPED.
            e.printStackTrace();
            mediaPlayer.release();
            fail(item);
            return;
        }
        // Listeners are attached before prepareAsync so the prepared or error callback reaches
        // this service.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = mediaPlayer;
        // playerIndex lets play tell whether a paused player holds the track that was asked for.
        playerIndex = index;
        setState(State.PREPARING);
        // Returns at once; onPrepared then starts playback, or onError reports the failure.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.PLAYING);
        // Removing first keeps a single position loop if one is still scheduled.
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances with COMPLETED, where the next action passes MANUAL.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        fail(item);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance.
        return true;
    }

    private void fail(AudioItem item) {
        setState(State.STOPPED);
        Intent intent = newBroadcast("com.mivorio.dev230101.app279735.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        // Stops the position loop so it never reads a released player.
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        // Broadcasts even when the state does not change, e.g. STOPPED to STOPPED on a second
        // stop.
        state = newState;
        Intent intent = newBroadcast("com.mivorio.dev230101.app279735.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev230101.app279735.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app279735.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // All of an intent's categories must appear in a receiver's filter, so only filters that
        // list DEFAULT match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
