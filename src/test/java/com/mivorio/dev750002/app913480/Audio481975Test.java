package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio481975Test
{
	private ScreenHost host;
	private Audio481975 screen;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception
	{
		host = new ScreenHost();
	}

	/** Opens the screen from the launcher and waits for its playlist to show. */
	private void open() throws Exception
	{
		screen = (Audio481975) host.open("Audio 481975");
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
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

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void playing(final String title) throws Exception
	{
		host.waitFor(title + " playing", () -> host.audioService.isPlaying() && title.equals(host.audioService.getCurrentItem().title));
		assertEquals(title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	private MenuItem option(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void select(int id)
	{
		screen.onOptionsItemSelected(option(id));
		host.settle();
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
				host.settle();
				return;
			}
		}
		throw new AssertionError("no context entry of group " + group);
	}

	@Test
	public void opensExpandedAndSavedFromTheLauncherAndPlaysTheFirstTrack() throws Exception
	{
		open();
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Episode One", rowTitle(0));
		assertEquals("Episode Two", rowTitle(1));
		assertEquals("Remote Tone", rowTitle(2));
		assertEquals("Stand-in Live", rowTitle(3));
		host.waitFor("the save", () -> Audio481975_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio481975_playlist.json").exists());
		playing("Episode One");
		assertEquals(Audio481975.class.getName(), host.audioService.getPlaylist().id);

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.settle();
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playsTappedTrackAndFollowsTheControlsAndBroadcasts() throws Exception
	{
		open();
		playing("Episode One");
		row(2).performClick();
		host.settle();
		playing("Remote Tone");
		assertEquals("0:02", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		host.advance(600);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		playing("Remote Tone");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.prev);
		playing("Episode Two");
		click(R.id.next);
		playing("Remote Tone");

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		select(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}
}
