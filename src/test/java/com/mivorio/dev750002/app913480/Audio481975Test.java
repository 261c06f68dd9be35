/*
 * Drives the Audio481975 screen under Robolectric through the inherited ScreenUser helpers,
 * checking its playlist rows, playback controls, shuffle and repeat modes, track-info dialogs,
 * sharing, ringtone setting, refresh and playlist saving. Every test calls open(), some only after
 * preparing state such as a saved playlist or app-op modes. The tests then act through the helpers
 * click, select, contextItem, row and button, and read playback back from host.audioService.
 * Asynchronous work is waited out with host.settle, host.advance or host.waitFor before asserting,
 * so checks see the screen after its posted and background work.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio481975Test extends ScreenUser<Audio481975>
{
	public Audio481975Test()
	{
		super(Audio481975.class, "Audio 481975");
	}

	/** Closes any track info with OK, asks for a row's track info and waits for it. */
	private void trackInfo(int position) throws Exception
	{
		// A dialog left open by an earlier call is closed first, so the wait below sees
		// showingTrackInfo become true for this lookup and not for the stale dialog.
		if(screen.showingTrackInfo)
		{
			button(DialogInterface.BUTTON_POSITIVE);
			assertFalse(screen.showingTrackInfo);
		}
		contextItem(position, R.string.audio_context_menu_track_info);
		// The lookup finishes asynchronously, so the flag is polled rather than read right after
		// the menu item is chosen.
		host.waitFor("track info", () -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The device prepares a managed dialog each time it is shown; Robolectric only the first time.
		screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
	}

	@Test
	public void opensExpandedAndSavedFromTheLauncherAndPlaysTheFirstTrack() throws Exception
	{
		open();
		// After open() the list holds four tracks, and the save to Audio481975_playlist.json runs
		// in the background, which is why readStatus is polled until SAVED.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Episode One", rowTitle(0));
		assertEquals("Episode Two", rowTitle(1));
		assertEquals("Remote Tone", rowTitle(2));
		assertEquals("Stand-in Live", rowTitle(3));
		host.waitFor("the save", () -> Audio481975_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertTrue(screen.getFileStreamPath("Audio481975_playlist.json").exists());
		playing("Episode One");
		// The service's playlist id is this screen's class name, which ties the playing list to
		// this screen.
		assertEquals(Audio481975.class.getName(), host.audioService.getPlaylist().id);

		// Choosing the home item must start HomeActivity and finish the screen; settle lets the
		// start be recorded before it is read.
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
		// Tapping row 2 switches playback to it; its two-second length shows as 0:02 in the
		// total-time label.
		row(2).performClick();
		host.settle();
		playing("Remote Tone");
		assertEquals("0:02", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, 600 ms of clock time leaves the current-time label hidden; pressing play
		// shows it again.
		host.advance(600);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		playing("Remote Tone");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// From Remote Tone at row 2, prev moves one row back to Episode Two and next returns to
		// row 2.
		click(R.id.prev);
		playing("Episode Two");
		click(R.id.next);
		playing("Remote Tone");

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener as a user drag (fromUser true) to 1000 ms, so the label
		// reads 0:01 and the service position is at least 1000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		host.settle();
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(host.audioService.getCurrentPosition() >= 1000);

		// Stopping from the menu empties the title and resets the current time to 0:00.
		select(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenus() throws Exception
	{
		open();
		playing("Episode One");
		// Modes are stored as enum names in the preferences file named after AudioActivity, not
		// after this screen.
		final SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", 0);

		// Turning shuffle on keeps the playing track, Episode One, at index 0 of the service
		// playlist.
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		assertEquals("Episode One", host.audioService.getPlaylist().getItem(0).title);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		select(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

		// Each tap on the repeat indicator steps the mode ONE_TRACK, ALL_TRACKS, OFF in turn, and
		// the last mode reached is stored.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		assertEquals("OFF", modes.getString("REPEAT_MODE", null));
		select(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		// The menu is rebuilt so the checked radio item can be read after the mode was set from
		// the menu.
		screen.invalidateOptionsMenu();
		host.settle();
		assertTrue(option(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void showsStreamStatusTagsOrTitleAndDescriptionAsTrackInfo() throws Exception
	{
		open();
		// Row 3's info shows its title and a status line that starts with the online text.
		trackInfo(3);
		assertTrue(info(R.id.title_text).startsWith("Stand-in Live"));
		assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

		// This screen's tag listener shows the track's own title, whatever the tags say.
		final String remote = "http://localhost:18913/tracks/remote1.mp3";
		// Tags are registered for row 2's address before its lookup; artist and year come from
		// them, and album, having no tag, is hidden.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		trackInfo(2);
		assertEquals("Remote Tone", info(R.id.title_text));
		assertEquals("Tag Artist", info(R.id.artist_text));
		assertEquals("1999", info(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

		// When the metadata read throws for Episode Two, the dialog falls back to the playlist's
		// title and description and hides the artist field.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18913/tracks/episode2.mp3"),
				new IllegalArgumentException("unreadable"));
		trackInfo(1);
		assertEquals("Episode Two", info(R.id.title_text));
		assertEquals("A half-second C.", info(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		open();
		// The lookup waits in the background until the user has cancelled.
		final PausedExecutorService background = new PausedExecutorService();
		// AsyncTask work now waits on the paused executor, so the lookup cannot finish before the
		// cancel.
		ShadowPausedAsyncTask.overrideExecutor(background);
		contextItem(3, R.string.audio_context_menu_track_info);
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling the progress dialog clears trackInfoTask at once, before the queued work has
		// run.
		progress.cancel();
		host.settle();
		assertNull(screen.trackInfoTask);
		// Running the queued lookup after the cancel must show nothing new: the latest dialog
		// stays the cancelled progress dialog.
		background.runAll();
		host.advance(1000);
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void badStatusPageIsNotAskedForAgain() throws Exception
	{
		open();
		// A stream whose status page is missing (404).
		final AudioItem stream = item(3);
		stream.uri = "http://localhost:18913/feeds/live";
		trackInfo(3);
		// The failing address is kept in lastBadHtml, and the info still shows the playlist title.
		assertEquals(stream.uri, screen.lastBadHtml);
		assertEquals("Stand-in Live", info(R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();

		// Asking again for the same address starts no task, so trackInfoTask stays null, yet the
		// info dialog still appears after settle.
		contextItem(3, R.string.audio_context_menu_track_info);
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
		// With nothing pending, the screen shows a toast and the activity keeps no dialog under id
		// 3.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void sharesWhatIsPlayingAndOneTrackWithAlbumArtistAndYear() throws Exception
	{
		// A saved playlist of this screen whose track has album, artist and year.
		final Playlist saved = new Playlist.PlaylistBuilder(Audio481975.class.getName(), "Saved")
				.addTracks(new String[]{"http://localhost:18913/tracks/remote1.mp3"}, new String[]{"Tagged"},
						new String[]{"Saved track"}, new String[]{"remote_file"}).build();
		// Album, artist and year are set on the built item before the save, so they are in the
		// file that open() reads.
		saved.getItem(0).album = "An Album";
		saved.getItem(0).artist = "An Artist";
		saved.getItem(0).year = "1999";
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio481975_playlist.json");

		// open() uses the saved file, so only its one track appears instead of four.
		open();
		assertEquals(1, list.getAdapter().getItemCount());
		playing("Tagged");
		// The share menu item gives the title and address only; the row's context share below adds
		// album, artist and year in parentheses.
		select(R.id.share);
		assertEquals("Listening to Tagged http://localhost:18913/tracks/remote1.mp3", latestShare());

		contextItem(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tagged (An Album, An Artist, 1999) http://localhost:18913/tracks/remote1.mp3", latestShare());
	}

	@Test
	public void setsATrackAsAlarmSoundAfterBothPermissionSteps() throws Exception
	{
		// Mounted external storage and a denied WRITE_SETTINGS app op make the screen go through
		// both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();

		contextItem(2, R.string.audio_context_menu_alarm_sound);
		host.settle();
		// Confirming the prompt starts the write-settings screen; started activities are skipped
		// until the one with request code 50 is found.
		button(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings;
		do
			settings = shadowOf(screen).getNextStartedActivityForResult();
		while(settings.requestCode != 50);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the result comes back, so the screen moves on to ask for the
		// storage permission.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		// Polls until the default alarm ringtone has been set.
		host.waitFor("the alarm sound", () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

		// Row 3 is refused as a notification sound, and the toast names the notification sound
		// type.
		contextItem(3, R.string.audio_context_menu_notification_sound);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheScreenSavesItsPlaylist() throws Exception
	{
		open();
		host.waitFor("the save", () -> Audio481975_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// Deleting the file after the first save lets the wait below see only the save made on
		// close.
		assertTrue(screen.getFileStreamPath("Audio481975_playlist.json").delete());
		host.close();
		host.waitFor("the save on leaving", () -> screen.getFileStreamPath("Audio481975_playlist.json").exists());
	}

	@Test
	public void refreshesThePlaylistAndGoesToTheCurrentTrack() throws Exception
	{
		open();
		host.waitFor("the save", () -> Audio481975_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		// Refresh expands its action view while it runs; the wait ends once the view collapses and
		// the list is saved again.
		select(R.id.refresh);
		assertTrue(option(R.id.refresh).isActionViewExpanded());
		host.waitFor("the refresh", () -> !option(R.id.refresh).isActionViewExpanded()
				&& Audio481975_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
		assertEquals(4, list.getAdapter().getItemCount());

		playing("Episode One");
		// Three presses of next move from row 0 to row 3, which is not laid out yet, so it has no
		// view holder.
		click(R.id.next);
		click(R.id.next);
		click(R.id.next);
		playing("Stand-in Live");
		assertNull(list.findViewHolderForAdapterPosition(3));
		// Going to the current track scrolls the list so row 3 has a holder after 100 ms.
		select(R.id.goto_current_track);
		host.advance(100);
		assertTrue(list.findViewHolderForAdapterPosition(3) != null);

		// After stop there is no current track, so the same item only shows a toast.
		select(R.id.stop);
		select(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
