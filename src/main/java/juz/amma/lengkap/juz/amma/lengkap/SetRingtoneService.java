/*
 * Handles one request per intent, in order, on the IntentService's worker thread. It opens the
 * source stream, describes the track in ContentValues and inserts a MediaStore entry. It then asks
 * the store where that entry's file lives, copies the bytes there and points the chosen default
 * sound at the new entry. result starts as ERROR and becomes RINGTONE_SET only after the last
 * step, so any exception on the way yields the ERROR broadcast.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound. Extras: AUDIO_ITEM (the AudioItem), AUDIO_FOLDER
 * (the playlist's asset folder) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * The track is added to the MediaStore in the public Ringtones, Notifications or Alarms folder, copied there (the
 * asset AUDIO_FOLDER/uri, or a remote file over HTTP) and set as that type's default; then RINGTONE_SET is broadcast,
 * or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and of both broadcast actions.
     */
    private static final String PREFIX = "juz.amma.lengkap.juz.amma.lengkap.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type extra means a ringtone. The same value picks the folder and which IS_
            // flag is true: TYPE_ALARM, for example, puts the file under Alarms and sets only
            // IS_ALARM.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last segment of the track's uri, so sura/001.mp3 is stored as
            // 001.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The track is opened first, so a missing one changes nothing.
            InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.uri)
                    : new URL(item.uri).openStream();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the uri's extension, so an .mp3 track is stored as
            // audio/mpeg; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store picks the file's path in the folder (a free name), then the track is written there.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A file set before keeps its path: its old entry goes first.
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            }
            Uri uri;
            OutputStream out = null;
            try {
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The DATA column of the new entry gives the path the store recorded, so both
                // branches copy to the file the entry points at.
                Cursor entry = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
                entry.moveToFirst();
                File file = new File(entry.getString(0));
                entry.close();
                // Creates the public folder when it doesn't exist yet.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed on success and on failure; out is still null when the
                // insert or the query threw first.
                in.close();
                if (out != null) {
                    out.close();
                }
            }

            // Runs only after the copy finished, so the default sound is set only to a fully
            // written file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent on every path. Because the category is part of the broadcast, a receiver's filter
        // has to list CATEGORY_DEFAULT to get it.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
