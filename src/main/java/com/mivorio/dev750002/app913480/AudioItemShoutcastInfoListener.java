/*
 * Passes a Shoutcast info lookup for one item back to its owner. Results go to the owner's
 * onShoutcastInfo together with that item, and some failures store the failing URL in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev750002.app913480;

final class AudioItemShoutcastInfoListener implements ShoutcastInfoTask.ResultCallback {
    final Audio481908 owner;
    final AudioItem item;

    AudioItemShoutcastInfoListener(Audio481908 owner, AudioItem item) {
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.onShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorId) {
        // Only these two error ids record the stream's URL; any other error is dropped.
        if (errorId == ShoutcastInfoTask.NOT_A_STATUS_LINE || errorId == ShoutcastInfoTask.HTTP_ERROR) {
            owner.lastBadHtml = url;
        }
    }
}
