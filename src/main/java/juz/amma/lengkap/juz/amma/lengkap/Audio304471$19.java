package juz.amma.lengkap.juz.amma.lengkap;

import android.widget.Toast;

final class Audio304471$19 implements Runnable{
	final Audio304471 this$0;

    Audio304471$19(Audio304471 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3, then shows the error. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
