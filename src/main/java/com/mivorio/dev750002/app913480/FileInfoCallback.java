/*
 * Fills the activity's track info from the tags read for an item, using blank artist, album and
 * year when no TrackInfo arrives. Title and description always come from the item. It then clears
 * the pending task and item and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev750002.app913480;

final class FileInfoCallback implements TrackInfoListener {
    final Audio481975 audio;
    final AudioItem item;

    FileInfoCallback(Audio481975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
