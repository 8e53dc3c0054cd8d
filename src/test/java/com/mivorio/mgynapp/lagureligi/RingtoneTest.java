/*
 * Exercises the context-menu entries that copy a track into a public sound folder and make it the
 * default ringtone, notification sound or alarm sound. setUp grants write-settings and storage
 * permission and records every RINGTONE_SET or ERROR broadcast in results, so each test starts
 * able to set sounds and then takes away one permission or condition. select(group, row) picks an
 * entry and lets the work settle; group 1 sets the ringtone, group 2 the notification sound and
 * group 3 the alarm sound, with row 2 the remote track and row 3 the live stream. assertDefault
 * checks the copied file, the media row and the stored default together.
 */
package com.mivorio.mgynapp.lagureligi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Set a track as ringtone, notification sound or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The files the media server serves, used to compare a fetched remote track byte for byte.
     */
    private static final File FILES = new File("stubs/mediaserver/files");
    private final List<Intent> results = new ArrayList<Intent>();
    private AppHost host;

    @Before
    public void setUp() throws IOException {
        TestServer.start();
        host = new AppHost();
        host.allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.start();
        // Listens only for the service's success and error actions; each intent is kept whole so a
        // test can check both its action and the count.
        IntentFilter filter = new IntentFilter("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.mgynapp.lagureligi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void select(int group, int row) {
        host.contextItem(group, row);
        host.settle();
    }

    private Uri defaultUri(int type) {
        // Read back through the system settings, so the checks cover what was actually stored, not
        // only what was broadcast.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** Asserts that the default sound of that type is a media row, flagged so, of a copy of this file in its folder. */
    private void assertDefault(int type, File source) throws IOException {
        // Folder and media flag follow the type; any type that is neither ringtone nor
        // notification is treated as alarm.
        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_ALARM;
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), source.getName());
        // The copy must equal the source byte for byte, so a truncated download or the wrong
        // source fails here.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
        Uri uri = defaultUri(type);
        assertEquals("media", uri.getAuthority());
        // The id at the end of the default URI selects the row in host.media.rows that holds the
        // values inserted for the copy.
        ContentValues row = host.media.rows.get(ContentUris.parseId(uri));
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(flag));
        // Only the latest broadcast is checked, so earlier successes in the same test don't mask a
        // failure of this one.
        assertEquals("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_SET", results.get(results.size() - 1).getAction());
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsKind() throws IOException {
        File track1 = new File("src/main/assets/Audio278561/track_1.wav");
        select(1, 0);
        assertDefault(RingtoneManager.TYPE_RINGTONE, track1);
        select(2, 0);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, track1);
        // A remote file is fetched from its server.
        select(3, 2);
        assertDefault(RingtoneManager.TYPE_ALARM, new File(FILES, "remote_track.wav"));
        // One success broadcast for each of the three entries selected.
        assertEquals(3, results.size());
    }

    @Test
    public void aRemoteFileThatCannotBeFetchedSetsNothing() {
        TestServer.stop();
        // With the server stopped the remote download fails: no alarm default is set and the first
        // result is the ERROR action.
        select(3, 2);
        assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
        assertEquals("com.mivorio.mgynapp.lagureligi.SetRingtoneService.ERROR", results.get(0).getAction());
    }

    @Test
    public void writeSettingsGrantFromTheSettingsPageCarriesTheRequestOn() throws IOException {
        host.allowWriteSettings(false);
        select(2, 1);
        // Without the write-settings grant the entry asks first in a dialog, and its positive
        // button opens the system settings page for a result.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set a sound, allow this app to modify system settings.",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Activity activity = host.controller.get();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        host.allowWriteSettings(true);
        // The grant is given before the result arrives, as on that page; the pending notification
        // request for row 1 then completes with track_2.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, new File("src/main/assets/Audio278561/track_2.wav"));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 0);
        // Storage permission is requested with code 3, and the answer is delivered under the same
        // code.
        assertEquals(3, shadowOf(host.controller.get()).getLastRequestedPermission().requestCode);
        host.controller.get().onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
        // A denial sets no alarm default and sends neither broadcast.
        assertTrue(results.isEmpty());
    }

    @Test
    public void liveStreamNoTelephonyAndUnmountedStorageAreRefused() {
        select(2, 3);
        // A live stream is refused at once with a toast naming the kind of sound.
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // With no phone type, the menu for row 0 lacks the ringtone group 1 but still offers group
        // 2.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(host.controller.get());
        host.controller.get().onItemContextMenu(menu, 0);
        assertNull(groupItem(menu, 1));
        assertNotNull(groupItem(menu, 2));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        // Unmounted external storage is refused with a toast naming the alarm sound, and no
        // broadcast follows.
        assertEquals("Can't set the alarm sound: storage is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    private static MenuItem groupItem(Menu menu, int group) {
        // Returns the first item in that group, or null when the menu has none.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
