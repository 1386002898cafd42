package com.mivorio.dev230101.app279735;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by the URI they came from, least recently used first. It holds at most
 * maxSize items: the oldest is dropped beyond that, and a dropped or replaced item's file is
 * deleted and reported to the deleteListener. The statusListener hears every change of state.
 * Its methods are synchronized because savers and the activity's sync task read it off the main
 * thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromURI, String filePath, boolean succeeded);
    }

    /**
     * With maxSize 0, obtain trims every new item right away, so setters on EMPTY change an item
     * it no longer holds.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Shared by every map; set it before any file path is built or deleted.
     */
    private static String cacheDirectory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int maxSize;
    /**
     * Access order: get and put move an entry to the end, so iteration runs least recently used
     * first, which trim depends on. containsKey does not reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the directory that every map keeps its files in.
     */
    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized boolean hasItem(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown URI gives CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String fromURI) {
        return getItem(fromURI).state;
    }

    /**
     * True when the URI's file has been downloaded and is kept.
     */
    public synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        // A pinned item counts only once it also has a file name.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public synchronized String getFileName(String fromURI) {
        return getItem(fromURI).fileName;
    }

    /**
     * The full path of the URI's file, or "" when it has none.
     */
    public synchronized String getFilePath(String fromURI) {
        String fileName = getItem(fromURI).fileName;
        return fileName.length() > 0 ? new File(cacheDirectory, fileName).getAbsolutePath() : "";
    }

    /**
     * A new file name for the URI, unique by the time it is made, e.g. "1700000000000_song.mp3".
     */
    public String createFilePath(String fromURI) {
        // Touches no map state, so it needs no lock; the name depends only on the clock and the
        // URI's last segment.
        return System.currentTimeMillis() + "_" + URLUtil.guessFileName(fromURI, null, null);
    }

    /**
     * Gives the URI a new file; a different file it had before is deleted.
     */
    public synchronized void setFilePath(String fromURI, String fileName) {
        CacheItem item = obtain(fromURI);
        // Setting the same name again keeps its file; only a different earlier file is deleted.
        if (item.fileName.length() > 0 && !item.fileName.equals(fileName)) {
            deleteFile(fromURI, item);
        }
        item.fileName = fileName;
    }

    public synchronized void setPinned(String fromURI, boolean pinned) {
        obtain(fromURI).pinned = pinned;
    }

    public synchronized void setSize(String fromURI, int size) {
        obtain(fromURI).size = size;
    }

    public synchronized void setStatus(String fromURI, CacheItem.CacheItemState state) {
        obtain(fromURI).state = state;
        // Read once so a listener cleared by another thread between the check and the call is not
        // dereferenced.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromURI, state);
        }
    }

    public synchronized void setSizeAndStatus(String fromURI, int size, CacheItem.CacheItemState state) {
        setSize(fromURI, size);
        setStatus(fromURI, state);
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, which is released before this one is taken,
        // so two maps merging into each other never hold both locks.
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Each put also moves the URI to the most recent end, in the other map's order.
                items.put(entry.getKey(), entry.getValue());
            }
            // Trimmed once after the whole merge, so the oldest items of the combined map go.
            trim();
        }
    }

    /**
     * Callers hold the lock. A new item may be trimmed at once when the map is full of newer ones,
     * and is still returned.
     */
    private CacheItem obtain(String fromURI) {
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURI, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Removing through the iterator keeps iteration valid; each removed item's file is then
        // deleted.
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            deleteFile(entry.getKey(), entry.getValue());
        }
    }

    private void deleteFile(String fromURI, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(cacheDirectory, item.fileName);
            // A file that is already gone counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(fromURI, file.getAbsolutePath(), deleted);
            }
        }
    }

    /**
     * Writes the items as JSON, by URI: {"uri": {"fileName", "pinned", "size", "state"}}.
     */
    public synchronized void write(File file) throws IOException {
        // Held under the lock, so the JSON is one consistent snapshot.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("pinned", item.pinned)
                        .put("size", item.size).put("state", item.state.name()));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that write made. Throws FileNotFoundException when the file is missing.
     */
    public static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Streams.copy(new FileInputStream(file), bytes);
        // The size limit comes from the service's current setting, not the file; entries beyond it
        // are trimmed as they are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String fromURI = keys.next();
                JSONObject entry = json.getJSONObject(fromURI);
                // obtain keeps the size limit and the access order while reading.
                CacheItem item = map.obtain(fromURI);
                item.fileName = entry.getString("fileName");
                item.pinned = entry.getBoolean("pinned");
                item.size = entry.getInt("size");
                item.state = CacheItem.CacheItemState.valueOf(entry.getString("state"));
            }
        } catch (JSONException e) {
            throw new IOException("Broken cache file " + file, e);
        }
        return map;
    }
}
