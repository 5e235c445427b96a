package juz.amma.lengkap.juz.amma.lengkap;

/**
 * Shows the info dialog with only the item's own title and description, and blanks out every
 * fetched field.
 */
final class Audio304473$18 implements Runnable {
    final Audio304473 audio;
    final AudioItem item;

    Audio304473$18(Audio304473 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.hideRefreshItem();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
