package com.mivorio.dev750002.app913480;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. Screens bind to it with any intent (START only binds) and drive it with the
 * intents of its action getters: PLAY (TRACK_INDEX of the playlist handed over by setPlaylist),
 * PAUSE, STOP, NEXT and PREVIOUS. It plays the tracks with a MediaPlayer, moves on at a track's end
 * by the playlist's repeat and shuffle modes, reports through local broadcasts and shows an ongoing
 * notification while playing. It runs on the main thread; the managers' hooks post to it there.
 * Times are in milliseconds.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String ACTION = "com.mivorio.dev750002.app913480.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev750002.app913480.broadcast.";
	private static final String EXTRA = "com.mivorio.dev750002.app913480.extra.";
	private static final String CHANNEL = "audio_playback";
	/** The offline cache the screens make current. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static AudioService instance;

	/** Where the next prepared track starts; a seek before the track is prepared lands here. */
	public int startPosition;

	/** A download-and-play PLAY waits for its playlist to load, then plays pendingIndex of it. */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private String nowPlayingText;
	private int playerType;

	/** A playlist manager loaded a playlist (called on its worker thread). */
	static void onPlaylistLoaded(Playlist playlist)
	{
		deliver(playlist);
	}

	/** A playlist manager expanded a playlist (called on its worker thread). */
	static void onPlaylistExpanded(Playlist playlist)
	{
		deliver(playlist);
	}

	private static void deliver(final Playlist list)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(instance != null && list != null)
					instance.playlistArrived(list);
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy()
	{
		if(instance == this)
			instance = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		if(getPlayAction().equals(action))
		{
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if(loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId)))
				loadAndPlay(loadIntent, playlistId, index);
			else
				play(index);
		}
		else if(getPauseAction().equals(action))
		{
			if(state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if(getStopAction().equals(action))
		{
			stop();
		}
		else if(getNextAction().equals(action))
		{
			if(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if(getPreviousAction().equals(action))
		{
			if(playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/** The playlist is loaded by its manager first; its hook then brings it here (playlistArrived). */
	private void loadAndPlay(PendingIntent loadIntent, String playlistId, int index)
	{
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoPlay = true;
		try
		{
			loadIntent.send();
		}
		catch(PendingIntent.CanceledException e)
		{
			autoPlay = false;
			sendError(getString(R.string.audio_service_no_track));
		}
	}

	private void playlistArrived(Playlist list)
	{
		if(autoPlay && list.id != null && list.id.equals(pendingPlaylistId))
		{
			autoPlay = false;
			playlist = list;
			play(pendingIndex);
		}
		else if(list != playlist && list.isSamePlaylist(playlist) && list.size() > 0)
		{
			// A newer copy of the list being played: it carries on from the track now playing.
			final int index = currentItem != null ? list.indexOfUri(currentItem.uri) : -1;
			if(index != -1)
				list.setCurrentIndex(index);
			playlist = list;
		}
	}

	/** Plays that track of the playlist; a track paused at that place resumes. */
	private void play(int index)
	{
		final AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if(item == null)
		{
			stop();
			sendError(getString(R.string.audio_service_no_track));
			return;
		}
		playlist.setCurrentIndex(index);
		if(state == PlaybackState.Paused && item.isSameAs(currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		release();
		currentItem = item;
		nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if(item.isAsset())
			{
				streaming = false;
				final AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
				try
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						player.setDataSource(afd);
					else
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				// A remote track downloaded into the offline cache plays from its file.
				final AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
				streaming = !(item.isCacheable() && cache != null && cache.isCached(item.uri));
				player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
			}
			player.prepareAsync();
		}
		catch(IOException | RuntimeException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if(mp != player)
			return;
		prepared = true;
		if(startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the playlist's repeat mode; a shuffled list starting over is shuffled anew. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(mp != player)
			return;
		final int index = playlist != null ? playlist.getCurrentIndex() : -1;
		if(playlist == null || !playlist.next(Playlist.AdvanceReason.COMPLETED))
		{
			stop();
			return;
		}
		if(playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.getCurrentIndex() < index)
			playlist.shuffle();
		play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if(mp == player)
			fail();
		return true;
	}

	private void fail()
	{
		stop();
		sendError(getString(R.string.audio_service_unable_to_play, nowPlayingText));
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
		if(newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
			startForeground(R.id.audio_playback_notification, buildNotification());
		else
			stopForeground(true);
	}

	/** The ongoing notification; it reopens the playlist's screen (the playlist id is its class name). */
	private Notification buildNotification()
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if(playlist != null && !TextUtils.isEmpty(playlist.id))
		{
			final Intent intent = new Intent().setClassName(this, playlist.id)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void sendError(String message)
	{
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	/** False cancels a download-and-play that still waits for its playlist. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The list later PLAY, NEXT and PREVIOUS intents refer to; null leaves nothing to play. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** The track in the player (null before the first), which may differ from the list's current one. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** The current track is played from the network. */
	public boolean isStreaming()
	{
		return currentItem != null && streaming;
	}

	/** A track is prepared, so its duration and position are known. */
	public boolean isTrackLoaded()
	{
		return prepared;
	}

	/** -1 when no track is prepared. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** -1 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if(prepared)
			player.seekTo(position);
		else
			startPosition = position;
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if(playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
