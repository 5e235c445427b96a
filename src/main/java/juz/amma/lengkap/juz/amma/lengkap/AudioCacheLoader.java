package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache's records from the app-private file FILENAME (written by {@link AudioCacheSaver}) and
 * broadcasts them as LOADED + AUDIO_CACHE (an empty map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");

        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache;
            try {
                FileInputStream in = new AtomicFile(getFileStreamPath(fileName)).openRead();
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            result.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUDIO_CACHE", cache);
        } catch (IOException | IllegalArgumentException e) {
            result.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
