package com.mivorio.dev750002.app913480;

final class Audio481904_HttpInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final Audio481904 audio;
    final AudioItem item;

    Audio481904_HttpInfoCallback(Audio481904 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastResult) {
        this.audio.showTrackInfo(this.item, shoutcastResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the stream's URL, so that its status is not fetched
        // again; every other code is ignored and leaves lastBadHtml unchanged.
        switch (errorCode) {
            case ShoutcastInfoTask.NOT_A_STATUS_LINE:
            case ShoutcastInfoTask.HTTP_ERROR:
                this.audio.lastBadHtml = url;
                return;
        }
    }
}
