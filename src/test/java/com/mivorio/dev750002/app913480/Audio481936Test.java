package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
		final Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
