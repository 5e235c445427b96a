package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304472$16 implements StreamInfoTask.ResultCallback {
    final Audio304472 activity;
    final AudioItem item;
    
    Audio304472$16(final Audio304472 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastErrorPage, final int n) {
        // Only codes -3 and -1 record the error page; every other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.activity.lastErrorPage = lastErrorPage;
                break;
            }
            default: {}
        }
    }
    
    @Override
    public final void onResult(final PlayerResult playerResult) {
        // Results are handed to the activity together with the item this lookup was started for.
        this.activity.showTrackInfo(this.item, playerResult);
    }
}
