/*
 * Fills the owner's track fields from a finished track info lookup and the item, clears the
 * pending task and item, resets scrolling and opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev750002.app913480;

final class Audio481936_FileInfoCallback implements TrackInfoListener
{
	final Audio481936 owner;
	final AudioItem item;
	
	Audio481936_FileInfoCallback(Audio481936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

}
