/*
 * Handles each intent on the IntentService worker thread in three ordered steps: copyAudio writes
 * the track into a public folder, addToMediaStore inserts a row for that file, and the row's URI
 * becomes the default sound. An exception from any step is caught in one place and reported as
 * ERROR, so every intent ends in exactly one local broadcast.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the device's default sound of that type. Sends RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes copyAudio throw a NullPointerException once the folder exists,
        // which ends as ERROR.
        AudioItem item = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is a ringtone.
        int type = intent.getIntExtra("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            File file = copyAudio(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // Needs the write-settings permission; without it this throws and the catch sends
            // ERROR, after the file and the row already exist.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.mivorio.mgynapp.lagureligi.SetRingtoneService.RINGTONE_SET");
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new Intent("com.mivorio.mgynapp.lagureligi.SetRingtoneService.ERROR");
        }
        // The screen's filter carries the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Only notification and alarm types pick their own folder; every other value, TYPE_ALL
        // included, goes to Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File target = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder passes; otherwise mkdirs must succeed.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }

        InputStream in;
        HttpURLConnection connection = null;
        File file;
        if (item.isRemote()) {
            URL url = new URL(item.url);
            connection = (HttpURLConnection)url.openConnection();
            int code = connection.getResponseCode();
            // Any status but 200 stops here, before any file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            in = connection.getInputStream();
            // Named after the URL path's last segment, without the query: a path /a/b.mp3 with
            // query x=1 gives b.mp3.
            file = new File(target, new File(url.getPath()).getName());
        } else {
            String assetName = item.url;
            // Assets are looked up under the folder, e.g. folder sounds and url bell.mp3 open
            // sounds/bell.mp3, while the file keeps the url's last segment.
            if (folder != null && folder.length() > 0) {
                assetName = folder + "/" + assetName;
            }
            in = getAssets().open(assetName);
            file = new File(target, new File(item.url).getName());
        }

        OutputStream out = null;
        try {
            // A file of the same name already in the folder is overwritten.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Runs whether or not the copy fails, closing the input, the output if it opened, and
            // the connection.
            in.close();
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A null or empty title is replaced by the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        // Guessed from the file extension; an extension it does not know gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // At most one of the three flags is true; a type other than ringtone, notification or
        // alarm, such as TYPE_ALL, sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null URI from the insert becomes an IOException, so the caller reports ERROR.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + file);
        }
        return uri;
    }
}
