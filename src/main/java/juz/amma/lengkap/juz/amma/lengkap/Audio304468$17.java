package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304468$17 implements TrackInfoCallback {

    final Audio304468 this$0;
    final AudioItem val$item;
    
    Audio304468$17(Audio304468 audio304468, AudioItem audioitem) {
        this$0 = audio304468;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.applyTrackInfoState();
        this$0.showDialog(2);
    }
}
