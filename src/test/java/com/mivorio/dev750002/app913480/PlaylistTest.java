/*
 * Exercises Playlist under Robolectric: building it from resource arrays or plain string arrays,
 * saving it to JSON and loading it back with PlaylistLoader, and parcelling one AudioItem. It also
 * checks track stepping under each repeat mode, shuffling, the identity checks, and the failure
 * paths that return null or a failed flag instead of throwing. Saved files go to the app's private
 * storage under fixed names.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist of remote files whose titles are their URIs. The description array is
	 * empty, shorter than the other three, and the build still succeeds.
	 */
	private static Playlist playlist(String id, String... uris)
	{
		final String[] types = new String[uris.length];
		Arrays.fill(types, "remote_file");
		return new Playlist.PlaylistBuilder(id, null).addTracks(uris, uris, new String[0], types).build();
	}

	@Test
	public void buildsFromScreenArraysAndRoundTripsThroughJson() throws Exception
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.path = "Audio481939/playlist_913480_750002_481939";
		// The Audio481939 arrays hold four tracks: an asset at 0, a cacheable web file at 2 and a
		// non-cacheable live stream at 3.
		final Playlist built = builder.addTracks(context, R.array.Audio481939_track_files, R.array.Audio481939_track_titles, R.array.Audio481939_track_descriptions, R.array.Audio481939_track_types).build();
		assertEquals(4, built.size());
		assertTrue(built.getItem(0).isAsset());
		assertTrue(built.getItem(2).isCacheable() && built.getItem(2).hasWebUri());
		assertTrue(built.getItem(3).type.isLiveStream() && !built.getItem(3).isCacheable());
		assertEquals(0, built.getCurrentIndex());

		// These values are changed from their defaults so the checks after loading show that they
		// survive the JSON round trip.
		built.setCurrentIndex(2);
		built.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		built.state = AudioService.PlaybackState.Paused;
		built.author = "Author";
		built.getItem(1).year = "2026";
		new Playlist.PlaylistLoader(built).save(context, "round_trip.json");
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "round_trip.json");
		final Playlist loaded = loader.createPlaylist(context);
		// The save stamps the file with the current time, so the loaded timestamp falls within the
		// last minute.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		assertTrue(loaded.isEqualTo(built));
		assertEquals(built.folder, loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, loaded.state);
		assertEquals("Author", loaded.author);
		assertEquals("2026", loaded.getItem(1).year);
		assertEquals("Bell", loaded.getItem(1).title);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(3).type);

		final Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(loaded.getItem(1), 0);
		// The parcel must be rewound to position 0 before reading, or readParcelable starts past
		// the written data.
		parcel.setDataPosition(0);
		final AudioItem unparcelled = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(unparcelled.isSameAs(loaded.getItem(1)));
		assertEquals("2026", unparcelled.year);
		assertEquals(AudioItem.TrackType.ASSET, unparcelled.type);
	}

	@Test
	public void isExpandableWhenAnEntryIsAFeed()
	{
		// Only the Audio481892 arrays contain a feed entry, so only they count as expandable.
		assertFalse(Playlist.isExpandable(context, R.array.Audio481939_track_types, R.array.Audio481939_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio481892_track_types, R.array.Audio481892_track_files));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		final Playlist p = playlist("id", "a", "b", "c");
		p.setCurrentIndex(2);
		// With the default repeat mode, completing the last track (index 2 of 3) returns false and
		// the index stays at 2.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(0);
		// ONE_TRACK repeats index 0 on completion and refuses previous at 0, but a MANUAL advance
		// still moves to 1.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertFalse(p.previous());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackFirstAndTheChecksFollowIt()
	{
		final Playlist p = playlist("id", "a", "b", "c", "d", "e", "f");
		final Playlist copy = playlist("id", "a", "b", "c", "d", "e", "f");
		assertTrue(p.isSamePlaylist(copy) && p.hasSameOrder(copy) && p.isEqualTo(copy));
		// Identical tracks under another id are not the same playlist.
		assertFalse(p.isSamePlaylist(playlist("other", "a", "b", "c", "d", "e", "f")));

		p.setCurrentIndex(3);
		final AudioItem current = p.getCurrentItem();
		// Moving the current index alone makes the two playlists unequal.
		assertFalse(p.isEqualTo(copy));
		p.shuffle();
		// Shuffle moves the current item ("d", formerly at 3) to the front and resets the index to
		// 0.
		assertSame(current, p.getItem(0));
		assertEquals(0, p.getCurrentIndex());
		assertEquals(6, p.size());
		assertEquals(0, p.indexOf(current));
		// indexOf does not find the copy's "d" item even though it has the same URI; indexOfUri
		// does find "d".
		assertEquals(-1, p.indexOf(copy.getItem(3)));
		assertEquals(0, p.indexOfUri("d"));
		for(int i = 0; i < 6; i++)
			assertTrue(p.indexOfUri(copy.getTrackUri(i)) >= 0);
		assertTrue(AudioItem.areSame(null, null));
		// Two nulls count as the same, but two separately made empty items do not.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
	}

	@Test
	public void loadingAndExpandingFailWithoutThrowingWhereTheManagersExpectIt() throws Exception
	{
		final Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try
		{
			missing.load(context, "missing.json");
			fail("A missing playlist loads");
		}
		catch(FileNotFoundException expected)
		{
		}

		final FileOutputStream out = context.openFileOutput("corrupt.json", 0);
		out.write("{\"timestamp\": 1, \"tracks\": [".getBytes("UTF-8"));
		out.close();
		final Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
		// The truncated JSON does not throw; the loader marks itself failed and createPlaylist
		// returns null.
		corrupt.load(context, "corrupt.json");
		assertTrue(corrupt.isFailed());
		assertNull(corrupt.createPlaylist(context));

		// Binding and closing a socket yields a port that nothing listens on, so fetching the feed
		// fails.
		final ServerSocket closed = new ServerSocket(0);
		closed.close();
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {"http://localhost:" + closed.getLocalPort() + "/feed.xml"}, new String[] {"Feed"}, new String[] {""}, new String[] {"feed"});
		// A failed feed fetch makes build return null, and the builder reports itself done, not
		// cancelled.
		assertNull(builder.build());
		assertFalse(builder.isCancelled());
		assertTrue(builder.isDone());
	}
}
