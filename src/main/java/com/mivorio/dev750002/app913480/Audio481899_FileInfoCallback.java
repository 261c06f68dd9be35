/*
 * When track info for an item arrives, closes dialog 3 on audio, fills its track-info fields from
 * the item and the received TrackInfo, clears the loader and pending item, and opens dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class Audio481899_FileInfoCallback implements TrackInfoListener {
    final Audio481899 audio;
    final AudioItem item;

    Audio481899_FileInfoCallback(Audio481899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo blanks artist, album and year, which gives the same fields the
        // file-error runnable sets.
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
        // showingTrackInfo is set before showDialog(2), so the dialog sees the fields already filled.
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackItem = null;
        this.audio.showDialog(2);
    }
}
