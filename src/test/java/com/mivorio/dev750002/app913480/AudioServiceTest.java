/*
 * Drives AudioService under Robolectric by calling its onStartCommand directly with play, pause,
 * stop, next and previous intents, then advancing the paused main looper so the MediaPlayer
 * shadow's preparation and completion callbacks fire. setUp teaches the shadow the two track
 * sources and registers one local receiver that flattens each service broadcast into a short
 * string such as "STATE_CHANGED Playing" in log. takeLog drains that log, so each assertion sees
 * only the broadcasts since the previous drain. The tests cover broadcast order, the offline
 * cache, seeking, navigation, repeat and shuffle modes, the notification, loading through a
 * playlist manager, and error reporting.
 */
package com.mivorio.dev750002.app913480;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * The playlist's path, and the folder bell.wav is opened from in setUp; the shadow only knows
	 * the asset through that descriptor, so the service must open the same asset for the shadow to
	 * give it media info.
	 */
	private static final String FOLDER = "Audio481939/playlist_913480_750002_481939";
	private static final String REMOTE = "http://localhost:18913/tracks/remote1.mp3";
	/**
	 * Prefixes of the service's broadcast actions and extras; the receiver strips B so log entries
	 * start with the bare action name.
	 */
	private static final String B = "com.mivorio.dev750002.app913480.broadcast.";
	private static final String X = "com.mivorio.dev750002.app913480.extra.";
	/**
	 * The class the notification's content intent must open, and the owner name given to the
	 * playlist.
	 */
	private static final String OWNER = "com.mivorio.dev750002.app913480.Audio481939";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Flattened broadcasts in arrival order, filled on the main looper and emptied by takeLog.
	 */
	private final List<String> log = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception
	{
		// The host's part: the MediaPlayer shadow learns the two tracks (duration, preparation delay).
		try(AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/bell.wav"))
		{
			// The asset prepares with no delay, so it reaches Playing within the idle(0) in send,
			// while the remote track below needs 500 ms of looper time first.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(2000, 500));

		final IntentFilter filter = new IntentFilter();
		for(String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(B + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Picks the one extra each action carries: the state name, the seek position as
				// text (-1 if absent), the now-playing text, or else ERROR_MESSAGE, which
				// TRACK_CHANGED lacks, so it reads null.
				final String extra = intent.getAction().endsWith("STATE_CHANGED") ? intent.getStringExtra(X + "STATE")
						: intent.getAction().endsWith("POSITION_CHANGED") ? "" + intent.getIntExtra(X + "SEEK_POSITION", -1)
						: intent.getAction().endsWith("TEXT_CHANGED") ? intent.getStringExtra(X + "NOW_PLAYING_TEXT")
						: intent.getStringExtra(X + "ERROR_MESSAGE");
				// For example STATE_CHANGED with state "Playing" logs "STATE_CHANGED Playing", and
				// TRACK_CHANGED with a null extra logs just "TRACK_CHANGED".
				log.add(intent.getAction().substring(B.length()) + (extra != null ? " " + extra : ""));
			}
		}, filter);

		playlist = buildPlaylist();
		// The service is created but never started; each test feeds it intents through send
		// instead.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/**
	 * Three tracks: indexes 0 and 2 are the same asset with different titles, and index 1 is the
	 * remote file.
	 */
	private static Playlist buildPlaylist()
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(OWNER, "Tones");
		builder.path = FOLDER;
		builder.addTracks(new String[]{"bell.wav", REMOTE, "bell.wav"}, new String[]{"Bell", "Remote", "Bell again"},
				new String[]{"", "", ""}, new String[]{"asset", "remote_file", "asset"});
		return builder.build();
	}

	private void send(String action, int index)
	{
		// Every intent goes in with start id 1. idle(0) then runs only what is due now, so
		// zero-delay preparation finishes before send returns but the remote track's 500 ms delay
		// does not.
		service.onStartCommand(new Intent(action, null, app, service.getClass()).putExtra(X + "TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	private void idle(long millis)
	{
		// idleFor moves the looper's clock forward, which fires the delayed preparation and
		// track-completion callbacks due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> takeLog()
	{
		// The list is copied before clearing, so the returned list keeps its contents.
		final List<String> taken = new ArrayList<String>(log);
		log.clear();
		return taken;
	}

	@Test
	public void playsAnAssetAndARemoteTrackWithItsBroadcastsInOrder()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// The whole sequence arrives within one send because the asset has no preparation delay;
		// the 3000 ms duration is the one registered in setUp.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Bell", "TRACK_CHANGED", "STATE_CHANGED Playing"), takeLog());
		assertEquals(3000, service.getDuration());

		send(service.getPlayAction(), 1);
		// Playing is missing here because the remote track is still inside its 500 ms preparation.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Remote", "TRACK_CHANGED"), takeLog());
		idle(500);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeLog());
		assertTrue(service.isStreaming());
		// With no cache entry for the remote URI, the service plays it from the network.
		assertEquals(REMOTE, service.getCurrentItem().uri);
	}

	@Test
	public void playsARemoteTrackFromTheOfflineCacheOnceDownloaded() throws Exception
	{
		// Marks REMOTE as downloaded to a file path and registers that map under the service's
		// cache name; the shadow knows the path with no delay, so Playing is already the fourth
		// broadcast, after Preparing, the text and TRACK_CHANGED.
		final AudioCacheMap cache = new AudioCacheMap(null);
		final String path = cache.createFilePath(REMOTE);
		cache.setFilePath(REMOTE, path);
		cache.setDownloaded(REMOTE, true);
		AudioCacheService.registerMap("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		try
		{
			service.setPlaylist(playlist);
			send(service.getPlayAction(), 1);
			assertEquals("STATE_CHANGED Playing", takeLog().get(3));
			assertFalse(service.isStreaming());
		}
		finally
		{
			// Unregisters the map so other tests stream the remote track again.
			AudioCacheService.registerMap("audio_cache.dat", null);
		}
	}

	@Test
	public void pausesSeeksResumesAndStops()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		takeLog();

		// Pauses, then seeks while paused; idle(0) lets the POSITION_CHANGED broadcast through.
		send(service.getPauseAction(), 0);
		service.seekTo(1000);
		idle(0);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 1000"), takeLog());
		assertEquals(1000, service.getCurrentPosition());

		// PLAY on the paused track resumes it where it is.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeLog());
		assertEquals(1000, service.getCurrentPosition());

		send(service.getStopAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeLog());
		// After stop the service reports position -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Next from index 0 lands on the remote track at 1, and previous returns to 0.
		send(service.getNextAction(), 0);
		assertEquals(REMOTE, service.getCurrentItem().uri);
		send(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Bell", service.getNowPlayingText());
	}

	@Test
	public void movesOnAtATracksEndByTheRepeatMode()
	{
		service.setPlaylist(playlist);

		// With ONE_TRACK, the last track's 3000 ms end restarts index 2, so Preparing appears
		// twice: once for the play and once for the repeat.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		idle(3000);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals("Bell again", service.getNowPlayingText());
		assertEquals(2, Collections.frequency(takeLog(), "STATE_CHANGED Preparing"));

		// With ALL_TRACKS, the end of index 2, the last track, wraps to index 0, which keeps
		// playing.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(3000);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With OFF, the end of the last track stops playback and leaves the index at 2.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		idle(3000);
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void aShuffledListStartingOverIsShuffledAnew()
	{
		// Ten remote tracks of 1000 ms each, prepared with no delay, so idle(1000) plays index 9
		// to its end.
		final String[] files = new String[10];
		for(int i = 0; i < files.length; i++)
		{
			files[i] = "http://localhost:18913/tracks/t" + i + ".mp3";
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// The URIs also serve as titles and descriptions.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(OWNER, "Many").addTracks(files, files, files, null);
		final Playlist list = builder.build();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(list);
		// Starting on the last index with shuffle and repeat-all on, the end of that track makes
		// the list start over.
		send(service.getPlayAction(), 9);
		idle(1000);
		assertEquals(files[0], service.getCurrentItem().uri);
		assertEquals(0, list.getCurrentIndex());
		// After starting over the current item is files[0] at index 0, yet the list's order no
		// longer matches a freshly built one, so it was shuffled again.
		assertFalse(list.hasSameOrder(builder.build()));
	}

	@Test
	public void notificationReopensTheOwningScreen()
	{
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);

		// The service runs in the foreground with an ongoing notification, whose content
		// PendingIntent holds the intent it will send.
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(OWNER, intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void downloadAndPlayLoadsItsPlaylistFirst() throws Exception
	{
		// Saves the playlist where the 481892 manager loads it, and wraps that manager's load
		// intent in a PendingIntent that the play intent carries.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio481892_playlist.json");
		final PendingIntent load = PendingIntent.getService(app, 1,
				Audio481892_PlaylistManager.createLoadIntent(app, "Audio481892_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		service.onStartCommand(new Intent("com.mivorio.dev750002.app913480.audio.action.PLAY", null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYER_TYPE", 0)
				.putExtra(X + "PLAYLIST_ID", playlist.id).putExtra(X + "PLAYLIST_LOAD_INTENT", load), 0, 1);
		// The service has no playlist yet, so it stays stopped and starts the load intent instead.
		assertTrue(service.isStopped());

		// The manager runs the LOAD the service sent; its hook hands the loaded list to the service.
		final Intent sent = shadowOf(app).getNextStartedService();
		// handleIntent runs the manager's onHandleIntent synchronously on the test thread.
		Robolectric.buildIntentService(Audio481892_PlaylistManager.class, sent).create().handleIntent();
		// 500 ms covers the remote track's preparation at index 1.
		idle(500);
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals(playlist.id, service.getPlaylist().id);
	}

	@Test
	public void aNewerCopyOfThePlaylistFromAManagerCarriesOnFromTheTrackPlaying()
	{
		// The service is playing index 1 when the other lists arrive.
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 1);

		final Playlist other = buildPlaylist();
		other.id = "another";
		// A loaded list with a different id is passed first; afterwards the service holds copy,
		// whose current index has been set to 1, the track that was playing.
		AudioService.onPlaylistLoaded(other);
		final Playlist copy = buildPlaylist();
		AudioService.onPlaylistExpanded(copy);
		idle(0);
		assertEquals(copy, service.getPlaylist());
		assertEquals(1, copy.getCurrentIndex());
	}

	@Test
	public void reportsAnErrorAndStopsWhenATrackCannotBePlayed()
	{
		// No playlist: nothing to play.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR No track to play"), takeLog());

		// An asset that is not there.
		playlist.getItem(0).uri = "missing.wav";
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// Preparing, the text and TRACK_CHANGED still come first; the failure follows with Stopped
		// and an error naming the track title.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Bell", "TRACK_CHANGED",
				"STATE_CHANGED Stopped", "ERROR Unable to play Bell"), takeLog());
		assertTrue(service.isStopped());
	}
}
