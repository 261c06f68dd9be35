// Stand-in: there is no ad network here, so no ad is loaded and R.id.contentAdLayout stays empty.
package com.mivorio.dev750002.app913480;

import android.app.Activity;
import android.widget.LinearLayout;

/** The screens' content ad: loaded into R.id.contentAdLayout, refreshed on restart. */
public final class AdHelper
{
	private AdHelper()
	{
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
