package juz.amma.lengkap.juz.amma.lengkap;

import android.widget.Toast;

final class Audio305723$19 implements Runnable {
	final Audio305723 audio;

	Audio305723$19(Audio305723 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
