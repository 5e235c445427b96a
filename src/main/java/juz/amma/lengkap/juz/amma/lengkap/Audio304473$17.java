package juz.amma.lengkap.juz.amma.lengkap;

/**
 * Fills in the track info fields and then switches from dialog 3 to dialog 2.
 */
final class Audio304473$17 implements TrackInfoCallback {
    final Audio304473 audio;
    final AudioItem item;

    Audio304473$17(Audio304473 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // Runs first so no field from an earlier track survives. The title and description then
        // come from the item.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Must come after every field is set and before the dialog is shown.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideRefreshItem();
        audio.showDialog(2);
    }
}
