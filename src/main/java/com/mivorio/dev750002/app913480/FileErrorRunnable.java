/*
 * Fills the activity's track info from the item alone: title and description, with artist, album,
 * year and stream fields blank. It first drops dialog 3, the pending task and the pending item,
 * then resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class FileErrorRunnable implements Runnable {
    final Audio481975 audio;
    final AudioItem item;

    FileErrorRunnable(Audio481975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingItem = null;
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
