package juz.amma.lengkap.juz.amma.lengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info; 1 is Toast.LENGTH_LONG.
 */
final class Audio304473$19 implements Runnable {
    final Audio304473 audio;

    Audio304473$19(Audio304473 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
