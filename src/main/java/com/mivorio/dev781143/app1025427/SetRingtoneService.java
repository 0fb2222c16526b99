/*
 * Copies one track into shared storage on a worker thread, makes it the device's default sound of
 * the chosen kind, then reports by local broadcast. onHandleIntent reads the extras, runs
 * setSound, and turns any IOException or RuntimeException into the ERROR broadcast. setSound picks
 * the target folder from the type, opens the track from assets, the web or a file, registers the
 * copy with MediaStore, writes the bytes and sets the default.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track (AUDIO_ITEM, an asset of AUDIO_FOLDER, a web address or a file) as the default sound of
 * RINGTONE_TYPE: copies it to the shared ringtone, notification or alarm folder, adds it to
 * MediaStore and makes it the default. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev781143.app1025427.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Success is assumed and replaced on any failure, so exactly one broadcast goes out per
        // intent. A missing AUDIO_ITEM makes setSound throw NullPointerException, which also ends
        // as ERROR.
        String result = PREFIX + "RINGTONE_SET";
        try {
            // Without a RINGTONE_TYPE extra, the track becomes the ringtone.
            setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * From Android 10 the copy is written through MediaStore into the type's shared folder; before
     * that it is written to the folder and added to MediaStore by its path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; any other value, the ringtone type
        // included, uses the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the last segment of the track's uri as its name, for example "bell.mp3"
        // from "sounds/bell.mp3".
        String name = new File(item.uri).getName();
        // Assets are opened under the folder when one is given, so "bell.mp3" in folder "sounds"
        // opens "sounds/bell.mp3"; a null or empty folder means the asset root.
        InputStream in = item.isAsset()
                ? getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri)
                : item.isUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
            // guessContentTypeFromName works from the extension alone and gives null for an
            // extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Built on every version: before Q it is the target of the copy, and from Q on only
            // its path is used to pick the MediaStore table.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream below fails with FileNotFoundException.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // getContentUriForPath picks the MediaStore audio table from the path. The new row's
            // uri is both the write target from Q on and the value handed to RingtoneManager.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                    values);
            if (uri == null) {
                throw new IOException("MediaStore did not add " + name);
            }
            // From Q on, the bytes go through the content resolver into the row just inserted;
            // before Q they go straight to the file whose path the row holds.
            OutputStream out = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? getContentResolver().openOutputStream(uri)
                    : new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // The default is set only after the whole copy is written and closed, so it never
            // points at a partly written copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // The input is closed in the outer finally, so it is released whether the insert, the
            // copy or setting the default fails.
            in.close();
        }
    }
}
