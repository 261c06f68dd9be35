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
		// Same steps as TrackInfoHandler with no metadata; the pending fetch is cleared before the
		// fields are filled here.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
