package com.mivorio.dev750002.app913480;

final class Audio481899_HttpInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final Audio481899 audio;
    final AudioItem item;

    Audio481899_HttpInfoCallback(Audio481899 audio, AudioItem audioItem) {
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
        // ignored and leaves streamErrorMessage unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.streamErrorMessage = errorMessage;
                return;
        }
    }
}
