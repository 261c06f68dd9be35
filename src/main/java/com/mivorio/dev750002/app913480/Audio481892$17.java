package com.mivorio.dev750002.app913480;

final class Audio481892$17
    implements TrackInfoListener
{

    final Audio481892 owner;
    final AudioItem item;

    Audio481892$17(Audio481892 audio481892, AudioItem audioitem)
    {
        owner = audio481892;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        owner.removeDialog(3);
        Audio481892.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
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
        // Shoutcast text is always cleared here because the details come from the track's own
        // metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio481892.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio481892.access$5500(owner);
        owner.showDialog(2);
    }
}
