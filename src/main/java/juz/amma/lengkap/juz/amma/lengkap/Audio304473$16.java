package juz.amma.lengkap.juz.amma.lengkap;

/**
 * Keeps the page string for statuses -1 and -3 only. Every other status is ignored.
 */
final class Audio304473$16 implements TrackInfoFetcher.ProgressListener {
    final Audio304473 audio;
    final AudioItem item;

    Audio304473$16(Audio304473 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -1:
        case -3: 
            audio.lastErrorPage = s;
            break;
        }
    }

    @Override
    public final void onResultReady(LoadResult loadresult)
    {
        // Passes the fetched result to the activity together with the item it was requested for.
        audio.showTrackInfo(item, loadresult);
    }
}
