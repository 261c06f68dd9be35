package com.mivorio.dev750002.app913480;

/**
 * Fills in track info from metadata and shows dialog 2, using empty fields when no metadata came
 * back.
 */
final class Audio481975$17 implements MetadataCallback {
    final Audio481975 audio;
    final AudioItem item;

    Audio481975$17(Audio481975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.showErrorDialog();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, showing only the title and description.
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
        this.audio.formatTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.setButtonsEnabledState();
        this.audio.showDialog(2);
    }
}
