package com.mivorio.dev230101.app279735;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP on the calling thread.
 */
public final class Downloader {

    /**
     * Told of the size before the transfer and of the bytes so far once a chunk; sendProgress
     * returning true stops the download.
     */
    public interface DownloadListener {
        int getChunkSize();

        boolean sendProgress(long bytesDownloaded);

        void setTotalBytes(long bytes);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private Downloader() {
    }

    /**
     * Throws IOException, with the reason as its message, when the server answers outside 2xx or
     * with an unacceptable content type, or when the transfer fails. A download stopped by the
     * listener returns normally and leaves no partial file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // HttpURLConnection follows only redirects that keep the same protocol, so an http to
            // https hop ends with a 3xx status and is rejected below.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" gives "audio/mpeg"; a missing header gives "", which is
            // rejected only if the collection holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength is -1 when the server sends no length, so the listener can be given
            // -1.
            listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                // The stop flag is tested before each read, so no further bytes are read once the
                // listener asks to stop.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    // The chunk size is asked on every pass; a size of 0 or less reports after
                    // every read.
                    if (total - reported >= listener.getChunkSize()) {
                        reported = total;
                        stopped = listener.sendProgress(total);
                    }
                }
                // Reports the tail shorter than a chunk. For 20000 bytes, a chunk of 8192 and full
                // 8192-byte reads, the loop reports 8192 and 16384, and this call reports 20000.
                if (!stopped && reported < total) {
                    stopped = listener.sendProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // Only a stop removes the file; when an exception ends the transfer, the bytes
                // written so far stay on disk.
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
