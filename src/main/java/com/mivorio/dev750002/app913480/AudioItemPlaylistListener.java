package com.mivorio.dev750002.app913480;

final class AudioItemPlaylistListener implements ShoutcastInfoTask.ResultCallback {
    final Audio481908 owner;
    final AudioItem item;

    AudioItemPlaylistListener(Audio481908 owner, AudioItem item) {
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.onShoutcastInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorId) {
        // Only these two error ids are recorded; any other error is dropped.
        if (errorId == -3 || errorId == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
