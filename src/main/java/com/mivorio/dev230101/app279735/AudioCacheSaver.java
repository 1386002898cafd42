package com.mivorio.dev230101.app279735;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that private file and
 * broadcasts SAVED, ERROR or CANCELLED with the name. It runs in the foreground while it writes.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, since a service started with startForegroundService must enter the
        // foreground soon after starting.
        workInForeground();
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        // With no registered map nothing is written and ERROR is reported.
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Runs on every path, removing the notification before the result is broadcast.
        stopForeground(true);
        broadcast(result, new Intent().putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName));
    }
}
