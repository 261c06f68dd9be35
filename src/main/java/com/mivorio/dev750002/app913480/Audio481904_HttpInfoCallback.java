package com.mivorio.dev750002.app913480;

final class Audio481904_HttpInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final Audio481904 audio;
    final AudioItem item;

    Audio481904_HttpInfoCallback(Audio481904 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastResult) {
        this.audio.showTrackInfo(this.item, shoutcastResult);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message for later display; every other code is
        // ignored and leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = errorMessage;
                return;
        }
    }
}
