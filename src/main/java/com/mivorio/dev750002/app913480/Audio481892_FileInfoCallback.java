/*
 * Receives track info for one audio item and writes it into the owner's fields before showing
 * dialog 2. Title and description always come from the item. A null result blanks artist, album
 * and year.
 */
package com.mivorio.dev750002.app913480;

final class Audio481892_FileInfoCallback
    implements TrackInfoListener
{

    final Audio481892 owner;
    final AudioItem item;

    Audio481892_FileInfoCallback(Audio481892 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending task cleared before any fields change; pendingItem
        // is cleared only just before dialog 2 is shown.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
