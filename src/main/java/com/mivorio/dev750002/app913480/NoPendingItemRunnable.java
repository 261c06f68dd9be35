/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class NoPendingItemRunnable implements Runnable {
    final Audio481975 audio;

    NoPendingItemRunnable(Audio481975 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
