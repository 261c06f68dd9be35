/*
 * Closes dialog 3 on audio and shows a long toast saying track info could not be obtained, leaving
 * the track-info fields untouched.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class Audio481904_NoPendingItemRunnable implements Runnable {
    final Audio481904 audio;

    Audio481904_NoPendingItemRunnable(Audio481904 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
