package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304468$18 implements Runnable {

    final Audio304468 this$0;
    final AudioItem val$item;
    
    Audio304468$18(Audio304468 audio304468, AudioItem audioitem) {
        this$0 = audio304468;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfoViews();
        this$0.applyTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
