/*
 * Registers each screen class named in home_screen_classes with the shadow package manager, starts
 * HomeActivity and checks its list: eight entries, the fourth titled with Audio481908's activity
 * title, and a click on it starting that activity.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Test
	public void listsTheScreensByTitleAndOpensTheChosenOne()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registered as the manifest registers each screen that is built.
		for (String name : app.getResources().getStringArray(R.array.home_screen_classes))
		{
			ActivityInfo info = new ActivityInfo();
			info.name = name;
			info.packageName = app.getPackageName();
			// Each name is added as an activity of this package, so the package manager can
			// resolve it.
			shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals(8, list.getCount());
		assertEquals(app.getString(R.string.Audio481908_activity_title), list.getItemAtPosition(3));

		// Clicks position 3 with no item view and an id of 3.
		list.performItemClick(null, 3, 3);

		assertEquals("com.mivorio.dev750002.app913480.Audio481908", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
