package com.mivorio.dev750002.app913480;

final class ShowTrackInfoTask implements Runnable {
	private final Audio481939 activity;
	private final AudioItem item;

	ShowTrackInfoTask(Audio481939 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoHandler with no metadata; the refresh animation starts before the
		// views are updated here.
		this.activity.removeDialog(3);
		Audio481939.stopTitleBlink(this.activity);
		Audio481939.startRefreshAnimation(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio481939.updateTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
