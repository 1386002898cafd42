/*
 * Fills the Bundle inside a single try, so a failure stops any further tags, and releases the
 * retriever in finally on every path; doInBackground hands the Bundle back as a plain Object.
 */
package com.mivorio.dev230101.app279735;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads an asset's tags (title, artist, album and year) with MediaMetadataRetriever into a
 * Bundle keyed by those names; an unreadable asset gives an empty Bundle.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        Bundle tags = new Bundle();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; an empty array throws
            // ArrayIndexOutOfBoundsException, which is caught as a RuntimeException and gives an
            // empty Bundle.
            AssetFileDescriptor asset = assets[0];
            // The descriptor can cover a larger file than the asset, so the offset and length pick
            // out its bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // extractMetadata returns null for a tag the file lacks, so a key can be present with
            // a null value.
            tags.putString("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            tags.putString("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            tags.putString("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            tags.putString("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            asset.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After a failure midway, this holds the tags that were put before it.
        return tags;
    }
}
