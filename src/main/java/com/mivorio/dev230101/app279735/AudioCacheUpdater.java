package com.mivorio.dev230101.app279735;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: it takes that file's
 * map (registered, saved, or a new one), marks KEY downloaded to PATH and saves the file. It
 * broadcasts SAVED, ERROR or CANCELLED with the request's extras, and runs in the foreground
 * meanwhile.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called first, since a service started with startForegroundService must enter the
        // foreground soon after starting.
        workInForeground();
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.AUDIO_CACHE_FILENAME");
        String fromURI = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.PATH");
        File cacheFile = getFileStreamPath(fileName);
        String result;
        try {
            // A registered map is updated in place, so a later save of that map keeps this
            // download.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read here or made new has no delete listener.
                map = cacheFile.exists() ? AudioCacheMap.read(cacheFile)
                        : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            // Only the file's name is kept; the file is taken to lie in the cache directory.
            map.setFilePath(fromURI, new File(path).getName());
            map.setPinned(fromURI, true);
            map.setStatus(fromURI, CacheItem.CacheItemState.DOWNLOADED);
            // The map in memory has already changed; cancelling only skips the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(cacheFile);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        // The request itself is passed as extras, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME back.
        broadcast(result, intent);
    }
}
