/*
 * Robolectric tests drive the Audio481923 screen through the inherited ScreenUser helpers and
 * check two things: the playlist manager's saved file, and the track-info dialog. The playlist
 * tests let the manager expand and save the list, then either edit the saved JSON through
 * Playlist.PlaylistLoader and reopen, or delete it and close the screen, and watch what the screen
 * shows or writes. The track-info tests feed tags or read errors into ShadowMediaMetadataRetriever
 * before asking for a row's info. They then check the dialog's text and hidden views and the
 * screen's lookup fields.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio481923 adds to its template (Audio481975, tested there): its own manager's load and
 * expand, and its own track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481923Test extends ScreenUser<Audio481923>
{
	/**
	 * Name of the saved playlist file, which these tests read, rewrite, delete and check for
	 * directly.
	 */
	private static final String FILE = "Audio481923_playlist.json";

	public Audio481923Test()
	{
		super(Audio481923.class, "Audio 481923");
	}

	/** Closes any track info with OK, asks for a row's track info and waits for it. */
	private void trackInfo(int position) throws Exception
	{
		// The previous dialog is closed only when one is open, so the first call in a test goes
		// straight to the context menu.
		if(screen.showingTrackInfo)
		{
			button(DialogInterface.BUTTON_POSITIVE);
			// Checks that pressing OK clears the screen's flag, so the wait below only passes once
			// the new dialog is up.
			assertFalse(screen.showingTrackInfo);
		}
		contextItem(position, R.string.audio_context_menu_track_info);
		// The test waits on the screen's own flag rather than on the latest dialog, because the
		// lookup need not be done when contextItem returns.
		host.waitFor("track info", () -> screen.showingTrackInfo);
		// The device prepares a managed dialog each time it is shown; Robolectric only the first time.
		screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
	}

	@Test
	public void expandsAndSavesItsFeedOnTheFirstOpenAndLoadsTheSavedListOnTheNext() throws Exception
	{
		open();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Episode One", rowTitle(0));
		assertEquals("Episode Two", rowTitle(1));
		assertEquals("Stand-in Live", rowTitle(2));
		// Waiting for SAVED before touching the file keeps the manager's first write from landing
		// after the edit made below.
		host.waitFor("the save", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		// The saved list, marked, is what the next open shows.
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, FILE);
		// The loader reads the file and then builds a Playlist from it; the id check shows the
		// saved list is keyed by this screen's class name.
		final Playlist saved = loader.createPlaylist(host.app);
		assertEquals(Audio481923.class.getName(), saved.id);
		// Only the first title changes, so "Saved Episode" on the next open can only come from the
		// file and not from a fresh expansion.
		saved.getItem(0).title = "Saved Episode";
		new Playlist.PlaylistLoader(saved).save(host.app, FILE);

		open();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Saved Episode", rowTitle(0));
		// After loading, the manager reaches SAVED again, so the loaded list is written back.
		host.waitFor("the save after loading", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
	}

	@Test
	public void leavingTheScreenSavesItsPlaylist() throws Exception
	{
		open();
		host.waitFor("the save", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// Delete must return true, so a file seen after close can only come from the save made on
		// leaving.
		assertTrue(screen.getFileStreamPath(FILE).delete());
		host.close();
		host.waitFor("the save on leaving", () -> screen.getFileStreamPath(FILE).exists());
	}

	@Test
	public void showsStreamStatusTagsOrTitleAndDescriptionThroughItsHelpers() throws Exception
	{
		open();
		trackInfo(2);
		assertTrue(info(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// The tag helper shows the track's own title, whatever the tags say.
		final String episode = "http://localhost:18913/tracks/episode1.mp3";
		// Only title, album and year are tagged; the artist tag is left out so its view can be
		// checked as hidden.
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		trackInfo(0);
		// The title stays the item's own even though a title tag is set.
		assertEquals("Episode One", info(R.id.title_text));
		assertEquals("Tag Album", info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		// A finished lookup leaves neither a running task nor a pending item behind.
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingItem);

		// Reading episode two throws, so the dialog falls back to the item's title and description
		// and hides the album view.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18913/tracks/episode2.mp3"),
				new IllegalArgumentException("unreadable"));
		trackInfo(1);
		assertEquals("Episode Two", info(R.id.title_text));
		assertEquals("A half-second C.", info(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void remembersABadStatusPageAndSaysSoWithoutAPendingTrack() throws Exception
	{
		open();
		// A stream whose status page is missing (404).
		final AudioItem stream = item(2);
		// Points the row at an address whose status page is missing.
		stream.uri = "http://localhost:18913/feeds/live";
		trackInfo(2);
		// The screen records the failed address in lastTrackInfoHtml.
		assertEquals(stream.uri, screen.lastTrackInfoHtml);
		assertEquals("Stand-in Live", info(R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();

		contextItem(2, R.string.audio_context_menu_track_info);
		// No lookup task starts for the remembered address, yet after settling the dialog still
		// appears.
		assertNull(screen.trackInfoTask);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		// Dialog 3 shown with nothing to look up.
		screen.showDialog(3);
		// After settling, the only result is the toast; getDialogById(3) is null, so no dialog is
		// kept for that id.
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
