/*
 * Receives fetched metadata for one item and copies it, with the item's title and description,
 * onto the activity's track-info fields. It then clears the pending fetch and shows dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class TrackInfoHandler implements TrackInfoListener {
	private final Audio481939 activity;
	private final AudioItem item;

	TrackInfoHandler(Audio481939 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if(trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;
		this.activity.showDialog(2);
	}
}
