package com.mivorio.dev750002.app913480;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * The base of the audio screens. onCreate sets the screen's content view; with the toolbar
 * enabled, the layout's R.id.toolbar (themed by R.attr.toolbar_theme) takes the place of the
 * window's action bar. Up goes to the first parent of getParentClassNamesArray() that this app
 * registers, when the screen finds its parent reachable.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** How long after creation onDelayedAdLoad() is called. */
	private static final long AD_LOAD_DELAY_MS = 1000;

	/** Tells a screen whether its parent can be navigated to. */
	public static class ParentChecker
	{
		/**
		 * True when one of the activity's parent class names is an activity of this app. The key
		 * names the design variant of the parent; this app has one variant of each.
		 */
		public boolean isReachable(MivorioActivity activity, String key)
		{
			return activity.findParent() != null;
		}
	}

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's content view; onCreate calls it. */
	protected abstract void setContentView();

	/** Whether the screen colours the window itself (the screens here don't). */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	/** The class names of the activities that are this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	/** True: the layout's R.id.toolbar is the action bar; false: the window's own action bar. */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the toolbar's colours are known, after onCreate. -1 means no colour: no
	 * toolbar background, and a text colour the screen takes from its toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	/** Called a moment after the screen is created, when an ad can be loaded. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final Drawable background = toolbar != null ? toolbar.getBackground() : null;
		onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy()
	{
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu). The flag would switch on menu items of the base;
	 * it has none, so the flag changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			startActivity(new Intent().setComponent(findParent()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private ComponentName findParent()
	{
		for (String className : getParentClassNamesArray())
		{
			final ComponentName parent = new ComponentName(this, className);
			try
			{
				getPackageManager().getActivityInfo(parent, 0);
				return parent;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not an activity of this app: the next name is tried.
			}
		}
		return null;
	}
}
