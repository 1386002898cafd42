/*
 * Drives AudioCacheService through intents under AppHost, against a LocalServer serving one sound,
 * and checks the resulting broadcasts, files and cache maps. Receivers are registered before
 * anything is sent. Replacing host stands for a new process: static caches and the broadcast
 * manager start empty, while files written earlier stay. Eviction is checked on AudioCacheMap
 * directly, as are the merge of the activity's own cache file and downloads recorded for another
 * cache file.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String X = "com.mivorio.dev230101.app279735.extra.";
    private static final String AC = "com.mivorio.dev230101.app279735.AudioCache.";
    private static final byte[] SOUND = new byte[4096];

    /**
     * Not final, because two tests replace it partway through to start afresh as a new process
     * would.
     */
    private AppHost host = new AppHost();
    private final LocalServer server;
    private final String uri;

    public AudioCacheTest() throws Exception {
        // Served with status 200 and type audio/wav; the bytes only have to come back unchanged.
        server = new LocalServer().serve("/tune.wav", 200, "audio/wav", SOUND, false);
        uri = server.url("/tune.wav");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Must run before the first send, or the earliest broadcasts go unrecorded.
     */
    private List<Intent> recordCache() {
        return host.record(AC + "broadcast.STATUS_CHANGE", AC + "broadcast.DOWNLOADING", AC + "broadcast.DOWNLOADED",
                AC + "broadcast.ALREADY_IN_CACHE", AC + "broadcast.DELETED", AC + "broadcast.SAVED");
    }

    /**
     * Only queues the intent; AudioCacheService sees it when host pumps, as waitFor and
     * awaitAction do.
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(AC + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + extra, value));
    }

    /**
     * Keeps, in arrival order, the STATUS extra of each broadcast that has one, so action-only
     * broadcasts drop out.
     */
    private static List<String> statuses(List<Intent> broadcasts) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(X + "STATUS")) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Fails with an AssertionError if the action has not arrived within the ten seconds waitFor
     * allows.
     */
    private void awaitAction(List<Intent> broadcasts, String action) {
        host.waitFor(() -> AppHost.actions(broadcasts).contains("AudioCache.broadcast." + action));
    }

    @Test
    public void aDownloadIsCachedOnceAndDeletedOnRequest() throws Exception {
        List<Intent> broadcasts = recordCache();
        send("DOWNLOAD", "FROM_URI", uri);
        awaitAction(broadcasts, "DOWNLOADED");
        // The DOWNLOADING action is checked separately because statuses keeps only STATUS extras.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(broadcasts));
        assertTrue(AppHost.actions(broadcasts).contains("AudioCache.broadcast.DOWNLOADING"));
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = new File(service.getItemPath(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        // Clearing lets the next checks see only what the second request caused.
        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", uri);
        awaitAction(broadcasts, "ALREADY_IN_CACHE");
        assertEquals(file.getAbsolutePath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "TO_PATH"));
        // A request answered from the cache still ends with stopForeground having been called.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        send("DELETE", "FROM_URI", uri);
        awaitAction(broadcasts, "DELETED");
        assertFalse(file.exists());
        // Deleting drops the file but keeps the entry, back in state READY.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void anOverwriteReplacesTheFileAndTheOldestItemMakesRoom() throws Exception {
        List<Intent> broadcasts = recordCache();
        send("DOWNLOAD", "FROM_URI", uri);
        awaitAction(broadcasts, "DOWNLOADED");
        File first = new File(host.service(AudioCacheService.class).getItemPath(uri));
        broadcasts.clear();
        // OVERWRITE forces a fresh download of an item that is already cached.
        host.app.startService(new Intent(AC + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", true));
        awaitAction(broadcasts, "DOWNLOADED");
        // The old file's deletion is reported with its path in TO_PATH.
        Intent deletedFile = broadcasts.get(AppHost.actions(broadcasts).indexOf("AudioCache.broadcast.DELETED"));
        assertEquals(first.getAbsolutePath(), deletedFile.getStringExtra(X + "TO_PATH"));
        assertFalse(first.exists());
        assertTrue(new File(host.service(AudioCacheService.class).getItemPath(uri)).exists());

        List<String> deleted = new ArrayList<String>();
        // A map of capacity 2 whose listener records the URI of each item it drops.
        AudioCacheMap map = new AudioCacheMap(2, (fromURI, filePath, succeeded) -> deleted.add(fromURI));
        for (String key : new String[]{"a", "b", "c"}) {
            map.setFilePath(key, key + ".wav");
        }
        // Reading b makes it the most recently used, so c is the oldest. Adding c evicted a, and
        // adding d evicts c, which gives [a, c] while b and d are kept.
        map.getItem("b");
        map.setFilePath("d", "d.wav");
        assertEquals(Arrays.asList("a", "c"), deleted);
        assertTrue(map.hasItem("b") && map.hasItem("d"));
    }

    @Test
    public void withNoNetworkADownloadIsRefused() {
        // With no active network, the service must refuse before any FileDownloader is started.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", uri);
        // One pump is enough because it loops until both the main looper and the started intents
        // are drained.
        host.pump();
        assertFalse(host.service(AudioCacheService.class).containsItem(uri));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
        assertTrue(host.started.stream().noneMatch(intent -> FileDownloader.class.getName().equals(
                intent.getComponent().getClassName())));
    }

    @Test
    public void aSavedCacheLoadsInANewProcess() {
        List<Intent> broadcasts = recordCache();
        send("DOWNLOAD", "FROM_URI", uri);
        awaitAction(broadcasts, "DOWNLOADED");
        String path = host.service(AudioCacheService.class).getItemPath(uri);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        awaitAction(broadcasts, "SAVED");

        // The new host clears the static cache maps and the broadcast manager, so the saved file
        // is the only way the entry can come back, and the receiver must be registered again.
        host = new AppHost();
        List<Intent> loaded = host.record("com.mivorio.dev230101.app279735.AudioCacheLoader.broadcast.LOADED");
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.waitFor(() -> !loaded.isEmpty());
        AudioCacheMap map = AudioCacheService.getCacheMap("saved.dat");
        assertTrue(map.isCached(uri));
        assertEquals(path, map.getFilePath(uri));
        // Loading the same file a second time must still answer with LOADED.
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.waitFor(() -> loaded.size() == 2);
    }

    @Test
    public void theActivitysBindSwitchesToTheSharedFileAndMergesItsOwnOnce() throws Exception {
        // The activity's own cache file, holding one pinned entry, is written before launch so the
        // bind finds it.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        own.setFilePath(uri, "own.wav");
        own.setPinned(uri, true);
        File ownFile = host.app.getFileStreamPath("Audio30813_cache.dat");
        own.write(ownFile);
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        // The own file disappearing shows that the merge has run.
        host.waitFor(() -> !ownFile.exists());
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.isItemCached(uri));
        // Besides being deleted, the old file name is recorded as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio30813_cache.dat"));

        // A second process starts with fresh statics but the same app files, and its launch must
        // start no merge.
        host = new AppHost();
        host.launch();
        assertTrue(host.started.stream().noneMatch(
                intent -> intent.getBooleanExtra(X + "MERGE_AND_DELETE", false)));
    }

    @Test
    public void theSyncOnARestartKeepsCachedFilesAndUnpinsMissingOnes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String gone = server.url("/gone.wav");
        // The server has no route for gone.wav.
        host.savePlaylist(uri, "Tune", "remote", gone, "Gone", "remote");
        ActivityController<Audio30813> controller = host.launch();
        List<Intent> broadcasts = recordCache();
        send("DOWNLOAD", "FROM_URI", uri);
        awaitAction(broadcasts, "DOWNLOADED");
        AudioCacheService service = host.service(AudioCacheService.class);
        // Gives gone a cache entry whose file path names no file, and pins it.
        service.cacheMap.setFilePath(gone, "gone.wav");
        service.setItemPinned(gone, true);
        controller.pause().stop();
        // Pumping between stop and restart lets whatever the stop started finish first.
        host.pump();
        controller.restart().resume();
        // The sync on restart uncaches gone because its file is missing, but keeps uri, whose file
        // exists.
        host.waitFor(() -> !service.isItemCached(gone));
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        List<Intent> broadcasts = recordCache();
        send("START", "FILENAME", "");
        // A download whose result belongs to the cache file other.dat.
        Intent download = new Intent(host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", host.app.getCacheDir().getPath())
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        host.app.startService(download);
        awaitAction(broadcasts, "DOWNLOADED");
        // The result reaches other.dat through an AudioCacheUpdater SET_DOWNLOADED intent and is
        // read back from disk; the running service's map gains no entry.
        assertTrue(AppHost.actions(host.started).contains("AudioCacheUpdater.action.SET_DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.read(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, other.getState(uri));
        assertFalse(host.service(AudioCacheService.class).containsItem(uri));
    }
}
