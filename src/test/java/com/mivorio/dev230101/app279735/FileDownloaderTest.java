/*
 * Drives the FileDownloader service through intents under AppHost, against a LocalServer with four
 * routes: a sound, a 404, an HTML page, and a sound held back until server.release is counted
 * down. Checks cover the order and extras of the downloader's broadcasts and the files left
 * behind. They include saving to a named file or into a directory, rejecting bad requests and
 * refused answers, keeping a file when not overwriting, and cancelling.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.mivorio.dev230101.app279735.extra.";
    private static final String B = "com.mivorio.dev230101.app279735.FileDownloader.broadcast.";
    private static final byte[] SOUND = "RIFF sound bytes of a short tune".getBytes(StandardCharsets.US_ASCII);

    private final AppHost host = new AppHost();
    private final LocalServer server;
    /**
     * A field initializer placed after host, so the receiver exists before any download starts;
     * the order of these two fields matters.
     */
    private final List<Intent> broadcasts = host.record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED",
            B + "CANCELLED", B + "ERROR");

    /**
     * login.wav answers 200 but with an HTML type, which the download helper lists as
     * unacceptable.
     */
    public FileDownloaderTest() throws Exception {
        server = new LocalServer()
                .serve("/tune.wav", 200, "audio/wav", SOUND, false)
                .serve("/missing.wav", 404, "text/plain", "gone".getBytes(), false)
                .serve("/login.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), false)
                .serve("/slow.wav", 200, "audio/wav", SOUND, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void download(String path, File to, boolean overwrite) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", server.url(path));
        if (to != null) {
            intent.putExtra(X + "TO_PATH", to.getPath());
        }
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "OVERWRITE", overwrite);
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        host.app.startService(intent);
    }

    /**
     * Returns the newest broadcast, which is the awaited one only if nothing has arrived after it.
     */
    private Intent awaitLast(String action) {
        host.waitFor(() -> AppHost.actions(broadcasts).contains("FileDownloader.broadcast." + action));
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadsToAFileAndIntoADirectory() throws Exception {
        File file = new File(host.app.getFilesDir(), "saved.wav");
        download("/tune.wav", file, true);
        Intent downloaded = awaitLast("DOWNLOADED");
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), AppHost.actions(broadcasts));
        // The 32-byte sound arrives in a single progress report whose byte count is the whole
        // file.
        assertEquals(SOUND.length, broadcasts.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        broadcasts.clear();
        // Given a directory, the downloader names the file after the URL's last path segment,
        // tune.wav.
        download("/tune.wav", host.app.getCacheDir(), true);
        downloaded = awaitLast("DOWNLOADED");
        File named = new File(host.app.getCacheDir(), "tune.wav");
        assertEquals(named.getAbsolutePath(), downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void reportsMissingExtrasAndRefusedAnswers() {
        // A request without TO_PATH, and the next one with no extras at all, are both rejected
        // with the same message.
        download("/tune.wav", null, true);
        assertEquals("Invalid parameters", awaitLast("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        broadcasts.clear();
        host.app.startService(new Intent(host.app, FileDownloader.class));
        assertEquals("Invalid parameters", awaitLast("ERROR").getStringExtra(X + "ERROR_MESSAGE"));

        broadcasts.clear();
        // A 404 answer is reported as an error whose message includes the status code.
        download("/missing.wav", new File(host.app.getFilesDir(), "missing.wav"), true);
        assertTrue(awaitLast("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));

        broadcasts.clear();
        // Status 200 is not enough: text/html is on the unacceptable list, so the answer is
        // refused and nothing is reported as downloaded.
        download("/login.wav", new File(host.app.getFilesDir(), "login.wav"), true);
        assertTrue(awaitLast("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(AppHost.actions(broadcasts).contains("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws Exception {
        File file = new File(host.app.getFilesDir(), "kept.wav");
        Files.write(file.toPath(), "old".getBytes());
        // With overwrite false the existing file keeps its contents, yet DOWNLOADED is still
        // broadcast.
        download("/tune.wav", file, false);
        awaitLast("DOWNLOADED");
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        File file = new File(host.app.getFilesDir(), "slow.wav");
        download("/slow.wav", file, true);
        // The slow transfer is now running and being held back by the server.
        awaitLast("DOWNLOADING");
        Intent cancel = new Intent("com.mivorio.dev230101.app279735.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class);
        cancel.putExtra(X + "FROM_URI", server.url("/slow.wav"));
        host.app.startService(cancel);
        // The cancel is acknowledged while the transfer is still held back.
        awaitLast("CANCELLED");
        server.release.countDown();
        // The transfer ends, finds itself cancelled and says so a second time.
        host.waitFor(() -> Collections.frequency(AppHost.actions(broadcasts), "FileDownloader.broadcast.CANCELLED") == 2);
        assertFalse(AppHost.actions(broadcasts).contains("FileDownloader.broadcast.DOWNLOADED"));
        // No partial file is left behind.
        assertFalse(file.exists());
    }

    @Test
    public void aCancelForAnotherDownloadIsIgnored() {
        File file = new File(host.app.getFilesDir(), "slow.wav");
        download("/slow.wav", file, true);
        awaitLast("DOWNLOADING");
        // The cancel names tune.wav rather than the running slow.wav download, so it must not stop
        // that download.
        host.app.startService(new Intent("com.mivorio.dev230101.app279735.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(X + "FROM_URI", server.url("/tune.wav")));
        server.release.countDown();
        // host.service returns null once the service has stopped itself and the host has destroyed
        // it, so this waits for the whole run to end.
        host.waitFor(() -> host.service(FileDownloader.class) == null);
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), AppHost.actions(broadcasts));
    }
}
