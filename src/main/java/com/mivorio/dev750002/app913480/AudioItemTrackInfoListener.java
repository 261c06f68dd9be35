/*
 * Receives track info for one item and copies it into the owner's info fields, then closes dialog
 * 3 and shows dialog 2. The item's own title and URI are set whatever the result.
 */
package com.mivorio.dev750002.app913480;

final class AudioItemTrackInfoListener implements TrackInfoListener {
    final Audio481908 owner;
    final AudioItem item;

    AudioItemTrackInfoListener(Audio481908 owner, AudioItem item) {
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.infoItemTitle = item.title;

        if (trackInfo != null) {
            owner.infoTrackTitle = trackInfo.title;
            owner.infoTrackArtist = trackInfo.artist;
            owner.infoTrackAlbum = trackInfo.album;
        } else {
            owner.infoTrackTitle = "";
            owner.infoTrackArtist = "";
            owner.infoTrackAlbum = "";
        }

        owner.infoTrackDetails = "";
        owner.infoItemUrl = item.uri;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
