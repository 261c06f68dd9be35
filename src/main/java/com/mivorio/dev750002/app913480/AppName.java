package com.mivorio.dev750002.app913480;

import android.content.Context;

/** The app's name, which the share text falls back to ("listening to <app name>"). */
public final class AppName
{
	private AppName()
	{
	}

	/** The string resource of the app's name. */
	public static int getNameRes(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int resId)
	{
		return context.getString(resId);
	}
}
