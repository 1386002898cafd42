/*
 * Covers setting a playlist track as a default sound from a row's context menu. Each test prepares
 * storage and write-settings permission, long-presses a row and picks an entry. It then checks
 * either the SetRingtoneService result together with the bytes behind the URI written to
 * Settings.System, or the confirm dialog and the toasts for refused cases.
 */
package com.mivorio.dev230101.app279735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final AppHost host = new AppHost();
    /**
     * Recording starts at construction; tests clear the list before a choice when they need only
     * that choice's result.
     */
    private final List<Intent> results = host.record("com.mivorio.dev230101.app279735.SetRingtoneService.RINGTONE_SET",
            "com.mivorio.dev230101.app279735.SetRingtoneService.ERROR");

    /**
     * Mounts external storage, grants WRITE_EXTERNAL_STORAGE and sets the WRITE_SETTINGS app op
     * for this app's uid to allowed or errored; errored leads to the confirm dialog.
     */
    private void allow(boolean writeSettings) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Long-presses the row and chooses the menu entry at the given position.
     */
    private void choose(Audio30813 activity, int row, int entry) {
        // Reuses ScreenTest's long press to open the context menu, then clicks the entry in the
        // latest dialog's list.
        ScreenTest.longPress(host, activity, row);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
        host.pump();
    }

    @Test
    public void eachEntrySetsTheTrackAsThatDefaultSound() throws Exception {
        allow(true);
        Audio30813 activity = host.launch().get();
        // Same order as the menu entries, so entry n sets settings[n].
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int n = 0; n < settings.length; n++) {
            results.clear();
            choose(activity, 1, n);
            host.waitFor(() -> !results.isEmpty());
            assertEquals("SetRingtoneService.RINGTONE_SET", AppHost.actions(results).get(0));
            // The setting holds a content URI; reading through it must give exactly the bytes of
            // the chirp asset on row 1.
            Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), settings[n]));
            try (InputStream asset = activity.getAssets().open("Audio30813/chirp.wav");
                 InputStream copy = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void aRemoteTrackIsSetFromTheBytesItsServerSends() throws Exception {
        byte[] bytes = "RIFF remote ring".getBytes("US-ASCII");
        LocalServer server = new LocalServer().serve("/ring.wav", 200, "audio/wav", bytes, false);
        try {
            host.savePlaylist("beep.wav", "Beep", "asset", server.url("/ring.wav"), "Ring", "remote");
            allow(true);
            Audio30813 activity = host.launch().get();
            // Entry 1 on row 1 sets the remote Ring track as the notification sound, so the copy
            // must equal the bytes the server sent.
            choose(activity, 1, 1);
            host.waitFor(() -> !results.isEmpty());
            assertEquals("SetRingtoneService.RINGTONE_SET", AppHost.actions(results).get(0));
            Uri uri = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
            try (InputStream copy = activity.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(bytes, copy.readAllBytes());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogCanClearTheRequest() {
        allow(false);
        Audio30813 activity = host.launch().get();
        choose(activity, 0, 0);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((android.widget.TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The negative button drops the pending request, so the activity result delivered after
        // permission is allowed must start no SetRingtoneService.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        allow(true);
        activity.onActivityResult(50, 0, null);
        host.pump();
        assertTrue(host.started.stream().noneMatch(
                intent -> intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsRefusedWithAToast() throws Exception {
        host.savePlaylist("beep.wav", "Beep", "asset", "http://127.0.0.1/radio", "Radio", "live_stream");
        allow(true);
        Audio30813 activity = host.launch().get();
        choose(activity, 1, 0);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        // With storage unmounted even the asset on row 0 is refused, here for the notification
        // sound entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, 1);
        assertEquals("No storage is available to save the notification sound", ShadowToast.getTextOfLatestToast());
    }
}
