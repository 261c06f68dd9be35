/*
 * For an item whose track info could not be read, closes dialog 3 on audio, clears the pending
 * loader and item, fills the track-info fields from the item's title and description with the rest
 * blank, and opens dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class Audio481899_FileErrorRunnable implements Runnable {
    final Audio481899 audio;
    final AudioItem item;

    Audio481899_FileErrorRunnable(Audio481899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoLoader = null;
        this.audio.gettingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
