package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes, used to colour the player controls like the toolbar. */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id a theme attribute points to, or 0 when the theme does not set it. */
	public static int getAttrResourceId(Context context, int attr)
	{
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemeContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or fallbackColor when the theme sets none. */
	public static int getSecondaryTextColor(Context themed, int fallbackColor)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
	}

	/** The colour of a theme attribute, 0 when the theme does not set it. */
	public static int getAttrColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallbackColor)
	{
		final TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, fallbackColor);
		}
		finally
		{
			values.recycle();
		}
	}
}
