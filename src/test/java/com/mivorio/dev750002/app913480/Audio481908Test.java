package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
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
public class Audio481908Test
{
	private static final String REMOTE = "http://localhost:18913/tracks/remote1.mp3";

	private ScreenHost host;
	private Audio481908 screen;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception
	{
		host = new ScreenHost();
	}

	@After
	public void tearDown() throws Exception
	{
		host.close();
	}

	/** Opens the screen from the launcher and waits for its playlist to show. */
	private Audio481908 open() throws Exception
	{
		screen = (Audio481908) host.open("Audio 481908");
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		return screen;
	}

	/** The row at this position, scrolled into view. */
	private View row(int position)
	{
		list.scrollToPosition(position);
		host.advance(100);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	private AudioItem item(int position)
	{
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	/** The text of a view of the latest dialog, or null when the view is hidden. */
	private static String dialogText(int id)
	{
		final TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** Long-presses a row and picks the context menu entry of this group. */
	private void contextItem(int position, int group)
	{
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			if(menu.getItem(i).getGroupId() == group)
			{
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no context entry of group " + group);
	}

	/** Closes any track info with OK, asks for a row's track info and waits for it. */
	private void trackInfo(int position) throws Exception
	{
		if(screen.showingTrackInfo)
		{
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.settle();
			assertFalse(screen.showingTrackInfo);
		}
		contextItem(position, 6);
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
		assertTrue(dialogText(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("http://localhost:18913/live", dialogText(R.id.description_text));

		// The title tag comes before the track's own title; this screen keeps no year.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		trackInfo(1);
		assertEquals("Tag Title", dialogText(R.id.title_text));
		assertEquals("Tag Artist", dialogText(R.id.artist_text));
		assertEquals("Tag Album", dialogText(R.id.album_text));
		assertNull(dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals(REMOTE, dialogText(R.id.description_text));

		// A file that can't be read, and an asset that can't be opened: the title and the address.
		final String episode = "http://localhost:18913/tracks/episode3.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode), new IllegalArgumentException("unreadable"));
		trackInfo(0);
		assertEquals("Episode Three", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals(episode, dialogText(R.id.description_text));
		item(1).type = AudioItem.TrackType.ASSET;
		item(1).uri = "missing.mp3";
		trackInfo(1);
		assertEquals("Remote Tone", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("missing.mp3", dialogText(R.id.description_text));
	}

	@Test
	public void aBadStatusPageIsRememberedAndNotAskedForAgain() throws Exception
	{
		open();
		// A stream whose status page is missing (404).
		item(2).uri = "http://localhost:18913/feeds/live";
		trackInfo(2);
		assertEquals(item(2).uri, screen.playlistErrorMessage);
		assertEquals("Stand-in Live", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();

		contextItem(2, 6);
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
