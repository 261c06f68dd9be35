package com.mivorio.dev750002.app913480;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(). A start() while
 * running changes nothing.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;
	private boolean running;

	public BlinkTimer(final Runnable tick)
	{
		loop = new Runnable()
		{
			@Override
			public void run()
			{
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(loop);
	}
}
