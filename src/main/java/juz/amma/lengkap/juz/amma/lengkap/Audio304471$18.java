package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304471$18 implements Runnable{
	final Audio304471 this$0;
	final AudioItem val$audioItem;
	
	Audio304471$18(Audio304471 activity, AudioItem audioItem){
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void run(){
		// Shows dialog 2 with only the item's title and description. Artist, album, year and
		// shoutcast stay blank.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.updateTrackInfoButtons();
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
