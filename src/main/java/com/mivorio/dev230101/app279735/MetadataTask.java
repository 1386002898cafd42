package com.mivorio.dev230101.app279735;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands the result to the callback on the main
 * thread. A cancelled task calls no one.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    public interface Callback {
        void onMetadataReady(Object result);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the main thread. The callback is called without a null check, so it must be given.
     */
    @Override
    protected void onPostExecute(Object result) {
        callback.onMetadataReady(result);
    }
}
