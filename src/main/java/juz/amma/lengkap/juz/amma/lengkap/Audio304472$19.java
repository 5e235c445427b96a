package juz.amma.lengkap.juz.amma.lengkap;

import android.widget.Toast;

final class Audio304472$19 implements Runnable {
    final Audio304472 activity;
    
    Audio304472$19(final Audio304472 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay on screen under the error toast.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
