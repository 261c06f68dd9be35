/*
 * Adapts the stream info lookup's callbacks to the activity. A result goes to showTrackInfo
 * together with the item it was asked for. An error never shows anything and at most records the
 * URL.
 */
package com.mivorio.dev750002.app913480;

final class HttpInfoCallback implements ShoutcastInfoTask.ResultCallback {
    final Audio481975 audio;
    final AudioItem item;

    HttpInfoCallback(Audio481975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only errors -3 and -1 keep the stream's URL, as lastBadHtml.
        if (reason == ShoutcastInfoTask.NOT_A_STATUS_LINE || reason == ShoutcastInfoTask.HTTP_ERROR) {
            this.audio.lastBadHtml = url;
        }
    }
}
