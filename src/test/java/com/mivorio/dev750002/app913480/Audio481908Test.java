package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio481908 adds to the template it shares with Audio481975: its own manager's load and
 * expand, and its own track-info helpers, which show the title tag before the track's own title,
 * no year, and the track's address where the others show its description.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481908Test extends ScreenUser<Audio481908>
{
	public Audio481908Test()
	{
		super(Audio481908.class, "Audio 481908");
	}

	/** Closes any track info with OK, asks for a row's track info and waits for it. */
	private void trackInfo(int position) throws Exception
	{
		if(screen.showingTrackInfo)
		{
			button(DialogInterface.BUTTON_POSITIVE);
			assertFalse(screen.showingTrackInfo);
		}
		contextItem(position, R.string.audio_context_menu_track_info);
		host.waitFor("track info", () -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The device prepares a managed dialog each time it is shown; Robolectric only the first time.
		screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
	}

	@Test
	public void itsManagerExpandsAndSavesTheListThenLoadsTheSavedOne() throws Exception
	{
		open();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Episode Three", rowTitle(0));
		assertEquals("Remote Tone", rowTitle(1));
		assertEquals("Stand-in Live", rowTitle(2));
		host.waitFor("the save", () -> Audio481908_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio481908_playlist.json").exists());

		// The saved file now holds another list of this screen: opened again, that is what shows.
		final Playlist saved = new Playlist.PlaylistBuilder(Audio481908.class.getName(), "Saved")
				.addTracks(new String[]{REMOTE}, new String[]{"Saved Tone"}, new String[]{"From the file"},
						new String[]{"remote_file"}).build();
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio481908_playlist.json");
		open();
		host.waitFor("the loaded playlist", () -> list.getAdapter().getItemCount() == 1);
		assertEquals("Saved Tone", rowTitle(0));
		host.waitFor("the save after loading", () -> Audio481908_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
	}

	@Test
	public void trackInfoShowsStreamStatusTheTagsOrTheTitleWithTheTracksAddress() throws Exception
	{
		open();
		trackInfo(2);
		assertTrue(info(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("http://localhost:18913/live", info(R.id.description_text));

		// The title tag comes before the track's own title; this screen keeps no year.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		trackInfo(1);
		assertEquals("Tag Title", info(R.id.title_text));
		assertEquals("Tag Artist", info(R.id.artist_text));
		assertEquals("Tag Album", info(R.id.album_text));
		assertNull(info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals(REMOTE, info(R.id.description_text));

		// A file that can't be read, and an asset that can't be opened: the title and the address.
		final String episode = "http://localhost:18913/tracks/episode3.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode), new IllegalArgumentException("unreadable"));
		trackInfo(0);
		assertEquals("Episode Three", info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals(episode, info(R.id.description_text));
		item(1).type = AudioItem.TrackType.ASSET;
		item(1).uri = "missing.mp3";
		trackInfo(1);
		assertEquals("Remote Tone", info(R.id.title_text));
		assertNull(info(R.id.album_text));
		assertEquals("missing.mp3", info(R.id.description_text));
	}

	@Test
	public void aBadStatusPageIsRememberedAndNotAskedForAgain() throws Exception
	{
		open();
		// A stream whose status page is missing (404).
		item(2).uri = "http://localhost:18913/feeds/live";
		trackInfo(2);
		assertEquals(item(2).uri, screen.lastBadHtml);
		assertEquals("Stand-in Live", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		contextItem(2, R.string.audio_context_menu_track_info);
		assertNull(screen.trackInfoTask);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void progressDialogWithoutAPendingTrackSaysSo() throws Exception
	{
		open();
		// Dialog 3 shown again with nothing to look up (as after the lookup's track was dropped).
		screen.showDialog(3);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
