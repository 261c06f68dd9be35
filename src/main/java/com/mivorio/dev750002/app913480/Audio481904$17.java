package com.mivorio.dev750002.app913480;

final class Audio481904$17 implements MetadataCallback {
    final Audio481904 audio;
    final AudioItem item;

    Audio481904$17(Audio481904 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio481904.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio481904.access$5100(this.audio);
        // infoLoaded is set before showDialog(2), so the dialog sees the fields already filled.
        this.audio.infoLoaded = true;
        Audio481904.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
