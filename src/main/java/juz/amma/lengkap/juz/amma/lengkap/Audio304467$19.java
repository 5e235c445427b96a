package juz.amma.lengkap.juz.amma.lengkap;

import android.widget.Toast;

final class Audio304467$19 implements Runnable {

    final Audio304467 this$0;
    
    Audio304467$19(Audio304467 audio304467) {
        this$0 = audio304467;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
