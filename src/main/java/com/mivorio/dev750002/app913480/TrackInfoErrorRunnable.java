/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, leaving the
 * activity's track info fields untouched.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio481923 activity;

	TrackInfoErrorRunnable(Audio481923 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG
    ).show();
	}
}
