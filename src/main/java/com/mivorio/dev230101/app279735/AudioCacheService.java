/*
 * Keeps the audio cache index for the currently selected cache file and drives the separate
 * downloader, saver, loader and updater services through local broadcasts. Public methods and
 * start commands change the in-memory AudioCacheMap and start those services; the inner receivers
 * take their results, update the map and the bookkeeping fields, and re-broadcast them as
 * AudioCache actions. The service stays in the foreground while activeDownloadCount is above zero,
 * and the last finishing download saves the index if lastChangeTime is newer than lastSaveTime. A
 * static table maps cache file names to their maps, so a map can be registered before a saver or
 * loader service is started for that name.
 */
package com.mivorio.dev230101.app279735;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveLoader {
    /**
     * Name of the cache file whose map is currently in cacheMap. enqueueDownload stamps it on each
     * download intent, and FileDownloaderReceiver compares it against that stamp to tell whether a
     * result belongs to this file.
     */
    String currentFileName = "";
    /**
     * Millisecond timestamps for dirty tracking. lastChangeTime is raised by status changes, loads
     * and merges, and lastSaveTime only by a successful save. hasPendingChanges compares the two.
     */
    private long lastChangeTime, lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private StatusListener externalListener;
    private String savingFileName;
    /**
     * URIs whose download results are still expected. The field is null rather than empty when
     * nothing is pending, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests holding the foreground notification. Each
     * startDownloadForeground call adds one, and each finishDownload call removes one.
     */
    private int activeDownloadCount;
    /**
     * A file name to load once the current save finishes. Each saver outcome loads it and then
     * clears it back to empty.
     */
    private String queuedFileName = "";
    private String loadingFileName;
    /**
     * Static registry from cache file name to its map, shared by every instance and created on the
     * first registerCacheMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Reports the outcome of a file removal made by the map itself as either DELETED or an ERROR
     * that carries the URI.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromURI, String filePath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fromURI, filePath);
            } else {
                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Java runs field initializers in textual order, so deleteListener above is already assigned
     * when this map is built. This map gets no statusListener until onCreate attaches one.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    /**
     * Every item status change in the attached map passes through here. Raising lastChangeTime
     * marks the index dirty, so a later finishDownload or onDestroy will save it.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromURI, CacheItem.CacheItemState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromURI, newStatus);
            // The field is read once into a local, so the null check and the call see the same
            // listener even if the field is reassigned in between.
            StatusListener ext = externalListener;
            if (ext != null) {
                ext.onStatusChanged(fromURI, newStatus);
            }
        }
    };
    /**
     * Handles results from AudioCacheUpdater, which is started for downloads that finished for a
     * cache file other than the current one. Each outcome releases the pending entry and the
     * foreground count that the download held.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.PATH");
                    // Autoplay is fired here only if the download intent's extras were copied onto
                    // the updater intent and then echoed back. A PendingIntent that was already
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a URI still marked as pending
                    // calls finishDownload, so a result that arrives twice lowers the count only
                    // once.
                    if (isDownloadPending(fromURI)) {
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    // A cancel or error for a URI that is not pending changes nothing. This keeps
                    // activeDownloadCount from being lowered twice for one download.
                    if (isDownloadPending(fromURI)) {
                        removePendingDownload(fromURI);
                        finishDownload();
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isDownloadPending(fromURI)) {
                        removePendingDownload(fromURI);
                        finishDownload();
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. The name that the loader echoes back is matched against
     * currentFileName and loadingFileName to decide which request the result answers.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE", false);
                    // A merge load folds another file's entries into the current map (see
                    // mergeCache). Only a successful merge marks the index dirty and is announced.
                    if (mergeAndDelete) {
                        if (mergeCache(loadedFileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    } else if (loadedFileName.equals(currentFileName)) {
                                // Installs the loaded map for the current file. Passing true
                                // merges the entries held in memory into it, so items changed
                                // while the load ran are kept.
                                selectCacheFile(loadedFileName, true);
                                if (loadedFileName.equals(queuedFileName)) {
                                    queuedFileName = "";
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(loadedFileName);
                                loadingFileName = "";
                    } else if (loadedFileName.equals(loadingFileName)) {
                        broadcastLoaded(loadedFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                if ((fileName != null && fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE", false);
                // For a merge source that is missing, a persistent not-found flag is recorded
                // instead of an error broadcast, and loadingFileName is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null && fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped without notice. Only an error for the
                // ordinary load in progress is reported.
                if (!mergeAndDelete && (fileName != null && fileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results for the save in progress. Results for any other name are
     * ignored, so savingFileName blocks a duplicate save until its own result arrives.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. After a cancel or an error the
                    // changes stay pending and are saved again later.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // Loading the queued file only after the save ends means the file is not read
                    // back while it is still being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
                if ((fileName != null && fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Mirrors FileDownloader progress into the current map and the notification. It decides
     * whether the result belongs to this cache file, to some other cache file, or both.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was current,
            // judged by the AUDIO_CACHE_FILENAME extra that enqueueDownload wrote.
            boolean inCurrentCache = (fileName != null && fileName.equals(currentFileName)); 
            if ("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // A URI that is also present in the current map counts as well, so a download
                    // started under another cache file still updates the shared item.
                    inCurrentCache = inCurrentCache || cacheMap.hasItem(fromURI);
                    if (inCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.TO_PATH");
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADING);
                        // Adding the URI again has no effect, since it is a set. This also covers
                        // downloads that began before this service tracked them.
                        trackPendingDownload(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }
            // This chain starts a new if rather than an else-if. Because the actions differ, at
            // most one branch matches any single intent.
            if ("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // The updater records the result in the cache file the download was started
                    // for. It is skipped only when that file is the current one, because this map
                    // has just been updated.
                    boolean needUpdater = true;
                    if (inCurrentCache || cacheMap.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.TO_PATH");
                        // Pinning the item marks the freshly downloaded file as one that should be
                        // kept.
                        cacheMap.setPinned(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // The value is read before the pending entry is removed. A same-file
                        // download always held a count, while another file's download held one
                        // only if it was tracked here.
                        boolean needFinish = inCurrentCache || isDownloadPending(fromURI); 
                        removePendingDownload(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        if (needFinish) {
                            finishDownload();
                        }
                        if (inCurrentCache) {
                            needUpdater = false;
                        }
                    }
                    // Example: with fileName "a" and currentFileName "b", an item also present in
                    // b's map is updated here and the updater is started for "a". An item in
                    // neither is passed to the updater alone.
                    if (needUpdater) {
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.TO_PATH");
                        startUpdater(fileName, fromURI, toPath, intent);
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    inCurrentCache = inCurrentCache || cacheMap.hasItem(fromURI);
                    if (inCurrentCache) {
                        // Missing byte counts default to 0. Both values are cast to int for
                        // NotificationCompat's progress bar.
                        long progress = intent.getLongExtra("com.mivorio.dev230101.app279735.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev230101.app279735.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.TO_PATH");
                        final String fileLeafName;
                        if (toPath != null) {
                            fileLeafName = baseName(toPath);
                        } else {
                            fileLeafName = "";
                        }
                        // The builder is shared, so this replaces the text and progress of the
                        // single download notification.
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(fileLeafName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so it updates the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemState.CANCELLED);
                        // The status is recorded even when no count is held. The count is released
                        // only under the same rule as for DOWNLOADED.
                        if (inCurrentCache || isDownloadPending(fromURI))  {
                            removePendingDownload(fromURI);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279735.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (inCurrentCache || cacheMap.hasItem(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (inCurrentCache || isDownloadPending(fromURI))  {
                            removePendingDownload(fromURI);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
    /**
     * Maximum size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() { return 1024; }

    /**
     * Returns the text after the last separator. Example: "/a/b/song.mp3" gives "song.mp3",
     * "C:\x\y.mp3" gives "y.mp3", and "song.mp3" is returned whole. The backslash is searched only
     * when there is no '/'.
     */
    private static String baseName(String fullPath) {
        if (fullPath == null) return "";
        int i = fullPath.lastIndexOf('/');
        if (i < 0) i = fullPath.lastIndexOf('\\');
        return i >= 0 ? fullPath.substring(i + 1) : fullPath;
    }
    /**
     * Built once and reused for every download. It posts on the "audio_cache" channel that
     * onCreate creates on Android O and later. Callers reset the content text before each build.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * All three strings must be non-empty, or nothing is started. The updater runs as a foreground
     * service.
     */
    private void startUpdater(String fileName, String fromURI, String toPath, Intent downloadIntent) {
        if (fileName != null && !fileName.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.mivorio.dev230101.app279735.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // The download's extras are copied first so that autoplay data travels along. The
                // three puts after them override any keys with the same names.
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev230101.app279735.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.mivorio.dev230101.app279735.extra.KEY", fromURI);
            intent.putExtra("com.mivorio.dev230101.app279735.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Raises the count before entering the foreground, so each call must be matched by exactly one
     * finishDownload.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Releases one download's hold on the foreground state. The last one saves the index if it
     * changed and then removes the notification.
     */
    private void finishDownload() {
        --activeDownloadCount;
        // An extra finishDownload clamps the count at zero instead of letting it go negative.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isDownloadPending(String fromURI) { return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI); }
    /**
     * Dropping the set once it is empty restores the null-means-none state that isDownloadPending
     * relies on.
     */
    private void removePendingDownload(String fromURI) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }
    /**
     * These accessors return a neutral value ("", false or CacheItem.empty()) when the map is
     * null, which it is after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getCacheDirectory();
        return "";
    }
    public final boolean containsItem(String fromURI) {
        return cacheMap != null && cacheMap.hasItem(fromURI);
    }
    public final CacheItem getItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }
    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }
    public final String getItemName(String key) {
        String name = "";
        if (cacheMap != null) name = cacheMap.getFileName(key);
        return name;
    }
    public final String getItemPath(String key) {
        String path = "";
        if (cacheMap != null) path = cacheMap.getFilePath(key);
        return path;
    }
    /**
     * Returns true whenever the item was cached and a path lookup was attempted, even though the
     * file delete itself finishes later in FileDeleteTask.
     */
    public final boolean deleteItem(final String fromURI) {
        // Only cached items are handled. A null or empty URI, or an uncached item, returns false
        // with no change.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 && cacheMap.isCached(fromURI)) {
            final String path = cacheMap.getFilePath(fromURI);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean succeeded) {
                            if (succeeded) {
                                cacheMap.setPinned(fromURI, false);
                                cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY);
                                broadcastDeleted(fromURI, path);
                            } else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // When the file is already gone, the item is unpinned and reset to READY at
                    // once, with no DELETED broadcast.
                    cacheMap.setPinned(fromURI, false);
                    cacheMap.setStatus(fromURI, CacheItem.CacheItemState.READY); 
                }
            }
            // An empty stored path also reaches this point, and the item is left unchanged.
            return true;
        }
        return false;
    }
    /**
     * Plain download request: it keeps any cached copy, uses no autoplay and has no callback
     * intent.
     */
    public final boolean download(String fromURI) {
        return enqueueDownload(fromURI, false, false, null);
    }
    /**
     * Returns true when the file is already cached or a download was started. It returns false
     * when offline or when the URI or map is unusable. Every path except the early pending return
     * leaves activeDownloadCount balanced or held by a started download.
     */
    public final boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This return comes before the foreground call, so a duplicate request raises no count.
        if (isDownloadPending(fromURI)) return true;						// consider it a success because download is already in progress
        Notification notification = getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // The count is raised before the early returns below, so the already-cached, offline and
        // invalid-URI paths each lower it again through finishDownload.
        startDownloadForeground(notification);
        String toPath = "";
        boolean needsDownload;
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheItemState status;
            // With overwrite set this check is skipped, and a cached item is downloaded again to a
            // freshly created path.
            if (!overwrite && cacheMap.isCached(fromURI)) {
                toPath = cacheMap.getFilePath(fromURI);
                // An index entry whose file is missing falls through, and the item is downloaded
                // again.
                if (new File(toPath).exists()) {
                    status = CacheItem.CacheItemState.READY;
                    cacheMap.setStatus(fromURI, status);
                    broadcastAlreadyInCache(fromURI, toPath);
                    finishDownload();
                    return true;
                }
            }
            // When offline, the item's status is not changed.
            if (!NetworkUtils.isConnected()) {
                finishDownload();
                return false;
            }
            // Setting QUEUED goes through the status listener, so it is broadcast and marks the
            // index dirty.
            status = CacheItem.CacheItemState.QUEUED; 
            cacheMap.setStatus(fromURI, status);
            needsDownload = true;
        } else {
            needsDownload = false;
        }
        if (needsDownload) {
            File audioCacheDir = new File(cacheMap.getCacheDirectory());
            audioCacheDir.mkdirs();
            // Each download gets a new path from the map, stored on the item before the downloader
            // is told where to write.
            String toFileName = cacheMap.createFilePath(fromURI);
            cacheMap.setFilePath(fromURI, toFileName);
            toPath = cacheMap.getFilePath(fromURI);
            final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromURI);
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", toPath);
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", autoplay);
            // The downloader echoes this name back in its broadcasts, and that is how the receiver
            // computes inCurrentCache.
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets false here. The overwrite argument only controls the
            // cache check above.
            downloadIntent.putExtra("com.mivorio.dev230101.app279735.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable for an audio download.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app279735.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // The foreground count raised above stays held until a DOWNLOADED, CANCELLED or ERROR
            // result for this URI reaches finishDownload.
            trackPendingDownload(fromURI);
            return true;
        }
        // Reached only for a null map or an empty URI. It releases the count raised above.
        finishDownload();
        return false;
    }
    
    /**
     * These setters forward to the current map and do nothing after onDestroy. Status changes
     * still go through the listener and mark the index dirty.
     */
    public final void setItemSizeAndStatus(String fromURI, int size, CacheItem.CacheItemState status) {
        if (cacheMap != null) cacheMap.setSizeAndStatus(fromURI, size, status);
    }
    public final void setItemSize(String fromURI, int size) {
        if (cacheMap != null) cacheMap.setSize(fromURI, size);
    }
    public final void setItemStatus(String fromURI, CacheItem.CacheItemState status) {
        if (cacheMap != null) cacheMap.setStatus(fromURI, status);
    }
    public final void setItemPinned(String fromURI, boolean isPinned) {
        if (cacheMap != null) cacheMap.setPinned(fromURI, isPinned);
    }
    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }
    private void startSaver(String fileName, AudioCacheMap cache) {
        // A save is skipped for an empty name, a null map, or a name that is already being saved.
        // A repeated request made during a save is dropped, not queued.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the target name before the saver starts, so it can be
            // found through the static table.
            registerCacheMap(fileName, cache);
            saverIntent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    /**
     * The closed file's map stays registered, so a saver started for it can still fetch it, but
     * it no longer reports to this service.
     */
    final void closeCache(String fileName) {
        AudioCacheMap closedMap = getCacheMap(fileName);
        if (closedMap != null) {
            closedMap.statusListener = null;
            closedMap.deleteListener = null;
        }
    }
    /**
     * A second request for the name already loading is ignored. The loader service reads the file,
     * and its result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // Loading the queued name directly makes the queued copy redundant.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }
    /**
     * Switches the service to another cache file. currentFileName changes at once even when the
     * map still has to be loaded.
     */
    final void selectCacheFile(String fileName, boolean reuseCacheMap) {
        AudioCacheMap newCacheMap = getCacheMap(fileName);
        // With no registered map, an empty map becomes current right away and a load is started.
        // Its LOADED result then calls back here with reuse set to true.
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = internalStatusListener;
            // With reuse set, entries from the outgoing map are merged into the registered one
            // before it takes over.
            if (reuseCacheMap && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        currentFileName = fileName;
    }
    /**
     * Folds a loaded cache file into the current one. The current entries are merged into the
     * file's map, that map becomes current under currentFileName, and the source file is deleted,
     * flagged as not found and unregistered. Returns false for the current file itself or for a
     * name with no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap fileCacheMap = getCacheMap(fileName);
            if (fileCacheMap != null) {
                if (fileCacheMap != null) {
                    fileCacheMap.deleteListener = deleteListener;
                    fileCacheMap.statusListener = internalStatusListener;
                    // The comparison is by reference, so a map is never merged into itself.
                    if (fileCacheMap != cacheMap && cacheMap != null) {
                        fileCacheMap.mergeFrom(cacheMap);
                    }
                    cacheMap = fileCacheMap;
                    // The merged map is re-registered under the current name because it was
                    // registered only under the source name.
                    registerCacheMap(currentFileName, cacheMap);
                }
                // getFileStreamPath resolves the name in the app's private files directory, where
                // the source index is deleted in the background.
                final File cacheFile = getFileStreamPath(fileName);
                final String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean succeeded) {
                        }
                    });
                    deleter.execute(cacheFilePath);
                }
                // The flag lets isMarkedNotFound report the retired file even after the registry
                // entry is removed below.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                // Returning true makes the loader receiver set lastChangeTime, so the merged index
                // is saved later.
                return true;
            }
        }
        return false;
    }
    /**
     * Example: a change at 1500 after a save at 1000 gives true. A successful save at 2000 then
     * gives false until the next change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under currentFileName. Nothing is saved while that name is empty or already being
     * saved.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            saveCache(currentFileName);
        }
    }
    /**
     * Every AudioCache broadcast goes only through the in-process LocalBroadcastManager, with
     * CATEGORY_DEFAULT added so that filters declaring that category match.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastStatusChange(String fromURI, CacheItem.CacheItemState newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.STATUS", newStatus.name());
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no message. The two variants below share the same
     * action but carry a message and, in the second, the URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromURI, String errorMessage) {	
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Creates the set lazily, undoing the null-when-empty state kept by removePendingDownload.
     */
    private void trackPendingDownload(String fromURI) { 
        if (pendingDownloads == null) { 
            pendingDownloads = new ArraySet<String>();
        } 
        pendingDownloads.add(fromURI); 
    }
    /**
     * Maps a file name to its map, or removes the entry when the map is null. An empty name is
     * ignored. ConcurrentHashMap rejects null values, which is why a null map is sent to remove
     * instead.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap fileCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (fileCacheMap != null) {
                    cacheMaps.put(fileName, fileCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, for a name that was never registered, or while the registry
     * has not been created yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap fileCacheMap = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            fileCacheMap = cacheMaps.get(fileName);
        }
        return fileCacheMap;
    }
    /**
     * Records in the private "AudioCacheService" preferences that the named cache file no longer
     * exists, under the key "notfound_" plus the name. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true).apply();
                }
            }
        }
    }
    /**
     * The name must not be null, because its length is read before any other check. An empty name
     * is reported as not marked.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean marked = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                marked = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return marked;
    }
    /**
     * Hands binders a ServiceBinder wrapping this instance, so bound callers can use the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Sets up the cache directory, the notification channel and the four result receivers. All of
     * this must happen before any command or public call, since broadcastManager and
     * notificationManager are used without null checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        // External cache storage is preferred and internal cache storage used as a fallback. The
        // "audio" subdirectory is set statically for every AudioCacheMap.
        File storage = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        AudioCacheMap.setCacheDirectory(new File(storage, "audio").getAbsolutePath());
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and shows no badge, light or vibration, which keeps download
        // progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already created a map, so this replaces it only when it equals
        // the EMPTY sentinel. The status listener is attached either way.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered only once per instance. The matching onDestroy block
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting savingFileName and loadingFileName (below) means no save or load
                // appears to be in progress when the service starts.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev230101.app279735.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }    
    /**
     * Stops listening for results, saves any pending changes, then detaches and drops the map so
     * that later public calls return neutral values.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must run while cacheMap is still set, because startSaver registers
        // this.cacheMap for the saver. Receivers are already gone, so its result is not tracked
        // here.
        saveIfChanged(); 
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Each command is dispatched on the intent's action, which must be non-null. A missing
     * FILENAME falls back to currentFileName.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing more, because creating the service already runs onCreate.
        if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyChanged = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.OVERWRITE", false); 
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY", false); 
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279735.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev230101.app279735.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
            deleteItem(fromURI);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, so the intent read above is always present.
        return Service.START_NOT_STICKY;
    }
}
