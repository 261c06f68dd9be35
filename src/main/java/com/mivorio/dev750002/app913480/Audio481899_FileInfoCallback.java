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
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), so the dialog sees the fields already filled.
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackItem = null;
        this.audio.showDialog(2);
    }
}
