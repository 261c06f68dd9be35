/*
 * Fills the owner's info fields for one item from its title and URI alone, then replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class AudioItemRunnable implements Runnable {
    final Audio481908 owner;
    final AudioItem item;

    AudioItemRunnable(Audio481908 owner, AudioItem item) {
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.infoItemTitle = item.title;
        // Track fields get empty strings rather than null, the same as a null result in the
        // track-info listener.
        owner.infoTrackTitle = "";
        owner.infoTrackArtist = "";
        owner.infoTrackAlbum = "";
        owner.infoTrackDetails = "";
        owner.infoItemUrl = item.uri;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
