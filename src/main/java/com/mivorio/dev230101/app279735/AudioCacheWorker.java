package com.mivorio.dev230101.app279735;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache's loader, saver and updater share: they work one intent at a time on a worker
 * thread, count as cancelled once the service is destroyed, and broadcast each result as
 * "<service class>.broadcast.<result>".
 */
abstract class AudioCacheWorker extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Services started with startForegroundService call this before they work; it shows the
     * notification on AudioCacheService's channel.
     */
    void workInForeground() {
        // The "audio_cache" channel has to exist on Android 8 and later, or the notification is
        // not shown.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    void broadcast(String result, Intent extras) {
        // For example, a saver's SAVED result is sent as
        // "com.mivorio.dev230101.app279735.AudioCacheSaver.broadcast.SAVED".
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        // Receivers' filters must list the default category to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
