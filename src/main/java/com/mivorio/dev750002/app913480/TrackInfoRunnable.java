package com.mivorio.dev750002.app913480;

/**
 * Shows the track info dialog with only the item's title and description, when no metadata lookup
 * is done.
 */
final class TrackInfoRunnable implements Runnable {
	final Audio481923 activity;
	final AudioItem item;

	TrackInfoRunnable(Audio481923 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		//-- Display the track title and any available metadata;
		//	in this case, only the track title
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		// The view is filled before dialog 2 is shown, so it opens with the new track's values.
		activity.showDialog(2);
	}
}
