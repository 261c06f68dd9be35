package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(Context context)
	{
		final String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
