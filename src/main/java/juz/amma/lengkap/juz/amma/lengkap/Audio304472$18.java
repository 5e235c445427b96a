package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304472$18 implements Runnable {
    final Audio304472 activity;
    final AudioItem item;
    
    Audio304472$18(final Audio304472 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Shows the track dialog with only the item's own title and description; all other fields are
     * left empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike the TrackInfoListener
        // path.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoFields();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
