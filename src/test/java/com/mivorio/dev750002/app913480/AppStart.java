package com.mivorio.dev750002.app913480;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"), not a test: starts the activity of the manifest's MAIN/LAUNCHER
 * intent on the device ScreenHost stands for (the stand-in server running, services run for real), optionally taps the launcher entry titled -Dstart.open,
 * prints the visible texts and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ScreenHost host = new ScreenHost();
		try
		{
			Application app = RuntimeEnvironment.getApplication();
			Activity activity = launch(host, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			String open = System.getProperty("start.open");
			if (open != null && !open.isEmpty())
			{
				TextView entry = null;
				for (TextView text : texts(activity.getWindow().getDecorView(), new ArrayList<TextView>()))
					if (entry == null && text.getText().toString().equals(open))
						entry = text;
				if (entry == null)
					throw new AssertionError("No entry \"" + open + "\" on screen");
				tap(entry);
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next == null)
					throw new AssertionError("Tapping \"" + open + "\" started nothing");
				activity = launch(host, next);
			}
			View decor = activity.getWindow().getDecorView();
			List<TextView> shown = texts(decor, new ArrayList<TextView>());
			Collections.sort(shown, Comparator.comparingLong(AppStart::readingOrder));
			for (TextView text : shown)
				System.out.println(text.getText());
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screenshot.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png);
		}
		finally
		{
			host.close();
		}
	}

	/** Starts the activity on the device and gives it two seconds, its services and their background work too. */
	private static Activity launch(ScreenHost host, Intent intent) throws InterruptedException
	{
		Activity activity = host.start(intent);
		for (int i = 0; i < 20; i++)
		{
			host.advance(100);
			Thread.sleep(100);
		}
		return activity;
	}

	/** Top to bottom, then left to right, as on screen. */
	private static long readingOrder(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return (long) at[1] << 32 | at[0];
	}

	/** A finger down and up at the view's centre, dispatched to its window as the device does. */
	private static void tap(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The shown TextViews with text under view. */
	private static List<TextView> texts(View view, List<TextView> found)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			found.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), found);
		return found;
	}
}
