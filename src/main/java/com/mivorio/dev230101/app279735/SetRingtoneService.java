package com.mivorio.dev230101.app279735;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: it adds the track to MediaStore in
 * the shared directory for that sound type, flagged for it, copies the track (the asset in the
 * playlist folder, or a remote track's bytes read from its URL) into it and makes it the
 * default. It broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev230101.app279735.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev230101.app279735.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra("com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The entry is registered first because its uri is where the bytes go, and the default
            // is set only after the copy. A copy that fails leaves the registered entry in place.
            Uri uri = register(item, type);
            copy(item, folder, uri);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            result = new Intent("com.mivorio.dev230101.app279735.SetRingtoneService.ERROR");
            // getMessage can be null, so receivers may get no message.
            result.putExtra("com.mivorio.dev230101.app279735.extra.ERROR_MESSAGE", e.getMessage());
        }
        // The broadcast carries CATEGORY_DEFAULT so that receivers whose filters name that
        // category match. It is local, so only receivers in this process see it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds a MediaStore entry for the track in the directory of its sound type, flagged for it.
     */
    private Uri register(AudioItem item, int type) throws IOException {
        // The last path segment names the entry, so "sounds/bell.mp3" gives "bell.mp3".
        String name = new File(item.uri).getName();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // RELATIVE_PATH is a MediaStore column from API level 29.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        // A type other than the three gets the ringtones directory with none of the three flags
        // set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        return uri;
    }

    private void copy(AudioItem item, String folder, Uri to) throws IOException {
        OutputStream out = getContentResolver().openOutputStream(to);
        try {
            // onHandleIntent runs on the service's worker thread, so the network read here does
            // not block the main thread.
            Streams.copy(item.isAsset()
                    ? getAssets().open(item.assetPath(folder))
                    : new URL(item.uri).openStream(), out);
        } finally {
            out.close();
        }
    }
}
