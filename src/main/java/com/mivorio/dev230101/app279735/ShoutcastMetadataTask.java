package com.mivorio.dev230101.app279735;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page 7.html at the host and port of a Shoutcast stream's URL into
 * ShoutcastStats; any failure yields ShoutcastStats.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;

    public ShoutcastMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            Uri stream = Uri.parse(urls[0]);
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server answers browsers with plain HTTP rather than its own ICY reply.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The read stops on cancel, but the partial body is still parsed; a cancelled
                // task's result reaches no one.
                for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, count);
                }
                in.close();
                return ShoutcastStats.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastStats.empty();
        }
    }
}
