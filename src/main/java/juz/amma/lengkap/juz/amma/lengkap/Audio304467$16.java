package juz.amma.lengkap.juz.amma.lengkap;

/**
 * Progress listener bound to one AudioItem. A ready track is shown for that item.
 */
final class Audio304467$16 implements TrackLoader.ProgressListener {

    final Audio304467 this$0;
    final AudioItem val$item;
    
    Audio304467$16(Audio304467 audio304467, AudioItem audioitem) {
        this$0 = audio304467;
        val$item = audioitem;
    }

    @Override
    public final void onSourceResolved(String s, int i) {
        switch (i) {
            case -1:
            case -3:
                this$0.lastBadHtml = s;
                break;

            default:
                break;
        }
    }

    @Override
    public final void onTrackReady(LoadResult loadresult) {
        this$0.showTrackInfo(val$item, loadresult);
    }
}
