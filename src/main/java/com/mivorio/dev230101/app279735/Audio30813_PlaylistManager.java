/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * to the rest of the app through local broadcasts. Each request intent passes through
 * onHandleIntent on the worker thread. A load reads a file and checks its age. An expand builds a
 * larger playlist from resource string arrays, and a save writes the current playlist to a file.
 * The last loaded or expanded playlist is kept in a static field that other classes read and set.
 * Every status change is stored both in a volatile field and in private shared preferences, so
 * readStatus and the is… helpers can query progress from any context. A cancel request is handled
 * on the calling thread in onStartCommand so that it can interrupt work already running.
 */
package com.mivorio.dev230101.app279735;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30813_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, so volatile keeps both sides seeing the same object.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * Static so that it outlives a single service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist replace it, and expand and save read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status; broadcastError and broadcastPlaylistNotLoaded send its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev230101.app279735.Audio30813.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String KEY_PREFIX = SHARED_PREFERENCES_NAME + ".";

    public static final String MESSAGE_PREFIX = "com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.";

    public Audio30813_PlaylistManager() {
        super("Audio30813_PlaylistManager");
    }

    /**
     * Exposes the preferences-name prefix so other code can build keys in the same namespace.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    private static final String ACTION_LOAD = MESSAGE_PREFIX + "action.LOAD";

    /**
     * Shared by the load, expand and save requests and by the loaded, not-loaded, saved and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev230101.app279735.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = MESSAGE_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev230101.app279735.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev230101.app279735.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev230101.app279735.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev230101.app279735.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev230101.app279735.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = MESSAGE_PREFIX + "broadcast.";

    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev230101.app279735.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev230101.app279735.PlaylistManager.extra.STATUS";

    private static final String ACTION_SAVE = MESSAGE_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL = MESSAGE_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Passing the class pins the intent to this service, so no other component can receive the
        // action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio30813_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded and passed the age check; otherwise it returns
     * null and records why in the status.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        // Kept in the field so a cancel arriving on the main thread can mark this file as
        // cancelled while it loads.
        playlistFile = new Playlist.PlaylistFile();

        Playlist modifiablePlaylist = null;

        PlaylistStatus replacementStatus = null;

        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the age.
            final long timeOfLoadingMillis = System.currentTimeMillis();
            playlistFile.load(this, playlistFilename);


            // When the file was cancelled or failed, replacementStatus stays null, so the status
            // remains LOADING; onHandleIntent then detects the cancel or reports not loaded.
            final boolean isCacheFileNotFound = playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.FAILED;

            if (!isCacheFileNotFound) {
                final long age = timeOfLoadingMillis - playlistFile.timestamp;

                // A negative age means the file's timestamp lies in the future, and that also
                // counts as stale. For example, with maxAge 86400000 and a file written 90000000
                // ms ago, age exceeds maxAge and the result is STALE with a null playlist.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    // Playlist needs to be refreshed
                    replacementStatus = PlaylistStatus.STALE;
                } else {
                    modifiablePlaylist = new Playlist(playlistFile, this);
                    replacementStatus = PlaylistStatus.FRESH;
                    AudioService.onPlaylistLoaded(modifiablePlaylist);
                }
            }
        } catch (final FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be caught as ERROR_LOADING.
            replacementStatus = PlaylistStatus.NOT_FOUND;
        } catch (final IOException e) {
            e.printStackTrace();
            replacementStatus = PlaylistStatus.ERROR_LOADING;

        }

        if (replacementStatus != null) {
            setStatus(replacementStatus);
        }

        return modifiablePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a half finished file and playlist builder
        if (status != PlaylistStatus.SAVING) {
            // Only a file still pending or running is marked, so a finished or failed state is
            // left as it is.
            if (playlistFile != null &&
                    (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                            || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, unlike the file, which is spared while
        // saving.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistBuilder.BuilderMode.PENDING
                        || playlistExpander.state == Playlist.PlaylistBuilder.BuilderMode.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system calls this on the main thread before queuing the intent, so a cancel takes
        // effect at once instead of waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent matches no action for it and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent always sends 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;

                if (!TextUtils.isEmpty(playlistName)) {
                    playlist = loadPlaylist(playlistName, maxAge);
                    // The load counts as cancelled when the cancel flag is set, when the file was
                    // marked cancelled, or when a builder left over from an expand was cancelled.
                    if (cancelled || !(playlistFile == null || !playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                        return;
                    }
                } else {
                    // An empty or missing filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }

                // A null playlist covers stale, missing and failed files; the not-loaded broadcast
                // tells them apart by the status it carries.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, playlistName);
                } else {
                    broadcastPlaylistNotLoaded(playlistName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                final String id;
                // A local snapshot is taken because the static field can be replaced by another
                // thread while this branch runs.
                final Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    id = originalPlaylist.id;
                }

                // The four resource IDs default to 0 when absent and are passed unchanged to
                // getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, so
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check for cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new builder keeps the original id and title and copies the author,
                        // album, artwork and description; the tracks come from the four resource
                        // arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if (playlistExpander != null) {
                            final String[] urls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.album = originalPlaylist.album;
                            playlistExpander.artwork = originalPlaylist.artwork;
                            playlistExpander.description = originalPlaylist.description;

                            newPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check again
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the new playlist, which the broadcast below also
                    // publishes as loadedPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        // This runs after the expanded broadcast has already replaced
                        // loadedPlaylist, and it saves newPlaylist directly.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
        }
    }

    /**
     * A null playlist or an empty filename ends in ERROR_SAVING and an error broadcast without
     * touching any file. A successful save ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && !TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any file object left over from a load, so a later cancel or onDestroy sees
            // this save instead.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The status is stored in preferences as well, so readStatus can see it from other
        // components.
        writePreference(KEY_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before sending, so a receiver that calls getLoadedPlaylist
            // gets this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, which can be STALE, NOT_FOUND or ERROR_LOADING,
        // or LOADING when the file failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each extra is added only when it is non-null, so receivers must check for its presence.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writePreference(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so the value is stored before the broadcast that follows
        // setStatus is sent.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it converts the stored name
     * back with valueOf, which requires it to match a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * This and the two helpers below read the stored status, not the field, so they work with any
     * context and without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
