package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304471$17 implements TrackInfoListener{
	final Audio304471 this$0;
	final AudioItem val$audioItem;
	
	Audio304471$17(Audio304471 activity, AudioItem audioItem){
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		// Dialog 3 is removed before dialog 2 is shown with the new info.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo still shows the dialog, with title and description and the other fields
		// blank.
		if(trackInfo != null){
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateTrackInfoButtons();
		this.this$0.showDialog(2);
	}
}
