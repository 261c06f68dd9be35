/*
 * Runs one shared test set against each of the eight playlist manager IntentServices. Each row
 * gives the screen id used for the action prefix and file name, the manager class, the static
 * setter that hands it the current playlist, and the screen whose track arrays an expansion reads.
 * setUp registers a receiver for the five broadcasts under that prefix and creates the service;
 * send calls its onStartCommand with rising start ids, and await idles the main looper until a
 * broadcast arrives. The tests cover loading saved, missing, stale and unreadable files, expanding
 * from resource arrays through a server on a fixed port and saving, and cancelling during and
 * before expansion, checking the status kept in shared preferences.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import stubs.StandInServer;

/** The protocol the eight playlist managers share, driven by their real intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String EXTRA = "com.mivorio.dev750002.app913480.PlaylistManager.extra.";
	/**
	 * startServer and bindSilentServer bind this fixed port rather than letting the system pick
	 * one.
	 */
	private static final int PORT = 18913;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		// Audio481939's own list is static (assets), so its manager expands Audio481975's arrays.
		return Arrays.asList(new Object[][] {
			{"481892", Audio481892_PlaylistManager.class, (Consumer<Playlist>) Audio481892_PlaylistManager::setCurrentPlaylist, "481892"},
			{"481899", Audio481899_PlaylistManager.class, (Consumer<Playlist>) Audio481899_PlaylistManager::setLoadedPlaylist, "481899"},
			{"481904", Audio481904_PlaylistManager.class, (Consumer<Playlist>) Audio481904_PlaylistManager::setCurrentPlaylist, "481904"},
			{"481908", Audio481908_PlaylistManager.class, (Consumer<Playlist>) Audio481908_PlaylistManager::setCurrentPlaylist, "481908"},
			{"481923", Audio481923_PlaylistManager.class, (Consumer<Playlist>) Audio481923_PlaylistManager::setCurrentPlaylist, "481923"},
			{"481936", Audio481936_PlaylistManager.class, (Consumer<Playlist>) Audio481936_PlaylistManager::setPlaylist, "481936"},
			{"481939", Audio481939_PlaylistManager.class, (Consumer<Playlist>) Audio481939_PlaylistManager::setCurrentPlaylist, "481975"},
			{"481975", Audio481975_PlaylistManager.class, (Consumer<Playlist>) Audio481975_PlaylistManager::setLoadedPlaylist, "481975"},
		});
	}

	private final Class<? extends IntentService> managerClass;
	private final Consumer<Playlist> setPlaylist;
	/**
	 * Resource-name prefix of the track arrays, for example "Audio481975_track_" for screen
	 * 481939; id appends files, titles, descriptions or types.
	 */
	private final String arrays;
	/**
	 * Action and broadcast namespace, for example
	 * "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.".
	 */
	private final String prefix;
	private final String filename;

	/**
	 * Every broadcast received, in order; await returns the first that matches, not the latest.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	private Application context;
	private ServiceController<? extends IntentService> controller;
	private int startId;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, Consumer<Playlist> setPlaylist, String arrays)
	{
		this.managerClass = managerClass;
		this.setPlaylist = setPlaylist;
		this.arrays = "Audio" + arrays + "_track_";
		prefix = "com.mivorio.dev750002.app913480.Audio" + screen + ".PlaylistManager.";
		filename = "Audio" + screen + "_playlist.json";
	}

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// One manager instance per test, destroyed in tearDown before the receiver is
		// unregistered.
		controller = Robolectric.buildService(managerClass).create();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Test
	public void loadsSavedPlaylist() throws IOException
	{
		save("saved-id");
		// A maximum age of 86400000 ms, one day, keeps a file saved moments ago fresh.
		send(load(86400000L));
		assertEquals("saved-id", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH.name(), storedStatus());
	}

	@Test
	public void reportsMissingStaleAndUnreadablePlaylists() throws Exception
	{
		// With no file saved yet the status is NOT_FOUND.
		send(load(86400000L));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		received.clear();
		save("old-id");
		// The 30 ms sleep makes the file older than the 5 ms maximum age, so it reads as STALE.
		Thread.sleep(30);
		send(load(5L));
		assertEquals(PlaylistStatus.STALE.name(), await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		received.clear();
		// Overwrites the file with a single byte, which makes the load report ERROR_LOADING.
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		out.write('x');
		out.close();
		send(load(0L));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsFromTrackArraysAndSaves() throws IOException
	{
		// The server on the fixed port answers the feed and track requests that the arrays' URIs
		// point at; it is stopped only after PLAYLIST_SAVED, so the whole expansion runs against
		// it.
		final StandInServer server = startServer();
		final AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The service holds a playlist with the same id as the seed, and afterwards must hold the
		// expanded order.
		service.setPlaylist(new Playlist.PlaylistBuilder("seed-id", null).build());
		try
		{
			seed();
			send(expand());
			await("PLAYLIST_SAVED");
		}
		finally
		{
			server.stop();
		}
		assertEquals("seed-id", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED.name(), storedStatus());

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, filename);
		final Playlist saved = loader.createPlaylist(context);
		final String[] files = context.getResources().getStringArray(id("files"));
		// The first URI comes from the served feed, while the last is the final entry of the files
		// array, and the author comes from the feed.
		assertTrue(saved.getItem(0).uri, saved.getItem(0).uri.startsWith("http://localhost:18913/tracks/episode"));
		assertEquals(files[files.length - 1], saved.getTrackUri(saved.size() - 1));
		assertEquals("Stand-in Podcaster", saved.author);
		assertTrue(saved.hasSameOrder(service.getPlaylist()));
	}

	@Test
	public void cancelStopsExpanding() throws IOException
	{
		// A server that accepts the feed request and never answers keeps the expansion running.
		final ServerSocket silent = bindSilentServer();
		try
		{
			seed();
			send(expand());
			// accept blocks until the manager connects, or at most 10 s; reading the request line
			// confirms the expansion is waiting on a feed request before the cancel goes in.
			final Socket request = silent.accept();
			final String requestLine = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")).readLine();
			assertTrue(requestLine, requestLine.startsWith("GET /feeds/"));
			// The cancel arrives while the worker is blocked on a request that never gets an
			// answer.
			send(new Intent(prefix + "action.CANCEL", null, context, managerClass));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), await("ERROR").getStringExtra(EXTRA + "STATUS"));
			request.close();
		}
		finally
		{
			silent.close();
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), storedStatus());
		// A cancelled expansion never broadcasts PLAYLIST_EXPANDED.
		assertEquals(0, count("PLAYLIST_EXPANDED"));
	}

	@Test
	public void cancelBeforeExpandingReportsOneCancel()
	{
		seed();
		// The cancel comes before the expand; the expand and save intents then run in order on the
		// worker, so waiting for PLAYLIST_SAVED ensures the expansion has been handled.
		send(new Intent(prefix + "action.CANCEL", null, context, managerClass));
		send(expand());
		send(new Intent(prefix + "action.SAVE", null, context, managerClass).putExtra(EXTRA + "FILENAME", filename));
		await("PLAYLIST_SAVED");
		// Only one ERROR comes, carrying CANCELLED_EXPANDING.
		assertEquals(1, count("ERROR"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private void save(String playlistId) throws IOException
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlistId, "Saved");
		// One remote track, written with the manager's file name so LOAD finds it.
		builder.addTracks(new String[] {"http://localhost:18913/tracks/remote1.mp3"}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote_file"});
		new Playlist.PlaylistLoader(builder.build()).save(context, filename);
	}

	private void seed()
	{
		// An empty playlist with id "seed-id", handed to the manager through its static setter.
		setPlaylist.accept(new Playlist.PlaylistBuilder("seed-id", null).build());
	}

	private Intent load(long maxAgeMillis)
	{
		final Intent intent = new Intent(prefix + "action.LOAD", null, context, managerClass);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private Intent expand()
	{
		final Intent intent = new Intent(prefix + "action.EXPAND", null, context, managerClass);
		intent.putExtra(EXTRA + "FILES_RES_ID", id("files"));
		intent.putExtra(EXTRA + "TITLES_RES_ID", id("titles"));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", id("descriptions"));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", id("types"));
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private int id(String kind)
	{
		return context.getResources().getIdentifier(arrays + kind, "array", context.getPackageName());
	}

	private void send(Intent intent)
	{
		controller.get().onStartCommand(intent, 0, ++startId);
	}

	private String storedStatus()
	{
		// The preferences file is named after the prefix without its trailing dot.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private int count(String name)
	{
		int n = 0;
		for(Intent intent : received)
		{
			if((prefix + "broadcast." + name).equals(intent.getAction()))
				n++;
		}
		return n;
	}

	/** Waits up to ten seconds for a broadcast, letting the main looper deliver them. */
	private Intent await(String name)
	{
		// Checks all broadcasts every 10 ms for up to 10 s; on timeout the failure lists each
		// action with its status extra and the stored status.
		final long end = System.currentTimeMillis() + 10000;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for(Intent intent : received)
			{
				if((prefix + "broadcast." + name).equals(intent.getAction()))
					return intent;
			}
			if(System.currentTimeMillis() > end)
			{
				final List<String> actions = new ArrayList<String>();
				for(Intent intent : received)
					actions.add(intent.getAction() + " " + intent.getStringExtra(EXTRA + "STATUS"));
				fail("No " + name + " broadcast; received " + actions + ", status " + storedStatus());
			}
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Lets onPort retry any bind that may throw an IOException.
	 */
	private interface Bind<T>
	{
		T bind() throws IOException;
	}

	/** Binds the port the track arrays point at, waiting up to 15 s while another test holds it. */
	private static <T> T onPort(Bind<T> bind)
	{
		// Retries every 200 ms for up to 15 s; only a bind that still fails after the deadline
		// becomes an AssertionError.
		final long end = System.currentTimeMillis() + 15000;
		while(true)
		{
			try
			{
				return bind.bind();
			}
			catch(IOException e)
			{
				if(System.currentTimeMillis() > end)
					throw new AssertionError("The track arrays point at port " + PORT + ", which is busy: " + e, e);
			}
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	private static StandInServer startServer()
	{
		return onPort(() -> StandInServer.start(PORT, new File("stubs/files")));
	}

	private static ServerSocket bindSilentServer()
	{
		return onPort(() -> {
			// Binds the fixed port on localhost with a backlog of 50 and never answers requests.
			final ServerSocket socket = new ServerSocket(PORT, 50, InetAddress.getByName("localhost"));
			// The 10 s timeout makes accept throw instead of blocking forever if the manager never
			// connects.
			socket.setSoTimeout(10000);
			return socket;
		});
	}
}
