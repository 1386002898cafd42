/*
 * Runs downloads one at a time on IntentService's worker thread. onHandleIntent reads the URI,
 * target path and options from the intent extras. downloadFile resolves the target file and holds
 * a Wi-Fi lock while Downloader.download runs. Each stage is reported as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that carries the caller's extras. Cancel
 * requests are handled in onStartCommand on the main thread, ahead of the queue, by setting the
 * shared volatile flags that the running download reads. onCreate must set broadcastManager before
 * any broadcast is sent.
 */
package com.mivorio.dev230101.app279735;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Volatile because the worker thread replaces it for each download while onStartCommand and
     * onDestroy read it on the main thread to stop that download.
     */
    volatile BroadcastProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    /**
     * Set by an accepted cancel or by onDestroy and never cleared here; onHandleIntent checks it
     * after downloadFile returns, so CANCELLED is sent instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so a cancel request can be matched against the download in progress.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when the URI or path is missing, or on IOException after an ERROR broadcast.
     * Returns an existing file untouched when overwriting is off. Throws if a directory target
     * yields no file name.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
                              Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File saveFile = new File(toPath);
        if (saveFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            saveFile = new File(saveFile, filename);
        }

        // Skipping here sends no DOWNLOADING or PROGRESS broadcast, yet onHandleIntent still
        // reports DOWNLOADED with this path.
        if (!overwriteExisting && saveFile.exists()) {
            return saveFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times acquire ran.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String path = saveFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(intent);

            // A new listener per download, so a cancel flags only the transfer that is running.
            progressListener = new BroadcastProgressListener(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return saveFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld guards the release, because acquire may have thrown and left the lock free.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the download stops at its next
        // progress call and is reported as CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued only so the service stops in turn.
        if ("com.mivorio.dev230101.app279735.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app279735.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app279735.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller passes false.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev230101.app279735.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this ERROR broadcast.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwriteExisting, intent);

        // Checked before the result, so a cancelled run reports CANCELLED whether downloadFile
        // returned a file or null; in the null case an ERROR broadcast may already have gone out.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        if (downloadedFile != null) {
            String path = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev230101.app279735.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev230101.app279735.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev230101.app279735.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app279735.extra.TIMESTAMP",
                        0);

                // A cancel request whose timestamp is older than the current download's is ignored
                boolean timestampOK = !(cancelTimestamp != 0
                        && this.timestamp != 0
                        && cancelTimestamp < this.timestamp);

                // Cancel if no URI was given, or the URI is the one being downloaded and the timestamp is OK
                if (cancelUri != null && (cancelUri.length() <= 0
                        || !cancelUri.equals(this.fromUri) || !timestampOK)) {
                } else {
                    // Reached when cancelUri is null, or non-empty, equal to the current URI and
                    // timestamp-OK. E.g. a cancel stamped 100 against a download stamped 200 is
                    // ignored, as is an empty URI; a zero on either side skips the age check.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.stopped = true;
                    }
                    // Uses the field fromUri, not cancelUri, so the broadcast names the current
                    // download and can carry null if none has started.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Implements the callbacks handed to Downloader.download: it keeps the total size, sets the
     * progress step and broadcasts progress. Its stopped flag is set from the main thread.
     */
    final class BroadcastProgressListener implements Downloader.DownloadListener {
        volatile boolean stopped;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total bytes
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024); // 2MB minimum
        }

        @Override
        public final boolean sendProgress(long bytesDownloaded) {
            if (!stopped) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev230101.app279735.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev230101.app279735.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev230101.app279735.extra.PROGRESS_BYTES", bytesDownloaded);
                intent.putExtra("com.mivorio.dev230101.app279735.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // Returns the stop flag so the caller can end the transfer; once stopped, no more
            // progress broadcasts are sent.
            return stopped;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
