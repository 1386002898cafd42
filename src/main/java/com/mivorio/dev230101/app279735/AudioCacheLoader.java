/*
 * Handles one load request on the worker thread: it reads the named private file into a map, hands
 * the map to AudioCacheService unless the service was destroyed meanwhile, and sends the outcome
 * back with the request's file name and merge flag.
 */
package com.mivorio.dev230101.app279735;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService under that
 * name and broadcasts LOADED; or FILE_NOT_FOUND, ERROR or CANCELLED. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is resolved in the app's private files directory by getFileStreamPath.
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName));
            // Checked after the read, so a map read after onDestroy is never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // A request without MERGE_AND_DELETE is answered with false.
        broadcast(result, new Intent()
                .putExtra("com.mivorio.dev230101.app279735.extra.FILENAME", fileName)
                .putExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.MERGE_AND_DELETE", false)));
    }
}
