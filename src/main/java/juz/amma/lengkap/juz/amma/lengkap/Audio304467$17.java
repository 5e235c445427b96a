package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304467$17 implements TrackInfoCallback {

    final Audio304467 this$0;
    final AudioItem val$item;
    
    Audio304467$17(Audio304467 audio304467, AudioItem audioitem) {
        this$0 = audio304467;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoViews();
        this$0.trackTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.applyTrackInfoState();
        this$0.showDialog(2);
    }
}
