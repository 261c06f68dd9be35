/*
 * Checks the Audio481904 screen from the launcher, whose expanded playlist has three rows and
 * plays its first track. The tests cover playback controls, and shuffle and repeat from both the
 * indicators and the options menu, with toasts and saved preferences. They cover track info from
 * tags, from the item alone, or from a stream's status page, including a cancelled lookup and a
 * page remembered as bad. They also cover sharing, and setting a ringtone through the
 * write-settings and storage-permission steps. Some tests open the screen with a saved or bundled
 * playlist through ScreenUser helpers.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuItemImpl;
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
public class Audio481904Test extends ScreenUser<Audio481904>
{
	/**
	 * URL of row 0; shadow tags registered under it are what the lookup reads.
	 */
	private static final String EPISODE = "http://localhost:18913/tracks/episode1.mp3";

	public Audio481904Test()
	{
		super(Audio481904.class, "Audio 481904");
	}

	@Test
	public void opensExpandedAndSavedFromTheLauncherAndPlaysTheFirstTrack() throws Exception
	{
		open();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Episode One", rowTitle(0));
		assertEquals("Episode Two", rowTitle(1));
		assertEquals("Remote Tone", rowTitle(2));
		host.waitFor("the save", () -> Audio481904_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio481904_playlist.json").exists());
		playing("Episode One");

		// Sends the up item straight to the handler and settles before reading the started intent.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.settle();
		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playsTappedTrackAndFollowsTheControlsAndBroadcasts() throws Exception
	{
		open();
		playing("Episode One");
		// Taps the row's item view as a finger would and settles so playback switches.
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		host.settle();
		playing("Remote Tone");
		assertEquals("0:02", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// 600 ms after pausing, the elapsed time is hidden; pressing play shows it again.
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
		// A user seek to 1000 ms shows 0:01; playback goes on after the seek, so the position can
		// already be past 1000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		select(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		// Stopping resets the elapsed time to 0:00 as well as clearing the title.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheOptionsMenu() throws Exception
	{
		open();
		playing("Episode One");
		// Mode 0 is Context.MODE_PRIVATE, the same preference file that the Audio481892 tests
		// read.
		final SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

		// Index i pairs the toast with the mode after the (i+1)th tap, starting from repeat off.
		final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		final Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for(int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(cycle[i], host.audioService.getRepeatMode());
			assertEquals(cycle[i].name(), modes.getString("REPEAT_MODE", null));
		}

		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		// The handler reports false for this item but still turns shuffle on.
		assertFalse(screen.onOptionsItemSelected(option(R.id.shuffle_mode_on)));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		// Runs the prepare step on the toolbar's menu so the check marks follow the modes just
		// set.
		screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
		assertTrue(option(R.id.repeat_mode_single).isChecked());
		assertTrue(option(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void trackInfoShowsTheItemTitleWithTheTagsOrTheItemAloneAndCancels() throws Exception
	{
		open();
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged One");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tag Genre");
		// Row 2's file throws on reading, so its dialog falls back to the item alone.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException("not audio"));

		// This screen titles the dialog with the track's own title, not the tag's.
		trackInfo(0, "Episode One", () -> {
			assertEquals("Tag Artist", info(R.id.artist_text));
			assertEquals("Tag Album", info(R.id.album_text));
			assertEquals("1999", info(R.id.year_text));
			assertNull(info(R.id.shoutcast_text));
			assertEquals("A half-second A.", info(R.id.description_text));
		});
		// No tags could be read, so only the item's own title and description remain.
		trackInfo(2, "Remote Tone", () -> {
			assertNull(info(R.id.artist_text));
			assertNull(info(R.id.year_text));
			assertEquals("A short tone downloaded from the web", info(R.id.description_text));
		});

		// Cancelled before the lookup runs: no info comes.
		final PausedExecutorService lookups = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		contextItem(0, R.string.audio_context_menu_track_info);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		host.settle();
		lookups.runAll();
		host.settle();
		// No new dialog follows, and the screen has dropped its loader.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(screen.trackInfoLoader);
	}

	@Test
	public void aBundledTracksInfoAskedForAsTheScreenTurnsShowsTheTrack() throws Exception
	{
		openWithBundledTrack();
		trackInfoAsTheScreenTurns(0);
		assertEquals("Bell", info(R.id.title_text));
		assertEquals("A bundled bell", info(R.id.description_text));
	}

	@Test
	public void streamStatusComesFromTheStatusPageAndABadPageIsNotAskedAgain() throws Exception
	{
		// The saved playlist here holds stream rows; row 1's status page reports online, listeners
		// and a 32 kbit/s bitrate.
		openWithSavedPlaylist();
		final String nl = System.getProperty("line.separator");
		trackInfo(1, "Stand-in Radio" + nl + nl + "Stand-in Live Tone", () -> {
			assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online" + nl + "Listeners: "));
			assertTrue(info(R.id.shoutcast_text).endsWith("Bitrate: 32 kbit/s"));
		});

		// Row 2 points at REMOTE, which gives no status page, so the screen stores it in
		// lastBadHtml.
		trackInfo(2, "Silent Radio", () -> assertNull(info(R.id.shoutcast_text)));
		assertEquals(REMOTE, screen.lastBadHtml);
		// Remembered as giving no status page: not asked again.
		contextItem(2, R.string.audio_context_menu_track_info);
		// No loader is started for a URL already known as bad; the dialog still shows the title.
		assertNull(screen.trackInfoLoader);
		trackInfo(2, "Silent Radio", () -> {});
	}

	@Test
	public void sharesWhatIsPlayingAlwaysAsAnActionAndOneTrackWithItsTags() throws Exception
	{
		openWithSavedPlaylist();
		playing("Remote Tone");
		// The share item must always appear as an action button.
		assertTrue(((MenuItemImpl) option(R.id.share)).requiresActionButton());
		select(R.id.share);
		// Sharing what plays gives title and URL; sharing row 0 adds its tags in parentheses.
		assertEquals("Listening to Remote Tone " + REMOTE, latestShare());
		contextItem(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote Tone (Tones, Stand-in, 2026) " + REMOTE, latestShare());
	}

	@Test
	public void setsATrackAsRingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception
	{
		open();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is refused first, so the positive button leads to the settings
		// screen for a result.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);

		contextItem(2, R.string.audio_context_menu_ringtone);
		button(DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Access allowed, the settings result moves the screen on to asking for storage
		// permission.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The requested permissions are passed back with a grant, after which the ringtone is set
		// in the background.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		host.waitFor("the ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void refreshExpandsAgainAndGoToCurrentTrackScrollsToIt() throws Exception
	{
		open();
		playing("Episode One");
		// With playback stopped, going to the current track only shows a toast.
		select(R.id.stop);
		select(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// Refresh expands the playlist again; its action view collapses when that is done.
		select(R.id.refresh);
		assertTrue(option(R.id.refresh).isActionViewExpanded());
		host.waitFor("the expanded playlist", () -> !option(R.id.refresh).isActionViewExpanded());
		assertEquals(3, list.getAdapter().getItemCount());

		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		host.settle();
		playing("Remote Tone");
		((LinearLayout.LayoutParams) list.getLayoutParams()).weight = 0;
		list.getLayoutParams().height = 10;
		list.requestLayout();
		host.settle();
		assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		select(R.id.goto_current_track);
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
	}
}
