package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A user on one screen, as its test class (which extends this) sees it: the screen opened from the
 * launcher of a new ScreenHost per test, its playlist, and what a user does there (rows, controls,
 * the options menu, a row's context menu, the dialogs it opens and what is shared).
 */
abstract class ScreenUser<A extends Activity>
{
	static final String REMOTE = "http://localhost:18913/tracks/remote1.mp3";

	private final Class<A> type;
	private final String title;
	ScreenHost host;
	A screen;
	RecyclerView list;

	/** The screen's activity and its title in the launcher. */
	ScreenUser(Class<A> type, String title)
	{
		this.type = type;
		this.title = title;
	}

	@Before
	public void setUpHost() throws Exception
	{
		host = new ScreenHost();
	}

	@After
	public void closeHost() throws Exception
	{
		host.close();
	}

	/** Opens the screen from the launcher and waits for its playlist to show. */
	void open() throws Exception
	{
		screen = type.cast(host.open(title));
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
	}

	/** A playlist the screen's manager saved earlier, holding what its arrays don't: live streams and tags. */
	void openWithSavedPlaylist() throws Exception
	{
		final Playlist saved = new Playlist.PlaylistBuilder(type.getName(), null)
				.addTracks(new String[]{REMOTE, "http://localhost:18913/live", REMOTE},
						new String[]{"Remote Tone", "Stand-in Radio", "Silent Radio"},
						new String[]{"A tagged tone", "A live stream", "A stream with no status page"},
						new String[]{"remote_file", "live_stream", "live_stream"}).build();
		saved.getItem(0).album = "Tones";
		saved.getItem(0).artist = "Stand-in";
		saved.getItem(0).year = "2026";
		new Playlist.PlaylistLoader(saved).save(host.app, type.getSimpleName() + "_playlist.json");
		open();
		assertEquals(3, list.getAdapter().getItemCount());
	}

	/** A playlist the screen's manager saved earlier, holding one bundled track (an asset of Audio481939's). */
	void openWithBundledTrack() throws Exception
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(type.getName(), null);
		builder.path = "Audio481939/playlist_913480_750002_481939";
		new Playlist.PlaylistLoader(builder.addTracks(new String[]{"bell.wav"}, new String[]{"Bell"},
				new String[]{"A bundled bell"}, new String[]{"asset"}).build()).save(host.app, type.getSimpleName() + "_playlist.json");
		open();
	}

	/** The row's view, scrolled into sight first (a row may be below the fold). */
	View row(int position)
	{
		list.scrollToPosition(position);
		host.settle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The playlist entry a row shows. */
	AudioItem item(int position)
	{
		return ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	void playing(final String title) throws Exception
	{
		host.waitFor(title + " playing", () -> host.audioService.isPlaying() && title.equals(host.audioService.getCurrentItem().title));
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	MenuItem option(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void select(int id)
	{
		screen.onOptionsItemSelected(option(id));
		host.settle();
	}

	/** Long-presses a row and picks an item of its context menu. */
	void contextItem(int position, int titleRes)
	{
		row(position).performLongClick();
		final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for(int i = 0; i < items.getCount(); i++)
		{
			if(screen.getString(titleRes).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
			{
				items.performItemClick(null, i, i);
				return;
			}
		}
		fail("no context menu item " + screen.getString(titleRes));
	}

	/** The text of that view of the latest dialog (the track info), or null when the view is hidden. */
	static String info(int id)
	{
		final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Waits for the track-info dialog with this title, then reads it (the caller) and closes it. */
	void trackInfo(int position, final String title, Runnable check) throws Exception
	{
		contextItem(position, R.string.audio_context_menu_track_info);
		host.waitFor("track info " + title, () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& title.equals(info(R.id.title_text)));
		check.run();
		button(DialogInterface.BUTTON_POSITIVE);
		// The device prepares a managed dialog on every showDialog; Robolectric only when it creates one.
		screen.removeDialog(2);
	}

	/** Asks for a row's track info, turns the device while the lookup waits, and waits for the info. */
	@SuppressWarnings("deprecation")
	void trackInfoAsTheScreenTurns(int position) throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextItem(position, R.string.audio_context_menu_track_info);
		screen = type.cast(host.recreate(screen));
		// The device shows the restored progress dialog (3) again before anything else runs;
		// Robolectric keeps no managed dialogs.
		screen.showDialog(3);
		host.waitFor("the track info", () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
	}

	/** Presses a button of the latest dialog. */
	void button(int which)
	{
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.settle();
	}

	/** The text of the share the screen started last. */
	String latestShare()
	{
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}
}
