/*
 * Shows the track info dialog once an item's metadata arrives, filling the activity's display
 * fields from the result, or with empty strings when there is none. It clears the activity's task
 * and pending item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio481923 activity;
	final AudioItem item;

	TrackInfoCallback(Audio481923 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		//-- Display the track title and any other available track information
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with only the title and description filled in.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
