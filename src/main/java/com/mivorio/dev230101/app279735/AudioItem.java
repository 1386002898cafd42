package com.mivorio.dev230101.app279735;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. An asset's uri is relative to the playlist folder; a remote file's or
 * a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track type as the track type arrays spell it, e.g. "asset" or "live_stream".
         */
        static TrackType fromName(String name) {
            // US locale keeps "live_stream" from being upper-cased differently under other
            // locales; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance; callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String year;
    public String tag1;
    public String tag2;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // Live streams count as remote too.
        return trackType != TrackType.ASSET;
    }

    /**
     * An asset's path in the app's assets: its uri in the playlist folder, e.g. "Audio30813/beep.wav".
     */
    public String assetPath(String folder) {
        // A null or empty folder leaves the uri as it is.
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * Only remote files can be cached; assets are already local and a live stream has no end.
     */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Trims the uri and lower-cases its scheme, so "HTTP://host/a.mp3 " gives "http://host/a.mp3".
     */
    public static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * True for the same instance, or for two items whose normalized uris match ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // An item with a null uri matches only itself.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(year, other.year)
                && TextUtils.equals(tag1, other.tag1) && TextUtils.equals(tag2, other.tag2)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed; items that are equal share a uri, so this agrees with equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here must match the order createFromParcel reads.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(year);
        out.writeString(tag1);
        out.writeString(tag2);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.year = in.readString();
            item.tag1 = in.readString();
            item.tag2 = in.readString();
            // The type travels by name(), so a null trackType cannot be written.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
