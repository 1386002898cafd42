package com.mivorio.dev230101.app279735;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current position. The id is the playlist's path, such as
 * "Audio30813/playlist_0", and the folder is the path's directory, which asset uris are relative
 * to.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: MANUAL for the next button, COMPLETED when a track has ended.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { MANUAL }

    public String id;
    public String title;
    public String author;
    public String album;
    public String artwork;
    public String description;
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public int playbackPosition;
    /**
     * -1 means no current track; next() from -1 moves to index 0 when the list has items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // optString without a fallback gives "" for a missing key; the keys read with a null
        // fallback give null instead.
        id = json.optString("id");
        title = json.optString("title", null);
        author = json.optString("author", null);
        album = json.optString("album", null);
        artwork = json.optString("artwork", null);
        description = json.optString("description", null);
        folder = json.optString("folder");
        activityClassName = json.optString("activityClassName", null);
        // valueOf throws IllegalArgumentException for an unknown name, so a file holding an
        // unknown mode fails here rather than in load.
        source = PlaylistSource.valueOf(json.optString("source", source.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray tracks = json.optJSONArray("items");
        for (int n = 0; tracks != null && n < tracks.length(); n++) {
            JSONObject track = tracks.optJSONObject(n);
            AudioItem item = new AudioItem(track.optString("uri"), track.optString("title", null),
                    track.optString("description", null),
                    AudioItem.TrackType.valueOf(track.optString("trackType")));
            item.year = track.optString("year", null);
            item.tag1 = track.optString("tag1", null);
            item.tag2 = track.optString("tag2", null);
            items.add(item);
        }
    }

    /**
     * The playlist keeps no static state, so there is nothing to prepare before playlists are
     * compared.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when the app's resources say that its playlist is loaded, expanded and saved by
     * Audio30813_PlaylistManager rather than built in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Any index out of range, -1 included, gives null rather than throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any value is stored unchecked; getCurrentItem returns null for one that is out of range.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same playlist when their ids match, whatever their tracks.
     */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without ids count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Moves to the next track. A completed track plays again with ONE_TRACK; after the last track
     * the list wraps with ALL_TRACKS and otherwise ends with no current track (-1).
     */
    public void next(AdvanceReason reason) {
        // Only a completed track repeats under ONE_TRACK; a MANUAL advance still moves on. Without
        // a valid current track it falls through and advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // With 3 items at index 2, OFF gives -1 and ALL_TRACKS gives 0; an empty list always
            // gives -1.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? 0 : -1;
        }
    }

    /**
     * Moves to the previous track. Before the first track the list wraps to the last with
     * ALL_TRACKS and otherwise stays on the first.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // At index 0 with 3 items, ALL_TRACKS gives 2 and the other modes stay at 0; an empty
            // list gives -1 either way. From -1 this moves to the first item, or to the last under
            // ALL_TRACKS.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : Math.min(0, items.size() - 1);
        }
    }

    /**
     * Collects a playlist's details and tracks. Its state goes from PENDING to RUNNING while
     * tracks are added, then to FROM_RESOURCES once they have all come from the resource arrays;
     * cancel stops the adding between two tracks.
     */
    public static class PlaylistBuilder {

        public enum BuilderMode { PENDING, RUNNING, FROM_RESOURCES }

        public String path;
        public String title;
        public String author;
        public String album;
        public String artwork;
        public String description;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Both fields are volatile so that a thread polling state, or calling cancel(), sees the
         * other thread's writes.
         */
        public volatile BuilderMode state = BuilderMode.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * A builder for the given activity's playlist, titled as the activity is.
         */
        public PlaylistBuilder(Context context) {
            // Any other context leaves title and path null, and path must be set before build().
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces the tracks; addTracks appends to them.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Adds one track for each entry of the four parallel arrays.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuilderMode.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files. Cancel is
            // checked between tracks, and the tracks added so far are kept.
            for (int n = 0; n < files.length && !cancelled; n++) {
                items.add(new AudioItem(files[n], titles[n], descriptions[n], AudioItem.TrackType.fromName(trackTypes[n])));
            }
            // A cancelled run leaves state RUNNING. The flag is never cleared, so later calls add
            // no tracks.
            if (!cancelled) {
                state = BuilderMode.FROM_RESOURCES;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            // "Audio30813/playlist_0" gives the folder "Audio30813"; a path with no slash gives
            // "". A null path throws NullPointerException.
            int slash = path.lastIndexOf('/');
            playlist.folder = slash >= 0 ? path.substring(0, slash) : "";
            playlist.title = title;
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own list, but the AudioItem objects in it are shared with the
            // builder.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * A playlist as JSON in one of the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        /**
         * Null after the no-argument constructor until load parses a file; save needs it set.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                // org.json drops a key whose value is put as null, so unset fields are left out of
                // the file and read back as null.
                json.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("album", playlist.album).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("folder", playlist.folder)
                        .put("activityClassName", playlist.activityClassName).put("source", playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("year", item.year).put("tag1", item.tag1)
                            .put("tag2", item.tag2).put("trackType", item.trackType.name()));
                }
                json.put("items", tracks);
            } catch (JSONException e) {
                // Turned unchecked because a constructor that declares IOException would burden
                // every caller.
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read or parsed. A cancel that comes while the file is read leaves it unparsed.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole file is read before the cancel check, so a cancel only skips the
                // parsing.
                Streams.copy(context.openFileInput(filename), bytes);
                if (isCancelled()) {
                    // Leaves state as the canceller set it, with json and timestamp unchanged.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, so a file without
                // "timestamp" is reported as broken. save always writes it.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE truncates an existing file, so a write that fails leaves the old
            // contents lost.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // The timestamp is put into json itself, so the object in memory matches what is
                // written.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }
}
