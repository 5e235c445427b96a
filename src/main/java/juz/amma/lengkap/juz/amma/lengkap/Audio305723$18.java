package juz.amma.lengkap.juz.amma.lengkap;

final class Audio305723$18 implements Runnable {
	final Audio305723 audio;
	final AudioItem audioItem;

	Audio305723$18(Audio305723 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		// Same dialog as the track-info listener, filled without any lookup. Every field except
		// title and description is blank.
		audio.removeDialog(3);
		audio.clearTrackInfoDialogVars();
		audio.possiblySleepAfterExternalAppLaunch();
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.setTrackInfoDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
