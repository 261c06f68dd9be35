package com.mivorio.dev750002.app913480;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents made with flags 0: each call gives a new code, so Android
 * does not hand back an older PendingIntent with its old extras. The codes start from the time
 * in seconds, so a new process does not repeat the codes of one that ran before.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

	private IdGenerator()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
