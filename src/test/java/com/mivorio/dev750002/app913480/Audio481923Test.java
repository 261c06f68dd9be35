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
 * What Audio481923 adds to its template (Audio481975, tested there): its own manager's load and
 * expand, and its own track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio481923Test
{
	private static final String FILE = "Audio481923_playlist.json";
	private ScreenHost host;
	private Audio481923 screen;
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
	private void open() throws Exception
	{
		screen = (Audio481923) host.open("Audio 481923");
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
	}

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

	private static String dialogText(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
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
		host.waitFor("the save", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		// The saved list, marked, is what the next open shows.
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, FILE);
		final Playlist saved = loader.createPlaylist(host.app);
		assertEquals(Audio481923.class.getName(), saved.id);
		saved.getItem(0).title = "Saved Episode";
		new Playlist.PlaylistLoader(saved).save(host.app, FILE);

		open();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Saved Episode", rowTitle(0));
		host.waitFor("the save after loading", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
	}

	@Test
	public void leavingTheScreenSavesItsPlaylist() throws Exception
	{
		open();
		host.waitFor("the save", () -> Audio481923_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath(FILE).delete());
		host.close();
		host.waitFor("the save on leaving", () -> screen.getFileStreamPath(FILE).exists());
	}

	@Test
	public void showsStreamStatusTagsOrTitleAndDescriptionThroughItsHelpers() throws Exception
	{
		open();
		trackInfo(2);
		assertTrue(dialogText(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// The tag helper shows the track's own title, whatever the tags say.
		final String episode = "http://localhost:18913/tracks/episode1.mp3";
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		trackInfo(0);
		assertEquals("Episode One", dialogText(R.id.title_text));
		assertEquals("Tag Album", dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingItem);

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18913/tracks/episode2.mp3"),
				new IllegalArgumentException("unreadable"));
		trackInfo(1);
		assertEquals("Episode Two", dialogText(R.id.title_text));
		assertEquals("A half-second C.", dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void remembersABadStatusPageAndSaysSoWithoutAPendingTrack() throws Exception
	{
		open();
		// A stream whose status page is missing (404).
		final AudioItem stream = ((PlaylistAdapter) list.getAdapter()).getItem(2);
		stream.uri = "http://localhost:18913/feeds/live";
		trackInfo(2);
		assertEquals(stream.uri, screen.lastTrackInfoHtml);
		assertEquals("Stand-in Live", dialogText(R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();

		contextItem(2, 6);
		assertNull(screen.trackInfoTask);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		// Dialog 3 shown with nothing to look up.
		screen.showDialog(3);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
