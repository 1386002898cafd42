/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies. The playlist is
 * either built at once from four string-array resources or, when Playlist.isExpandable says so,
 * requested from Audio30813_PlaylistManager, whose local broadcasts later install it. onStart
 * binds both services and registers the receivers, and onStop saves the playlist, cancels
 * background work, unbinds and unregisters. A per-track context menu sets a track as ringtone,
 * notification or alarm sound through a permission round-trip held in pendingRingtoneType and
 * pendingItemIndex, and fetches metadata for a track info dialog.
 */
package com.mivorio.dev230101.app279735;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the transport buttons (onClick) and for the adapter's track taps
 * and per-track context menus, which is why refreshList passes this activity to TrackListAdapter
 * three times. The overridden getters such as getActivityTitleForAnalytics, isToolbarEnabled and
 * setContentView() answer MivorioActivity's overridable hooks with fixed values or resources.
 */
public class Audio30813 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate; it stays
     * -1 when no entry matches. ActivityTitles.getTitle receives it to build the fallback share
     * text when a track yields no text of its own.
     */
    int activityIndex = -1;
    /**
     * Static, so every instance of this screen shares one helper; here it only answers
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    private int toolbarColor;

    /**
     * Created each time the cache service connects and started at once; onStop cancels it and
     * drops the reference, so its loops stop early and its onPostExecute skips the list redraw.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, a window that
     * covers onDestroy during a configuration change. onDestroy and onUserLeaveHint read it so
     * that recreating the activity does not send a stop request to the audio service.
     */
    private boolean restartingForConfig;
    /**
     * Set as soon as bindService is called for the audio service and cleared in onStop together
     * with audioBound, so onStart does not issue a second bind while the first connection is still
     * pending. playTrack sets it as well when it binds on its own.
     */
    private boolean audioBindRequested = false;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel clears it. It is
     * saved across recreation, so onPrepareDialog refills the restored dialog from the trackInfo
     * fields, and onCreate then asks the playlist manager for a load with a max age of 0 instead
     * of one day.
     */
    boolean showingTrackInfo;
    /**
     * Chooses the playlist path in onCreate and decides whether onStop saves and onRestart reloads
     * through the playlist manager. It is restored from saved state and then recomputed from
     * Playlist.isExpandable when the manager is idle at creation or when there is no saved state.
     */
    private boolean playlistExpandable;
    /**
     * Last text written to the title view, kept so onCreate can put it back after recreation, when
     * the new view starts empty.
     */
    private String statusText;

    private View trackInfoView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item while it exists; null before onCreateOptionsMenu has run or when
     * needRefreshAction removed the item, which is why showRefreshAction falls back to setting
     * refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was still null;
     * onCreateOptionsMenu expands the item once it exists. It is saved in the instance state, so a
     * refresh still running survives rotation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists, the
     * only ones the refresh action can reload through the playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * Sound type code (REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION_SOUND or
     * REQUEST_SET_ALARM_SOUND) and track index of a request that waits on a permission; -1 in both
     * means nothing is pending. They carry the request across the system settings screen or
     * permission prompt and are reset on denial, on cancel, and once the request has been handled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by the service connection callbacks and cleared in onStop; onStop unbinds only when the
     * flag is set, and playTrack binds again when it is false.
     */
    private boolean audioBound = false;
    private boolean cacheBound;

    /**
     * The playlist this screen shows and plays. It is null while the manager is still loading or
     * expanding, so handlers check it before use. The audio service's own instance can replace it
     * on connect, and the manager's loaded instance replaces it on broadcast.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList or the audio service connection first runs with both a playlist and a bound
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;

    /**
     * Created while the activity is constructed on the main thread, so posting to it moves dialog
     * work from metadata task callbacks back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; onPause stops playback only while the
     * rotation still equals it. It stays -1 when no display is returned.
     */
    private int initialRotation = -1;

    private int textColor = -536870913;
    private int backgroundColor = -536870913;
    /**
     * Toggles for the context-menu and options-menu entries. showShareMenu is false, so
     * onCreateTrackMenu does not add the share entry, and showShareAction is false, so
     * onCreateOptionsMenu removes the share action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    /**
     * Current phase of the blinker that flashes the elapsed-time text: true while the view is
     * hidden.
     */
    private boolean timeBlinkHidden = false;

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are dropped before anything touches
     * the playlist or the service.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so the list highlights the choice even when no
     * play request follows. The play intent goes out only when the adapter has an item at the
     * index and the audio service is bound: caching is switched off on the service, and the
     * service's own play action is sent to its class with the index as TRACK_INDEX.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter is unset while the playlist is still loading, so a null adapter yields no
        // item and nothing is played.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setCachingEnabled(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev230101.app279735.extra.TRACK_INDEX", index);
            // startService makes the audio service a started one, which outlives the binding that
            // onStop drops.
            startService(serviceIntent);
            // Clearing the cached title view makes the next setStatusText look it up again with
            // findViewById.
            titleView = null;
            // Rebinds when the connection was lost: onServiceDisconnected clears audioBound but
            // leaves audioService set, so this branch can run with a service reference in hand.
            // audioBindRequested then stops onStart from binding a second time.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each entry uses the track index as its item id and an action constant as its group id, which
     * is how onContextItemSelected gets both back. An invalid index or a null playlist leaves the
     * menu empty. The ringtone entry also needs a phone-capable device, matching the check in
     * setAsSystemSound that refuses ringtones without one.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                // A null item still gets a menu, only under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneCapable()) {
                menu.add(MENU_SET_RINGTONE, index, MENU_COMMON_ORDER_IN_GROUP, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, index, MENU_COMMON_ORDER_IN_GROUP, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(MENU_SET_ALARM_SOUND, index, MENU_COMMON_ORDER_IN_GROUP, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(MENU_SHARE, index, MENU_COMMON_ORDER_IN_GROUP, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30813_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array onCreate scans to compute activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used;
     * canWriteSettings is asked again instead. When the grant is there and a request is stored, it
     * continues straight into the storage-permission step; otherwise the stored request is
     * discarded before super runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track index comes back as the item id and the action as the group id, both set in
     * onCreateTrackMenu. Every handled group returns true, even when a disabled flag, a null
     * playlist or an unbound service means nothing was done, so those taps do not reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Writing a system sound needs the write-settings grant first and storage
                // permission second; when the first is missing, requestWriteSettingsPermission
                // stores the request and onActivityResult resumes it.
                case MENU_SET_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            // The REQUEST_SET_* code is passed rather than a RingtoneManager type,
                            // because setAsSoundWithPermission also uses it as the permission
                            // request code and maps it to TYPE_RINGTONE only at the end.
                            setAsSoundWithPermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    return true;
                case MENU_SET_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;
                case MENU_SET_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    return true;
                case MENU_SHARE: {
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        // A missing playlist and a missing item each get their own toast and leave
                        // shareIntent null, so no share activity starts.
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String shareText = buildListeningText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Prefetch downloads a track and plays it afterwards. The play request is wrapped
                // in a PendingIntent and handed to the cache service for autoplay; it carries the
                // track index, player type 1, the playlist id, the manager's key prefix, the item
                // title when non-empty, and a second PendingIntent that starts the manager's load
                // of the saved playlist file.
                case MENU_PREFETCH: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Live streams and non-cacheable items are skipped without a message, and
                        // the handler still returns true.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets a fresh code from RequestCodeGenerator. With
                            // flags 0, asking for a PendingIntent that matches an earlier one with
                            // the same code returns the earlier one with its old extras, so a
                            // fixed code could replay an earlier track's index.
                            int requestCode = RequestCodeGenerator.next();
                            final String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev230101.app279735.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev230101.app279735.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio30813_PlaylistManager.getKeyPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev230101.app279735.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio30813_PlaylistManager.createLoadIntent(this, "Audio30813_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodeGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the service is started with a DOWNLOAD intent that
                                // carries the same uri, AUTOPLAY true and the same PendingIntent,
                                // so the request still reaches it while unbound.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev230101.app279735.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Same eligibility test as prefetch, but this is plain caching: no PendingIntent
                // is built, and the unbound path sends AUTOPLAY false.
                case MENU_CACHE_ITEM: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev230101.app279735.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service to read the item's state. Only QUEUED
                // or DOWNLOADING items get a CANCEL intent, sent to FileDownloader with the uri,
                // the current time and the cache file name in use; any other state, an empty uri
                // or a missing cacheMap does nothing.
                case MENU_STOP_CACHING_ITEM: {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheItemState state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.CacheItemState.QUEUED
                                        || state == CacheItem.CacheItemState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.mivorio.dev230101.app279735.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev230101.app279735.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.mivorio.dev230101.app279735.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    return true;
                }
                // Play and resume share one path: both call playTrack with the index, and no
                // separate resume action is sent to the service.
                case MENU_PLAY_ITEM:
                case MENU_RESUME_ITEM: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop act only when the service holds a playlist isSameAs this one and
                // the tapped index is its current track; a tap on any other row is swallowed
                // without a message.
                case MENU_PAUSE_ITEM:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                        return true;
                    }
                    audioService.playerType = 1;
                    audioService.setCachingEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                case MENU_STOP_ITEM:
                    if (audioService == null || playlist == null) {
                        return true;
                    }
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                        return true;
                    }
                    audioService.playerType = 1;
                    audioService.setCachingEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                // The whole branch needs a bound audio service. When the tapped row is the
                // service's current track, playback is stopped first, the size is reset to 0 if
                // the cache service is bound, and the list is redrawn. For any other row the size
                // is reset and the list redrawn only with a bound cache service.
                case MENU_DELETE_CACHE_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean needListRefresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setCachingEnabled(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(index), 0);
                            }
                            needListRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(index), 0);
                            needListRefresh = true;
                        }
                        if (needListRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached file directly when the cache service is bound, or through a
                // DELETE intent to the started service otherwise.
                case MENU_DELETE_CACHE_FILE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev230101.app279735.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Only records the item: showDialog then runs onPrepareDialog, which reads
                // pendingItem and starts the fetch, so the assignment has to come before the call.
                case MENU_GET_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Contents of the track info dialog: showTrackInfo fills them, onSaveInstanceState saves them,
     * and onPrepareDialog copies them into the views. trackInfoScrollY is the description's scroll
     * offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the track whose info is being fetched; it is saved as a Parcelable, so a
     * recreated activity starts the fetch again when the managed progress dialog is prepared anew.
     * currentLoader is the running fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    AudioItem pendingItem;
    MetadataTask currentLoader;

    /**
     * Read by isNewBadHtml; saved and restored under the key LastBad7Html. volatile makes a write
     * by one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri, or one equal to
     * lastBadHtml, is not new. onPrepareDialog uses the answer to decide whether a live stream is
     * queried at all.
     */
    private boolean isNewBadHtml (String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Task callbacks may arrive off the main thread, so all dialog work is posted to the handler.
     * The loader and pending item are cleared first, which also keeps the progress dialog's cancel
     * listener from cancelling a task that has already finished.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        currentLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                String shoutcast = "";
                // The test compares by reference with the value empty() returns, so stats from any
                // other instance are treated as real stream data.
                if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
                    String separator = System.getProperty("line.separator");
                    // With a song title, the dialog title gets it after a blank line: title
                    // "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
                    if (shoutcastStats.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + separator + separator
                                + shoutcastStats.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Builds five lines joined by the platform line separator: online or offline
                    // (online whenever status is nonzero), current and unique listeners, peak,
                    // maximum and bitrate.
                    shoutcast = getString(shoutcastStats.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners,
                                    shoutcastStats.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
                } else {
                    trackInfoTitle = audioItem.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are emptied on every call here, so onPrepareDialog hides
                // their rows; only the title, stream lines and description appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Shown only after every field is set, because onPrepareDialog copies the fields
                // into the views during showDialog.
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(audioItem.uri);
            }
            });
        }
    }

    /**
     * The title view is looked up lazily and cached; playTrack and onStop clear the cache, so the
     * next call finds the view that is current then.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view, which the blinker also shows and hides.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Below API 23 (M) this returns true without asking the system.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request before asking, since the answer arrives later in onActivityResult. OK
     * opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERMISSION; Cancel, any other button, or dismissing the dialog clears
     * the stored request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev230101.app279735"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
            }
            default:
                /* fall through */
            case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
            }
        }
        }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
        });
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager counts
     * as phone capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && TelephonyManager.PHONE_TYPE_NONE
                == telephonyManager.getPhoneType()) {
            phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * Stores the request, then checks storage permission. requestType (1, 2 or 3) doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for. When the system wants a rationale, a confirm dialog asks first; otherwise the system
     * prompt appears at once. With the permission already granted, the sound is set now and the
     * stored request cleared.
     */
    private void setAsSoundWithPermission (int requestType, int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRingtoneType still holds the requestType stored above, so
                                // this prompt uses the same code as the direct request below.
                                ActivityCompat.requestPermissions(Audio30813.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            default:
                                /* fall through */
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // A requestType outside the three codes sets nothing but still clears the stored
            // request.
            switch (requestType) {
                case REQUEST_SET_RINGTONE:
                    setAsSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Validates in order: external storage mounted, playlist present, index valid, item found, not
     * a live stream, and a phone-capable device when a ringtone is asked for, with its own toast
     * for each failure. On success the item, the playlist folder and the RingtoneManager type go
     * to SetRingtoneService; onStart listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSystemSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (!item.trackType.isLiveStream()) {
                            if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev230101.app279735.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.mivorio.dev230101.app279735.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                                intent.putExtra("com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                                startService(intent);
                            } else {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName (ringtoneType)),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                // item stays null both for an invalid index and for a null entry, so one toast
                // covers both cases.
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName (ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names here; any other value throws
     * IllegalArgumentException. Callers in this class pass only those three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strRes = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(strRes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sets this playlist on the service and sends its current index, or 0 without a playlist.
     * Pause and stop need only a bound service. Previous and next go to the service when it holds
     * this playlist; otherwise they only move the playlist's own cursor and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev230101.app279735.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, then
                // setRepeatMode applies, saves and announces the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * Runs view setup, the activityIndex search, restoring saved fields, reading the launch intent
     * and choosing a playlist path, then volume, ad and rotation setup. The services are bound
     * later in onStart, so on a new instance audioService is still null here and refreshList
     * cannot autoplay yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio30813_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Joins the package name, a dot and each array entry and compares the result with this
        // class's full name. With package "p" and entries {"Other", "Audio30813"}, a class named
        // p.Audio30813 matches the second entry, giving index 1.
        if (activityIndex == -1) {
            String[] packages = getResources().getStringArray(R.array.activity_000_classes);
            String testClassName = getClass().getName();
            String ownPackageName = getPackageName() + ".";
            int n = 0;
            for (String packageName : packages) {
                String testName = ownPackageName + packageName;
                if (testClassName.equals(testName)) {
                    activityIndex = n;
                    break;
                }
                n++;
            }
        }

        boolean isShowingMetadata = false;

        // Restores dialog, status and refresh state. A surviving pendingItem means the info fetch
        // was still running, which makes the playlist request below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isShowingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setStatusText is called so the restored text reaches the new title view and not only
            // the field.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshInProgress
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;

        // With the manager idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver; otherwise the playlist is built here from the four
        // track arrays and shown at once.
        if (!Audio30813_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it widens
                // to long.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                // While a track info dialog or fetch is being restored, the request carries a max
                // age of 0 instead.
                if (showingTrackInfo || isShowingMetadata) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                String sourceFolder = "Audio30813";
                String playlistFileName = "playlist_" + "0";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The path becomes "Audio30813/playlist_0", the same one expandPlaylist builds,
                // and the arrays below give the files, titles, descriptions and track types.
                builder.path = sourceFolder + "/" + playlistFileName;

                builder.state = Playlist.PlaylistBuilder.BuilderMode.FROM_RESOURCES;

                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio30813_track_files),
                        resources.getStringArray(R.array.Audio30813_track_titles),
                        resources.getStringArray(R.array.Audio30813_track_descriptions),
                        resources.getStringArray(R.array.Audio30813_track_types));

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // With the manager busy no new request is sent; its broadcast will install the
            // playlist. On a fresh start expandability is decided here, and an expansion in
            // progress shows the refresh spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio30813_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout);

        // Rotation at creation, compared again in onPause.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Both OK and cancel clear showingTrackInfo,
     * so a closed dialog is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
                })
                .create();
            break;
        }
        case DIALOG_GET_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and clears pendingItem, so
            // a later save does not restart it; removeDialog also drops the managed dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // With no loader running, the cancel only dismisses the dialog.
                if (currentLoader != null) {
                    currentLoader.cancel(true);
                    currentLoader = null;
                    pendingItem = null;
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                }
            }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The refresh item survives only when needRefreshAction is set; if the spinner was requested
     * before the menu existed, refreshInProgress makes it appear now. The result goes through a
     * superclass overload that takes the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the ad into the same container when the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentLayout);
    }

    /**
     * Sends a stop request when the service is playing, unless restartingForConfig marks a
     * recreation, then cancels any metadata fetch. audioService is nulled afterwards, so later
     * code sees no service.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !restartingForConfig && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
        }
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled starts true and is cleared for items left to the superclass, which then gets them
     * through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        // The list position is saved before expanding, because refreshList restores it when the
        // expanded playlist arrives.
        case R.id.refresh:
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        // The repeat cases fall through: each assigns repeatMode only while it is still null, so
        // repeat_mode_single gives ONE_TRACK and skips the ALL_TRACKS assignment, while
        // repeat_mode_off keeps OFF through both checks. Without a playlist the item is left to
        // the superclass.
        case R.id.repeat_mode_off:
            repeatMode = Playlist.RepeatMode.OFF;
        case R.id.repeat_mode_single:
            if (repeatMode == null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
        case R.id.repeat_mode_all:
            if (repeatMode == null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        // Prefers the service's now-playing text unless it equals the no_track placeholder, then
        // adds the uri for remote items. Without a service track it describes the playlist's
        // current item, and with no text at all it names this screen's title.
        case R.id.share: {
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Reached only when the playlist has a current index other than -1, that is, a
                // selected track.
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = buildListeningText(currentItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, activityIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        }
        default:
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A non-empty title is followed by its non-empty year, tag1 and tag2: title "Rain", year
     * "1999", empty tag1 and tag2 "live" give "Rain (1999, live)", and a remote item then adds a
     * space and its uri. With no title the uri alone is used, or an empty string. The result is
     * formatted into listening_to in every case.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        String title = (item != null) ? item.title : null;
        if (title != null && title.length() > 0) {
            String year = item.year;
            boolean hasYear = year != null && year.length() > 0;

            String tag1 = item.tag1;
            boolean hasTag1 = tag1 != null && tag1.length() > 0;

            String tag2 = item.tag2;
            boolean hasTag2 = tag2 != null && tag2.length() > 0;

            boolean hasAnyDetail = hasYear || hasTag1 || hasTag2;

            // Details are appended in parentheses, separated by commas
            if (hasAnyDetail) {
                title += " (";
                if (hasYear) {
                    title += year;
                    if (hasTag1) {
                        title += ", " + tag1;
                    }
                    if (hasTag2) {
                        title += ", " + tag2;
                    }
                } else if (hasTag1) {
                    title += tag1;
                    if (hasTag2) {
                        title += ", " + tag2;
                    }
                } else if (hasTag2) {
                    title += tag2;
                }
                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            listeningText = title;
        } else {
            String uri = (item != null) ? item.uri : null;
            if (uri != null && uri.length() > 0) {
                listeningText = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks apply only if getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app279735.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeText = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        return repeatMode;
    }

    /**
     * commit writes synchronously; its result is not checked.
     */
    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev230101.app279735.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * One Toast is kept and reused, so quick repeated taps replace the message instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Applies the mode to the service and the playlist, stores it so getRepeatMode finds it later,
     * and shows a message only when one is given; the options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        saveRepeatMode(repeatMode);
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sends a stop request when the service is playing and the display still has the rotation from
     * creation; a changed rotation leaves playback alone. The list position is saved, and
     * restartingForConfig is reset, so onDestroy stops playback unless
     * onRetainCustomNonConfigurationInstance sets the flag again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();
            if (d != null) {
                int rotation = d.getRotation();
                if (initialRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        saveListScroll();
        restartingForConfig = false;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts the fetch that fits the item: a
     * StreamMetadataTask for a live stream whose uri is new to isNewBadHtml, an AssetMetadataTask
     * for an asset, and a ShoutcastMetadataTask for other items. For the info dialog it copies the
     * trackInfo fields into the views.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataTask.Callback callback = new MetadataTask.Callback() {
                                @Override
                                public void onMetadataReady(Object result) {
                                    // A result that is not ShoutcastStats becomes the empty stats,
                                    // so the dialog still opens, only without stream lines.
                                    showTrackInfo(audioItem, result instanceof ShoutcastStats
                                            ? (ShoutcastStats) result : ShoutcastStats.empty());
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            currentLoader = task;
                            String[] urls = {audioItem.uri};
                            task.execute(urls);
                        } else {
                            // A live stream whose uri is not new is shown without stream lines,
                            // and no query is made.
                            showTrackInfo(audioItem, ShoutcastStats.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        // For items that are not live streams the result is ignored; only the
                        // item's title and description reach the dialog.
                        final MetadataTask.Callback loaderCallback = new MetadataTask.Callback() {
                            @Override
                            public void onMetadataReady(Object result) {
                                showTrackInfo(audioItem, ShoutcastStats.empty());
                            }
                        };
                        // Asset names are relative to the playlist folder: folder "Audio30813" and
                        // uri "a.mp3" open "Audio30813/a.mp3", while an empty or missing folder
                        // leaves the name as it is. openFd throws IOException when the asset is
                        // missing or cannot be opened as a file descriptor.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(loaderCallback);
                            currentLoader = task;
                            try {
                                String fileName = audioItem.uri;
                                // After a rotation the playlist may still be loading; the manager
                                // still holds the last one.
                                Playlist source = playlist != null
                                        ? playlist : Audio30813_PlaylistManager.getLoadedPlaylist();
                                String prefix = source != null ? source.folder : null;
                                if (prefix != null && !"".equals(prefix)) {
                                    fileName = prefix + "/" + fileName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                // On failure the fetch state is cleared, and the dismissal and a
                                // toast are posted to the handler.
                                ex.printStackTrace();
                                currentLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(id);
                                        Toast.makeText(Audio30813.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    });
                                }
                            }
                        } else {
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(loaderCallback);
                            currentLoader = task;
                            String[] urls = {audioItem.uri};
                            task.execute(urls);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is dismissed through a post.
                    if (handler != null) {
                        handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(id);
                        }
                        });
                    }
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            // Each of the five sections (artist, album, year, stream lines, description) shows its
            // heading, line view and text only when its field is non-empty, and hides all three
            // otherwise.
            TextView titleTextView
                    = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title text.
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView
                    = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView
                    = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView
                    = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView
                    = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView
                    = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it runs after the scroll view has laid out the
                        // new description text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on which; Back or a touch
     * outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog (String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Checks the repeat submenu entry that matches the current mode; OFF is the starting id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type code that setAsSoundWithPermission passed. A grant runs
     * setAsSystemSound with the stored pendingItemIndex. The stored request is cleared afterwards
     * whatever the outcome, including for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only an expandable playlist is synced again here, after the ad refresh: an EXPANDED status
     * from the manager expands it again, SAVED reloads it with a one-day max age, and other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio30813_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // one day
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called during a configuration change before onDestroy, so setting the flag here keeps
     * onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        restartingForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while a fetch is running. The info dialog's scroll offset is read
     * from the live view only while the dialog shows; otherwise it is not written, and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services and registers three local
     * receivers, for service state, ringtone results and playlist manager events. Each receiver is
     * created only when its field is null, and onStop unregisters and clears each one, so a start,
     * stop, start sequence registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio binding targets SoundboardService with player type 1; the connection casts
            // the service it receives to AudioService.
            Intent intent = new Intent("com.mivorio.dev230101.app279735.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev230101.app279735.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev230101.app279735.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279735.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279735.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279735.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279735.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev230101.app279735.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev230101.app279735.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views and
     * collapses the spinner. Both audio flags are reset, so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio30813_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A title colour of -1 leaves the previous toolbarColor in place.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Leaving through Home or for another app sends a stop request when the service is playing,
     * except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !restartingForConfig && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every event unless the bound service holds this playlist, so playback from another
     * playlist does not update this screen. Position events move the seek bar and time text, state
     * changes redraw the rows, errors replace the status text, and now-playing changes read the
     * text again from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev230101.app279735.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app279735.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        updateSeekBar();
                    }
                } else if ("com.mivorio.dev230101.app279735.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev230101.app279735.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev230101.app279735.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                } else if ("com.mivorio.dev230101.app279735.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    updateNowPlayingText();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev230101.app279735.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager produces. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the current repeat and shuffle modes, sync the service and redraw.
     * NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the previous one; it is true when the service has none or the same one.
                boolean audioServiceWaitingForPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30813_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves here; the EXPANDED path does not, since
                    // expandPlaylist already asks the manager with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (audioServiceWaitingForPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistInfo();
                    updateSeekBar();
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist that could not be loaded is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean audioServiceWaitingForPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio30813_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceWaitingForPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    isCachingEnabled();
                }
                // Hidden even when the manager had no loaded playlist to install.
                hideRefreshAction();
            } else if ("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The check compares the activity's current playlist, not newPlaylist, with the
                // service's: the same object, or equal source, id, title, folder, modes,
                // description, artwork, items and class name. When they match, only the playback
                // position is copied before the handover.
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean unchanged;
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    unchanged = EqualsUtil.areEqual(servicePlaylist.source, current.source)
                            && EqualsUtil.areEqual(servicePlaylist.id, current.id)
                            && EqualsUtil.areEqual(servicePlaylist.title, current.title)
                            && EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                            && EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsUtil.areEqual(servicePlaylist.description, current.description)
                            && EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsUtil.areEqual(servicePlaylist.artwork, current.artwork)
                            && EqualsUtil.areEqual(servicePlaylist.items, current.items)
                            && EqualsUtil.areEqual(servicePlaylist.activityClassName, current.activityClassName);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    // A changed playlist that the service does not consider isSameAs its own is
                    // not handed over at all.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the
                    // service's current item; otherwise that item is searched in newPlaylist,
                    // first by equals and then by case-insensitive uri. Current uri "A.MP3"
                    // against uris {"b.mp3", "a.mp3"} with no equal item gives index 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback position into the new instance before it is handed
                // over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * With the menu item present it expands now; otherwise refreshInProgress asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * refreshInProgress is cleared in both cases, so a recreated menu does not expand the spinner
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager service to load the saved playlist file with the given max age; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.action.LOAD", null, this,
                Audio30813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME",
                "Audio30813_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager's loaded slot before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.action.SAVE", null, this,
                Audio30813_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME",
                "Audio30813_playlist.json");
        Audio30813_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, playing or not; previous, next
     * and AudioServiceReceiver use it to decide whether service events concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built without tracks (path, source, modes, class name) plus the
     * resource ids of the four track arrays, with SAVE_AFTER_EXPANDING set; the result comes back
     * as PLAYLIST_EXPANDED. The spinner is shown until then or until an ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev230101.app279735.Audio30813.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio30813_PlaylistManager.class);
        String sourceFolder = "Audio30813";
        String playlistFileName = "playlist_" + "0";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = sourceFolder + "/" + playlistFileName;

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio30813_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30813_track_files);
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30813_track_titles);
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30813_track_descriptions);
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30813_track_types);

        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.FILENAME",
                "Audio30813_playlist.json");
        intent.putExtra("com.mivorio.dev230101.app279735.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll.
     * Autoplay needs a playlist and a bound service, and starts only when the service is stopped
     * or paused on another playlist; autoPlayTrack is consumed even when no playback starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistInService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirstTrack) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistInService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirstTrack = false;
        }
    }

    private ActiveLoader activeLoader;

    /**
     * The saved position lives in activity-private preferences under listIndex; without one the
     * list scrolls to position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible; nothing is saved without
     * a layout manager.
     */
    private void saveListScroll() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == android.support.v7.widget.RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts here, so read-only storage is rejected, unlike in CacheSyncTask.
     */
    @SuppressWarnings("ResourceType")
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean updateSeekBar() {
        return false;
    }

    /**
     * Returns false only when no service is bound.
     */
    private boolean updateNowPlayingText() {
        if (audioService == null) {
            return false;
        }
        setStatusText(audioService.getNowPlayingText());
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static boolean updatePlaylistInfo() {
        return false;
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private AudioService audioService;
    private static boolean sAllowAutoPlay = true;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Group ids of the context-menu entries; the item id carries the track index instead.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_GET_TRACK_INFO = 6;
    private static final int MENU_PREFETCH = 11;
    private static final int MENU_CACHE_ITEM = 12;
    private static final int MENU_STOP_CACHING_ITEM = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_RESUME_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_DELETE_CACHE_ITEM = 18;
    private static final int MENU_DELETE_CACHE_FILE = 19;

    private static final int MENU_COMMON_ORDER_IN_GROUP = 0;

    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Kept apart from the three permission codes, so onActivityResult can pick out the return from
     * the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs passed to showDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * On connect the ServiceBinder yields the service. If it already holds a non-empty playlist
     * isSameAs this one, its instance replaces this screen's, so both share one current index and
     * the adapter shows it; a service with no playlist or an empty one gets this playlist pushed
     * instead, and a different non-empty one is left as it is. A pending AutoPlayTrack then plays,
     * else the first track when autoPlayFirstTrack is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updateSeekBar();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference, which lets playTrack notice
        // audioBound is false and bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connect, selects the shared cache file, merges this screen's own cache file into it
     * through AudioCacheLoader, and starts a new CacheSyncTask. Disconnect clears cacheBound, so
     * the next onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switch the service to the shared cache file, then merge this activity's own cache file into it
            if ("audio_cache.dat".length() > 0) {
                // With a map already open under another name, that file is saved and closed before
                // switching; a map with no file name switches with the second argument true, and
                // no map at all switches with false.
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.selectCacheFile("audio_cache.dat", true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.selectCacheFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCacheFile("audio_cache.dat", false);
                }
            }
            // The merge runs only when this screen's file is not marked as not found and is not
            // the file already in use; MERGE_AND_DELETE is set on the request.
            if ("Audio30813_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(cacheService, "Audio30813_cache.dat")
                    && !"Audio30813_cache.dat".equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", "Audio30813_cache.dat");
                intent.putExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            isCachingEnabled();
            // owner is set before execute, because doInBackground reads the activity's fields
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio30813.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            activeLoader = null;
            isCachingEnabled();
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    /**
     * While a seek bar exists it shows the service's position and reposts itself every 1000 ms as
     * long as the service is playing; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                updateSeekBar();
            }
        }
    };

    /**
     * Checks every playlist item's cache entry against storage and playback state on a background
     * thread and returns whether any entry changed, so onPostExecute redraws the list. The loops
     * test isCancelled, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio30813 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean updateAdapter = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Read-only storage is accepted here, because only the existence of files is
                // checked.
                String extState = Environment.getExternalStorageState();
                boolean extReady = Environment.MEDIA_MOUNTED.equals(extState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
                boolean connReady = NetworkUtils.isConnected();
                AudioItem currentItem;
                if (owner.audioService != null) {
                    // Playback states are applied only when the service holds this playlist;
                    // otherwise currentItem is AudioItem.empty().
                    boolean serviceHasOurTrack = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (serviceHasOurTrack) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Uris are compared after normalizeUri and ignoring case.
                            final boolean currentPlaylistItem = currentItem != null
                                    && audioItem.uri != null && currentItem.uri != null
                                    && (AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A pinned entry whose file is missing, has no file name, or lies
                                // on unmounted storage is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileIsReady = extReady;
                                    if (fileIsReady) {
                                        if (!(owner.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getItemPath(uri)).exists())) {
                                            fileIsReady = false;
                                        }
                                    }
                                    if (!fileIsReady) {
                                        owner.cacheService.setItemPinned(uri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A downloaded entry is pinned when its file exists and reset
                                    // to NONE otherwise; both count as a change.
                                    boolean fileIsReady = extReady;
                                    if (fileIsReady) {
                                        if (!(owner.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getItemPath(uri)).exists())) {
                                            fileIsReady = false;
                                        }
                                    }
                                    if (fileIsReady) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    updateAdapter = true;
                                }

                                CacheItem.CacheItemState currentState = cacheItem.state;

                                // Queued entries are downloaded while a connection exists, except
                                // non-cacheable items and live streams. Entries marked PLAYING or
                                // STREAMING that are no longer the service's current track become
                                // STOPPED.
                                if (connReady && currentState == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            owner.cacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (currentState == CacheItem.CacheItemState.PLAYING
                                        || currentState == CacheItem.CacheItemState.STREAMING) {
                                    if (!serviceHasOurTrack || !currentPlaylistItem) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        updateAdapter = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service, while a stopped service changes nothing; this runs even for
                            // uris the cache does not contain.
                            if (serviceHasOurTrack && currentPlaylistItem) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheItemState newState = CacheItem.CacheItemState.PLAYING;
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    }
                                    owner.cacheService.setItemStatus(uri, newState);
                                    updateAdapter = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri,
                                            CacheItem.CacheItemState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left untouched.
                    int count = owner.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileIsReady = extReady;
                                    if (fileIsReady) {
                                        if (!(owner.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getItemPath(uri)).exists())) {
                                            fileIsReady = false;
                                        }
                                    }
                                    if (!fileIsReady) {
                                        owner.cacheService.setItemPinned(uri, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileIsReady = extReady;
                                    if (fileIsReady) {
                                        if (!(owner.cacheService != null && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(owner.cacheService.getItemPath(uri)).exists())) {
                                            fileIsReady = false;
                                        }
                                    }
                                    if (fileIsReady) {
                                        owner.cacheService.setItemPinned(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateAdapter;
        }

        @Override
        protected void onPostExecute(Boolean updateAdapter) {
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && updateAdapter && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
