package com.mivorio.dev750002.app913480;

import java.util.Locale;

/** Formats a playback time in milliseconds (the unit of AudioService's positions) as m:ss or h:mm:ss. */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int time)
	{
		final int seconds = Math.max(time, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
