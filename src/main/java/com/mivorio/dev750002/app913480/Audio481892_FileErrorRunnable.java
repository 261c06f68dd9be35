/*
 * Runs for one audio item whose track info could not be read: it removes dialog 3, clears the
 * owner's pending task and item, fills the owner's track info fields with the item's title and
 * description and blanks for everything else, then shows dialog 2.
 */
package com.mivorio.dev750002.app913480;

final class Audio481892_FileErrorRunnable
    implements Runnable
{

    final Audio481892 owner;
    final AudioItem item;

    Audio481892_FileErrorRunnable(Audio481892 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
