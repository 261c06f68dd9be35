package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StandInServer;

/**
 * What the device does for the screens under test: the stand-in server on its port setting, the
 * media the host's MediaPlayer knows (every asset and every file the stand-in serves), services
 * that are started or bound running for real (one instance each, as on a device), and the
 * launcher a user opens a screen from. A test closes it when done.
 */
final class ScreenHost
{
	private StandInServer server;
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private int startId;

	ScreenHost() throws Exception
	{
		server = StandInServer.start(Integer.getInteger("standin.port", 18913), new File("stubs/files"));
		forgetBroadcasts();
		// Android points java.io.tmpdir at the app's cache folder; the offline cache lives there.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		addAssets("");
		addServed(new File("stubs/files"), "http://localhost:" + server.getPort() + "/");
		// A live stream has no length and never completes: no completion event, only one beyond any test.
		final ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
		live.events.clear();
		live.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:" + server.getPort() + "/live"), live);

		audioService = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/**
	 * A new device per test: the support library's LocalBroadcastManager would still deliver to
	 * receivers of the tests before.
	 */
	private static void forgetBroadcasts() throws Exception
	{
		final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	private void addAssets(String folder) throws IOException
	{
		for(String name : app.getAssets().list(folder))
		{
			final String path = folder.isEmpty() ? name : folder + "/" + name;
			if(app.getAssets().list(path).length > 0)
			{
				addAssets(path);
				continue;
			}
			try(AssetFileDescriptor afd = app.getAssets().openFd(path))
			{
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
			}
			catch(IOException e)
			{
				// Not an uncompressed audio file.
			}
		}
	}

	private static void addServed(File folder, String url)
	{
		for(File file : folder.listFiles())
		{
			if(file.isDirectory())
				addServed(file, url + file.getName() + "/");
			else
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + file.getName()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		}
	}

	/** The running instance of a service, created the first time it is needed. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		Service service = services.get(type.getName());
		if(service == null)
		{
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/** Opens the launcher and taps the screen with this title, as a user starts it. */
	Activity open(String title)
	{
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for(int i = 0; i < list.getCount(); i++)
		{
			if(title.equals(list.getItemAtPosition(i)))
			{
				list.performItemClick(null, i, i);
				return start(shadowOf(home).getNextStartedActivity());
			}
		}
		fail("the launcher lists no screen titled " + title);
		return null;
	}

	/** Starts the activity an intent names, as the device does. */
	Activity start(Intent intent)
	{
		try
		{
			final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			final ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
			screens.add(screen);
			settle();
			return screen.get();
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The device turns: the screen is made again from its saved state (nothing after that has run yet). */
	Activity recreate(Activity screen)
	{
		for(ActivityController<? extends Activity> controller : screens)
		{
			if(controller.get() == screen)
			{
				return controller.recreate().get();
			}
		}
		throw new AssertionError("not started here");
	}

	/** Runs what is due on the main thread and hands each started service its intent, until none is left. */
	void settle()
	{
		for(int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			final Intent started = shadowOf(app).getNextStartedService();
			if(started == null)
				return;
			try
			{
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(started, 0, ++startId);
			}
			catch(ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The user leaves: the screens started are stopped and destroyed, so their receivers and bindings
	 * go, and the stand-in server stops, freeing its port for the next test.
	 */
	void close() throws Exception
	{
		for(ActivityController<? extends Activity> screen : screens)
			screen.pause().stop().destroy();
		screens.clear();
		settle();
		if(server != null)
			server.stop();
		server = null;
		forgetBroadcasts();
	}

	/** Lets time pass on the main thread. */
	void advance(long millis)
	{
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** Waits, within 10 s, for background work (downloads, managers) to bring the condition about. */
	void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		final long end = System.currentTimeMillis() + 10000;
		while(true)
		{
			settle();
			if(condition.call())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
