/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio481939 activity;

	TrackInfoErrorTask(Audio481939 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
