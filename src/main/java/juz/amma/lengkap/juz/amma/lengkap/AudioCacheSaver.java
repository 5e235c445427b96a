package juz.amma.lengkap.juz.amma.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE records to the app-private file FILENAME and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("juz.amma.lengkap.juz.amma.lengkap.extra.AUDIO_CACHE");

        Intent result = new Intent("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("juz.amma.lengkap.juz.amma.lengkap.extra.FILENAME", fileName);

        AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            cache.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            result.setAction("juz.amma.lengkap.juz.amma.lengkap.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
