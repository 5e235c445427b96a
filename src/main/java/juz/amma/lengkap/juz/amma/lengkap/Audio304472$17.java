package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304472$17 implements TrackInfoListener {
    final Audio304472 activity;
    final AudioItem item;
    
    Audio304472$17(final Audio304472 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields cleared before new values are set, so nothing
        // from an earlier track remains.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Without track info the artist, album and year fields get empty strings instead of null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared after the fields are filled and before showDialog(2) opens it.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
