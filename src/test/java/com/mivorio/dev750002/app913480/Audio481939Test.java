/*
 * Robolectric tests run the Audio481939 screen through ScreenUser helpers over its fixed four-row
 * list. They cover launcher open with auto-play, the playback controls and seek bar against
 * host.audioService, and shuffle and repeat kept in the AudioActivity preferences. They also cover
 * track info from tags or the item with cancel, stream status with a remembered bad page, sharing,
 * setting an alarm sound, and scrolling to the current track. Each test opens the screen, acts
 * through rows, buttons, options or context menu entries, then settles or waits on the host before
 * asserting on the service, views, toasts, preferences or started intents. Later steps in a test
 * rely on the playback state earlier steps leave.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio481939Test extends ScreenUser<Audio481939>
{
	public Audio481939Test()
	{
		super(Audio481939.class, "Audio 481939");
	}

	@Test
	public void opensFromTheLauncherWithItsTracksAndPlaysTheFirst() throws Exception
	{
		open();
		// Four rows, from Chime to the live stream, with the first playing by itself.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Chime", rowTitle(0));
		assertEquals("Stand-in Live", rowTitle(3));
		playing("Chime");

		// Opened again while one of its tracks plays, that track goes on.
		row(1).performClick();
		// Bell is playing when the screen reopens, and it keeps playing instead of Chime starting
		// again.
		host.settle();
		open();
		playing("Bell");

		// The home item starts HomeActivity and finishes this screen.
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
		playing("Chime");
		row(2).performClick();
		host.settle();
		playing("Remote Tone");
		// The remote track's total reads "0:02"; Bell's later reads "0:03", so the total follows
		// the current track.
		assertEquals("0:02", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// After 600 ms of clock time while paused, the current time view is hidden; play shows it
		// again.
		host.advance(600);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		playing("Remote Tone");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// Prev from row 2 goes to Bell in row 1, and next returns to row 2.
		click(R.id.prev);
		playing("Bell");
		assertEquals("0:03", text(R.id.time_total));
		click(R.id.next);
		playing("Remote Tone");

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// A user seek to 1000 ms shows "0:01" and moves the service to at least that position.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		// The stop button empties the title, and play afterwards starts the stopped track again;
		// the options-menu stop then resets the time to 0:00.
		click(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		click(R.id.play);
		playing("Remote Tone");
		select(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheOptionsMenu() throws Exception
	{
		open();
		playing("Chime");
		// Modes are stored under the preferences named after AudioActivity, as enum names.
		final SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// Turning shuffle on keeps Chime, the playing track, at the head of the service's
		// playlist.
		assertEquals("Chime", host.audioService.getPlaylist().getItem(0).title);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

		final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		final Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		// Three presses go ONE_TRACK, ALL_TRACKS, OFF, each with its own toast and stored name.
		for(int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(cycle[i], host.audioService.getRepeatMode());
			assertEquals(cycle[i].name(), modes.getString("REPEAT_MODE", null));
		}

		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		// Choosing shuffle from the options menu returns false but still sets SHUFFLE on the
		// service.
		assertFalse(screen.onOptionsItemSelected(option(R.id.shuffle_mode_on)));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// The options menu is prepared by hand, so that its check marks reflect the single-track
		// repeat and shuffle now set.
		screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
		assertTrue(option(R.id.repeat_mode_single).isChecked());
		assertTrue(option(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsTagsOrTheItemAndCancels() throws Exception
	{
		open();
		// The remote track gets title, artist and year tags but no album.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		trackInfo(2, "Tagged Tone", () -> {
			assertEquals("Tag Artist", info(R.id.artist_text));
			assertEquals("1999", info(R.id.year_text));
			assertNull(info(R.id.album_text));
			// The description still comes from the item even when tags are read.
			assertEquals("A short tone downloaded from the web", info(R.id.description_text));
		});
		// This screen shows the tag title only: an asset read without a title tag has no title.
		trackInfo(0, screen.getString(R.string.track_has_no_title),
				() -> assertEquals("A short chime bundled with the app", info(R.id.description_text)));
		// A file that can't be read: the item's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("not audio"));
		// The exception registered after the tags wins for this source, so the earlier tag title
		// no longer shows.
		trackInfo(2, "Remote Tone", () -> {
			assertNull(info(R.id.artist_text));
			assertEquals("A short tone downloaded from the web", info(R.id.description_text));
		});

		// Cancelled before the lookup runs: no info comes.
		final PausedExecutorService lookups = new PausedExecutorService();
		// The paused executor holds the lookup until runAll, so the progress dialog can be
		// cancelled before it runs.
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		contextItem(0, R.string.audio_context_menu_track_info);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		host.settle();
		lookups.runAll();
		host.settle();
		// The cancelled progress dialog stays the latest one, and both the task and the pending
		// item are cleared.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(screen.trackInfoTask);
		assertNull(screen.pendingItem);
	}

	@Test
	public void streamStatusComesFromTheStatusPageAndABadPageIsNotAskedAgain() throws Exception
	{
		open();
		final String nl = System.getProperty("line.separator");
		// The title joins the station and stream titles with a blank line made from the platform
		// line separator, while the description is the item's own.
		trackInfo(3, "Stand-in Live" + nl + nl + "Stand-in Live Tone", () -> {
			assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online" + nl + "Listeners: "));
			assertEquals("An endless live stream", info(R.id.description_text));
		});

		// A station whose address has no status page beside it.
		item(3).uri = REMOTE;
		trackInfo(3, "Stand-in Live", () -> assertNull(info(R.id.shoutcast_text)));
		// The failed address is kept as lastBadHtml.
		assertEquals(REMOTE, screen.lastBadHtml);
		contextItem(3, R.string.audio_context_menu_track_info);
		// No lookup task starts for the remembered address, though the dialog is still shown.
		assertNull(screen.trackInfoTask);
		trackInfo(3, "Stand-in Live", () -> {});
	}

	@Test
	public void sharesWhatIsPlayingAndOneTrackWithArtistAlbumYear() throws Exception
	{
		open();
		// Plays row 2 so that the share option has a current track.
		row(2).performClick();
		host.settle();
		playing("Remote Tone");
		select(R.id.share);
		assertEquals("Listening to Remote Tone " + REMOTE, latestShare());
		// Share is required to show as an action button.
		assertTrue(((android.support.v7.view.menu.MenuItemImpl) option(R.id.share)).requiresActionButton());

		final AudioItem tagged = item(2);
		// Tags are set on the item directly, so the row share has artist, album and year to list.
		tagged.artist = "Stand-in";
		tagged.album = "Tones";
		tagged.year = "2026";
		contextItem(2, R.string.audio_context_menu_share);
		// This screen names the artist before the album.
		assertEquals("Listening to Remote Tone (Stand-in, Tones, 2026) " + REMOTE, latestShare());
		contextItem(1, R.string.audio_context_menu_share);
		// Bell has none of these fields set, and its share is only the prefix and the title.
		assertEquals("Listening to Bell", latestShare());
	}

	@Test
	public void setsATrackAsAlarmAfterTheWriteSettingsAndStorageSteps() throws Exception
	{
		open();
		// External storage is mounted and write-settings is denied, so the alarm request first
		// opens the system write-settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

		contextItem(0, R.string.audio_context_menu_alarm_sound);
		button(DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the result arrives, so the screen goes on to ask for storage
		// permission.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// After the grant, the test waits until a default alarm URI is set.
		host.waitFor("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
	}

	@Test
	public void noRefreshForItsFixedListAndGoToCurrentTrackScrollsToIt() throws Exception
	{
		open();
		// The fixed list has no refresh option at all.
		assertNull(option(R.id.refresh));
		playing("Chime");
		select(R.id.stop);
		select(R.id.goto_current_track);
		// Once stopped, there is no current track to go to, and only a toast shows.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// Plays the last row, so going to it needs a scroll.
		row(3).performClick();
		host.settle();
		playing("Stand-in Live");
		((LinearLayout.LayoutParams) list.getLayoutParams()).weight = 0;
		// The list is shrunk to 10 px and scrolled to the top, so row 0 is the first visible.
		list.getLayoutParams().height = 10;
		list.scrollToPosition(0);
		host.settle();
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		select(R.id.goto_current_track);
		// Going to the current track makes row 3 the first visible.
		assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
	}
}
