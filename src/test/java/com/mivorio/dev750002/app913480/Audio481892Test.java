/*
 * Drives the Audio481892 screen through the ScreenUser helpers and the ScreenHost device, with the
 * AudioService that host exposes. Before each test the screen is opened and the test waits until
 * the expanded playlist shows four rows. The tests then act on it as a user would: tapping rows,
 * controls and indicators, picking menu and context items, pressing dialog buttons. Each result is
 * checked on the service, on the views, in the saved preferences and files, and in toasts, dialogs
 * and started intents. Tags for remote files are registered with ShadowMediaMetadataRetriever
 * under a track's URL before its lookup starts.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.os.Process;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio481892Test extends ScreenUser<Audio481892>
{
	/**
	 * Base URL of the server the tracks come from; shadow metadata and expected share texts must
	 * be keyed by exactly these URLs.
	 */
	private static final String BASE = "http://localhost:18913/";

	/**
	 * Shared by every test; the service keeps playing across screens, so it is the place to read
	 * what plays.
	 */
	private AudioService service;

	public Audio481892Test()
	{
		super(Audio481892.class, "Audio 481892");
	}

	@Before
	public void openExpanded() throws Exception
	{
		// Taken before open() so tests can read the service that starts playing as the screen
		// opens.
		service = host.audioService;
		open();
		// The list fills in asynchronously, so the test waits until all four rows are there, then
		// moves the clock on 100 ms so work posted afterwards has run.
		host.waitFor("the expanded playlist", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
		host.advance(100);
	}

	/** Waits for the track info that follows the progress dialog. */
	private void infoDialog() throws Exception
	{
		// Must be called right after the track-info context item, while the latest dialog is still
		// the progress dialog.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Compares by identity: the wait ends only once some other dialog, the track info, has
		// become the latest and is showing.
		host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void opensFromTheLauncherWithItsExpandedSavedPlaylistAndGoesUpToIt() throws Exception
	{
		assertEquals("Episode One", rowTitle(0));
		assertEquals("Stand-in Live", rowTitle(3));
		// The save is written after expansion, so the test waits for the file before opening the
		// screen again, or the second open would expand once more.
		host.waitFor("the saved playlist", () -> new File(screen.getFilesDir(), "Audio481892_playlist.json").exists());

		// Opened again, the saved playlist is loaded; the track that plays goes on.
		final Audio481892 again = (Audio481892) host.open(host.app.getString(R.string.Audio481892_activity_title));
		final RecyclerView loaded = (RecyclerView) again.findViewById(R.id.recycler);
		host.waitFor("the loaded playlist", () -> loaded.getAdapter() != null && loaded.getAdapter().getItemCount() == 4);
		assertEquals("Episode One", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// Up navigation is expected to start HomeActivity and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);

		assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playsAndFollowsTheService() throws Exception
	{
		// A fresh open plays the first track.
		assertTrue(service.isPlaying());
		assertEquals("Episode One", service.getCurrentItem().title);
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));

		// Row 1 is the second track; 1100 ms of playback shows an elapsed time of 0:01 against a
		// 0:02 total.
		row(1).performClick();
		host.advance(1100);
		assertEquals("Episode Two", service.getCurrentItem().title);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:02", text(R.id.time_total));

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, then settles so the
		// seek reaches the service.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		host.settle();
		assertEquals(500, service.getCurrentPosition());

		// Pause and play swap which of the two buttons is visible.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Sequential order: next from row 1 goes to row 2, and prev comes back.
		click(R.id.next);
		assertEquals("Remote Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Episode Two", service.getCurrentItem().title);

		// Stopping clears the title text and leaves the play button showing.
		select(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception
	{
		// Modes are stored under the AudioActivity preference file, so this screen shares them
		// with others that use that file.
		final android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", Context.MODE_PRIVATE);

		// The shuffle indicator turns shuffle on and saves "SHUFFLE"; the menu item turns it back
		// to sequential.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// From OFF, three taps on the repeat indicator cycle ONE_TRACK, ALL_TRACKS and back to
		// OFF; the menu can then set one track directly.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		// The menu is rebuilt and the clock moved on so the check mark reflects the mode now set.
		screen.supportInvalidateOptionsMenu();
		host.advance(100);
		assertTrue(option(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void showsShoutcastStatusForTheLiveStream() throws Exception
	{
		// Row 3 is the live stream, whose info comes from its status page and not from file tags.
		contextItem(3, R.string.audio_context_menu_track_info);
		infoDialog();

		assertTrue(info(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals("An endless live stream", info(R.id.description_text));
	}

	@Test
	public void showsTheTagsOfARemoteFile() throws Exception
	{
		// Three tags are registered for row 2's URL; with no album tag, info for the album field
		// is null.
		ShadowMediaMetadataRetriever.addMetadata(BASE + "tracks/remote1.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
		ShadowMediaMetadataRetriever.addMetadata(BASE + "tracks/remote1.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
		ShadowMediaMetadataRetriever.addMetadata(BASE + "tracks/remote1.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

		contextItem(2, R.string.audio_context_menu_track_info);
		infoDialog();
		assertEquals("Tagged Tone", info(R.id.title_text));
		assertEquals("Tone Artist", info(R.id.artist_text));
		assertEquals("2001", info(R.id.year_text));
		assertNull(info(R.id.album_text));
		assertEquals("A short tone downloaded from the web", info(R.id.description_text));
	}

	@Test
	public void readsTheTagsOfABundledAsset() throws Exception
	{
		// A saved list holding a bundled track (the arrays hold none): opened again, it is loaded.
		host.waitFor("the expanded list saved", () -> Audio481892_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		openWithBundledTrack();
		host.waitFor("the loaded playlist", () -> list.getAdapter().getItemCount() == 1);

		contextItem(0, R.string.audio_context_menu_track_info);
		// A bundled track is read by AssetMetadataTask, not by the URL task.
		assertTrue(screen.pendingTask instanceof AssetMetadataTask);
		infoDialog();
		assertEquals("Bell", info(R.id.title_text));
		assertEquals("A bundled bell", info(R.id.description_text));
		// Closes the info dialog before a second lookup starts.
		button(DialogInterface.BUTTON_POSITIVE);

		// Turned while the lookup runs, the screen asks again before its playlist is loaded back.
		trackInfoAsTheScreenTurns(0);
		assertEquals("Bell", info(R.id.title_text));
	}

	@Test
	public void showsTheTracksOwnTitleAndDescriptionWhenTheFileCannotBeRead() throws Exception
	{
		// setDataSource for this URL now throws an IllegalArgumentException; UrlMetadataTask
		// catches it and hands null to its listener, so the dialog falls back to the playlist
		// item's own title and description.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BASE + "tracks/remote1.mp3"), new IllegalArgumentException("unreadable"));

		contextItem(2, R.string.audio_context_menu_track_info);
		infoDialog();
		assertEquals("Remote Tone", info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals("A short tone downloaded from the web", info(R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		// Background work is collected here instead of run, so the progress dialog can be
		// cancelled before the lookup starts.
		final java.util.List<Runnable> background = new java.util.ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		contextItem(2, R.string.audio_context_menu_track_info);
		final Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.settle();
		// The lookup runs only after the cancel; the latest dialog is still the cancelled progress
		// dialog, so no info dialog followed.
		background.forEach(Runnable::run);
		host.settle();

		assertFalse(progress.isShowing());
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void sharesWhatIsPlayingAndOneTrack() throws Exception
	{
		// Sharing what plays appends the current track's URL after the formatted now-playing text.
		select(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()) + " " + BASE + "tracks/episode1.mp3", latestShare());

		// Sharing row 2 puts its title and URL inside the format.
		contextItem(2, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + BASE + "tracks/remote1.mp3"), latestShare());
	}

	@Test
	public void setsATrackAsTheNotificationSoundAfterThePermissionSteps() throws Exception
	{
		// Storage is mounted but write-settings access is refused, so the first step is sending
		// the user to the settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

		contextItem(2, R.string.audio_context_menu_notification_sound);
		// The positive button of the explaining dialog leads to the settings intent checked below.
		button(DialogInterface.BUTTON_POSITIVE);
		final Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With access now allowed, returning from settings moves on to the storage permission
		// request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by calling the callback directly with the request code the screen
		// used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

		host.waitFor("the notification sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);

		// Row 3 is the live stream, which cannot become a sound; a toast names the alarm sound as
		// refused.
		contextItem(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshesThePlaylistAndGoesToTheCurrentTrack() throws Exception
	{
		// The refresh item shows its action view while the list reloads and collapses it when
		// done.
		select(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(option(R.id.refresh)));
		host.waitFor("the refreshed playlist", () -> !MenuItemCompat.isActionViewExpanded(option(R.id.refresh)));
		assertEquals(4, list.getAdapter().getItemCount());

		// Three nexts from row 0 reach row 3.
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		assertEquals("Stand-in Live", service.getCurrentItem().title);
		// After scrolling to the top and moving on 20 ms for layout, row 3 is not laid out; going
		// to the current track lays it out.
		list.scrollToPosition(0);
		host.advance(20);
		assertNull(list.getLayoutManager().findViewByPosition(3));
		select(R.id.goto_current_track);
		assertTrue(list.getLayoutManager().findViewByPosition(3) != null);

		// With playback stopped there is no current track, so a toast says so.
		select(R.id.stop);
		select(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
