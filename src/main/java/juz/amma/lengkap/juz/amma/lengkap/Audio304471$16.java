package juz.amma.lengkap.juz.amma.lengkap;

final class Audio304471$16 implements StreamInfoTask.ProgressListener {
	final Audio304471 this$0;
	final AudioItem val$audioItem;
	
	Audio304471$16(Audio304471 activity, AudioItem audioItem){
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}
	
	@Override
	public final void onStatus(String url, int statusCode){
		switch(statusCode){
			// Codes -3 and -1 store the url on the activity. All other codes are ignored.
			case -3:
			case -1:
				this.this$0.lastTrackInfoUrl = url;
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void onResult(PlayerResult result){
		// Uses the audio item captured when this listener was created.
		this.this$0.showTrackInfo(this.val$audioItem, result);
	}
}
