/*
 * Checks TimeFormat's clock strings and BlinkTimer's ticking, with the blink timer driven on
 * Robolectric's main looper.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTimeTest
{
	@Test
	public void formatsMinutesAndHours()
	{
		// 65000 ms is 1 min 5 s, giving "1:05". 3725000 ms is 1 h 2 min 5 s, giving "1:02:05".
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("1:02:05", TimeFormat.format(3725000));
	}

	@Test
	public void blinkTimerStartedTwiceTicksOnceAndStops()
	{
		final int[] ticks = { 0 };
		BlinkTimer timer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				ticks[0]++;
			}
		});
		// A second start within the first 500 ms still yields a single tick.
		timer.start();
		timer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, ticks[0]);

		timer.stop();
		// After stop, two more seconds pass without a further tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, ticks[0]);
	}
}
