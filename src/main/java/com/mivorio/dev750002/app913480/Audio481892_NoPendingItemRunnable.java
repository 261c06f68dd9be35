/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev750002.app913480;

import android.widget.Toast;

final class Audio481892_NoPendingItemRunnable
    implements Runnable
{

    final Audio481892 owner;

    Audio481892_NoPendingItemRunnable(Audio481892 audio)
    {
        owner = audio;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
