package juz.amma.lengkap.juz.amma.lengkap;

final class Audio305723$16 implements StreamInfoTask.ResultCallback {
	final Audio305723 audio;
	final AudioItem audioItem;

	Audio305723$16(Audio305723 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
			// Only codes -3 and -1 keep the returned html in lastBadHtml; every other code is
			// ignored.
			case -3:
			case -1:
				break;
			default:
				return;
		}
		audio.lastBadHtml = html;
	}

	@Override
	public final void onResult(PlayerResult result) {
		audio.onPlayerInit(audioItem, result);
	}
}
