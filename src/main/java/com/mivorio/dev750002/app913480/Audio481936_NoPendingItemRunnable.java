/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast over the owner.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class Audio481936_NoPendingItemRunnable implements Runnable
{
    final Audio481936 owner;

    Audio481936_NoPendingItemRunnable(Audio481936 owner) {
    	this.owner = owner;
    }
    
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
