/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio481908 owner;

    TrackInfoFailureRunnable(Audio481908 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
