package com.mivorio.dev750002.app913480;

/**
 * Shoutcast info callback for one item; results go to the activity, and only some errors are kept.
 */
final class Audio481975$16 implements ShoutcastInfoTask.ResultCallback {
    final Audio481975 audio;
    final AudioItem item;

    Audio481975$16(Audio481975 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(Result result) {
        Audio481975.access$3300(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only errors -3 and -1 keep the returned HTML, as lastBadHtml.
        if (reason == -3 || reason == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
