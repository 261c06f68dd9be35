/*
 * Checks what the Audio481899 screen adds to the shared audio screen behaviour. Its open()
 * registers a local broadcast receiver for three playlist-manager actions before opening, and
 * records each action's name in arrival order. On a first open the playlist manager expands and
 * saves the playlist; on a later open with a new host it loads the saved one. The track-info test
 * covers stream status, file tags, an unreadable asset and a stream whose status page is missing.
 * The last test shows the progress dialog with no pending track.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What Audio481899 adds to the template: its manager, its track-info helpers and its no-track message. */
@RunWith(RobolectricTestRunner.class)
public class Audio481899Test extends ScreenUser<Audio481899>
{
	/**
	 * Each manager action is this prefix followed by a name such as PLAYLIST_LOADED; the receiver
	 * strips the prefix.
	 */
	private static final String BROADCAST = "com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.";

	/**
	 * Names in arrival order, so tests can check both which broadcasts came and their order.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	public Audio481899Test()
	{
		super(Audio481899.class, "Audio 481899");
	}

	/** Opens the screen from the launcher, noting its manager's broadcasts, and waits for its playlist. */
	@Override
	void open() throws Exception
	{
		final IntentFilter filter = new IntentFilter();
		// An intent filter only matches an intent whose every category it lists, so the default
		// category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
			filter.addAction(BROADCAST + name);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter);
		// Registered before opening, because the manager broadcasts while the screen opens.
		super.open();
	}

	@Test
	public void opensExpandedAndSavedByItsManagerThenLoadsTheSavedOne() throws Exception
	{
		open();
		host.waitFor("the save", () -> Audio481899_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		// No saved file existed, so the manager reports nothing loaded and then the expansion.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", broadcasts.toString());
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Episode Three", rowTitle(0));
		assertEquals("Stand-in Live", rowTitle(1));
		assertTrue(screen.getFileStreamPath("Audio481899_playlist.json").exists());

		// The user leaves and opens the screen again: the saved playlist is loaded, not expanded.
		host.close();
		broadcasts.clear();
		host = new ScreenHost();
		open();
		host.waitFor("the save", () -> Audio481899_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
		assertEquals("Episode Three", rowTitle(0));
		assertEquals("Stand-in Live", rowTitle(1));
	}

	@Test
	public void trackInfoGivesStreamStatusTagsOrTitleAndDescriptionAndRemembersABadStatusPage() throws Exception
	{
		open();
		// Multi-line dialog texts are joined with the platform line separator.
		final String nl = System.getProperty("line.separator");
		// A stream's title line is followed by a blank line and the stream's own name; a stream
		// has no year.
		trackInfo(1, "Stand-in Live" + nl + nl + "Stand-in Live Tone", () -> {
			assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online" + nl + "Listeners: "));
			assertNull(info(R.id.year_text));
		});

		// Tags are keyed by row 0's URL; the dialog keeps the item's title and shows the tags
		// beside its description.
		final String episode = "http://localhost:18913/tracks/episode3.mp3";
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tag Genre");
		trackInfo(0, "Episode Three", () -> {
			assertEquals("Tag Artist", info(R.id.artist_text));
			assertEquals("Tag Album", info(R.id.album_text));
			assertEquals("1999", info(R.id.year_text));
			assertNull(info(R.id.shoutcast_text));
			assertEquals("A half-second E.", info(R.id.description_text));
		});

		// A track that can't be read (an asset the app lacks): its title and description alone.
		final AudioItem unreadable = item(0);
		unreadable.type = AudioItem.TrackType.ASSET;
		unreadable.uri = "missing.mp3";
		trackInfo(0, "Episode Three", () -> {
			assertNull(info(R.id.artist_text));
			assertEquals("A half-second E.", info(R.id.description_text));
		});

		// A stream whose status page is missing (404) is remembered and not asked for again.
		final AudioItem stream = item(1);
		// This URL's status page answers 404; the screen keeps the URL in lastBadHtml.
		stream.uri = "http://localhost:18913/feeds/live";
		trackInfo(1, "Stand-in Live", () -> assertNull(info(R.id.shoutcast_text)));
		assertEquals(stream.uri, screen.lastBadHtml);
		// Asking again for the same stream starts no loader, yet the dialog still shows the title.
		contextItem(1, R.string.audio_context_menu_track_info);
		host.settle();
		assertNull(screen.trackInfoLoader);
		host.settle();
		assertEquals("Stand-in Live", info(R.id.title_text));
	}

	@Test
	public void progressDialogWithoutAPendingTrackSaysSo() throws Exception
	{
		open();
		// Dialog 3 shown with nothing to look up (as after the lookup's track was dropped).
		screen.showDialog(3);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
	}
}
