/*
 * Runs one request at a time on the IntentService worker thread. It reads the track, picks a
 * public folder by sound type and registers a media store entry. It then copies the audio bytes
 * into that entry and makes the new uri the system default for the type. Every outcome ends in
 * exactly one local broadcast that carries the type, so listeners in the process learn of success
 * or get the error message.
 */
package com.obritra.mp3;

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
 * Copies a track's audio to shared storage, enters it in the media store and makes it the default
 * ringtone, notification or alarm sound (RINGTONE_TYPE), answering RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so callers must build the same full
     * strings.
     */
    private static final String PREFIX = "com.obritra.mp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type makes the sound the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is put on the reply before the try, so success and error replies both carry it.
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // TYPE_ALARM maps to the Alarms folder and TYPE_NOTIFICATION to Notifications; any
            // other value goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The name is the last path segment with any query or fragment cut off:
            // ".../show/ep12.mp3?x=1" gives "ep12.mp3". A uri with no slash is used whole, because
            // lastIndexOf returns -1 and the substring starts at 0.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // When the name's extension gives no known type, audio/mpeg is assumed.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // At most one of the three flags is true, the one matching the chosen type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store places the file in the shared folder, and the audio is written through it
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the file is written directly at its public path, so its folder must
                // exist and the DATA column records that path.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert is turned into an IOException, so it ends in the ERROR reply like
            // any other failure.
            if (uri == null) {
                throw new IOException("The media store took no entry for " + name);
            }
            // Both streams are closed by try-with-resources before the uri is made the default.
            try (InputStream in = open(item, folder); OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy succeeds, so a failed copy leaves the previous
            // default sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            reply.putExtra("com.obritra.mp3.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Asset items are read relative to the folder when one is given; remote items are read through
     * a plain URL stream, and anything else is opened as a local file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}
