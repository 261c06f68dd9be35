/*
 * Shows track info built from the item alone. It closes dialog 3, clears the pending lookup task
 * and item, takes the item's title and description, blanks the artist, album, year and shoutcast
 * fields, resets scrolling and opens dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class Audio481936_FileErrorRunnable implements Runnable
{
	final Audio481936 owner;
	final AudioItem item;
	
	Audio481936_FileErrorRunnable(Audio481936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
