package juz.amma.lengkap.juz.amma.lengkap;

final class Audio305723$17 implements TrackInfoListener {
	final Audio305723 audio;
	final AudioItem audioItem;

	Audio305723$17(Audio305723 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoDialogVars();
		audio.trackInfoTitle = audioItem.title;
		// A null trackInfo still opens dialog 2. Artist, album and year are left blank, so it
		// shows only the item's title and description.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.setTrackInfoDescription();
		audio.showingTrackInfo = true;
		audio.possiblySleepAfterExternalAppLaunch();
		audio.showDialog(2);
	}
}
