package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio481936Test
{
	private ScreenHost host;
	private Audio481936 screen;
	private RecyclerView list;

	@Before
	public void setUp() throws Exception
	{
		host = new ScreenHost();
	}

	/** Opens the screen from the launcher and waits for its playlist to show. */
	private void open() throws Exception
	{
		screen = (Audio481936) host.open("Audio 481936");
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		host.waitFor("the playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
	}

	private String rowTitle(int position)
	{
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title)).getText().toString();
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

	@Test
	public void opensExpandedAndSavedFromTheLauncherAndPlaysTheFirstTrack() throws Exception
	{
		open();
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Episode Three", rowTitle(0));
		assertEquals("Remote Tone", rowTitle(1));
		host.waitFor("the save", () -> Audio481936_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio481936_playlist.json").exists());
		host.waitFor("auto-play", () -> host.audioService.isPlaying());
		assertEquals("Episode Three", host.audioService.getCurrentItem().title);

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
		playing("Episode Three");
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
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
		playing("Episode Three");
		click(R.id.next);
		playing("Remote Tone");

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		screen.onOptionsItemSelected(option(R.id.stop));
		host.settle();
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}
}
