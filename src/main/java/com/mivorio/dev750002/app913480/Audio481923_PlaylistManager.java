/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, while cancel requests are handled at once in onStartCommand on the main thread. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it without a service instance.
 * Results go out as local broadcasts and to AudioService. The static currentPlaylist carries a
 * loaded playlist into later expand and save requests. The volatile fields are shared between the
 * two threads so that a cancel can reach the running loader or builder.
 */
package com.mivorio.dev750002.app913480;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev750002.app913480.Playlist.PlaylistBuilder;
import com.mivorio.dev750002.app913480.Playlist.PlaylistLoader;
import com.mivorio.dev750002.app913480.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481923_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives each service instance. A successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written only through setStatus. broadcastError and the not-loaded broadcast copy its name,
	 * so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader ioTask;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted. An intent without this extra gets a limit of one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio481923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error; all but the cancel
	 * set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		ioTask = new PlaylistLoader();
		if (ioTask != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// request, not from when the read finished.
				long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				// A cancelled load sets no status here. onHandleIntent sees the cancelled loader
				// and records CANCELLED_LOADING itself.
				if (ioTask.isCancelled() || ioTask.isFailed()) {
					if (ioTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// A timestamp in the future gives a negative age, which also counts as stale.
				// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now,
				// the age of 90000000 exceeds the limit and the status becomes STALE.
				long ageMillis = now - ioTask.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = ioTask.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent makes it the current
				// one and broadcasts it.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status last committed by setStatus, and returns UNKNOWN when none is stored.
	 * Enum.valueOf throws if the stored string is not a PlaylistStatus name, but setStatus only
	 * ever stores names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public Audio481923_PlaylistManager() {
		super("Audio481923_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * error broadcast carrying the filename. Only a completed save sets SAVED and sends the saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist savedPlaylist, String filename) {
		boolean saved = false;
		
		if (savedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new PlaylistLoader(savedPlaylist);
			if (ioTask != null) {
				try {
					ioTask.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
		            savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            savedIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows, and readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
 
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, newStatus.name());
    			prefsEditor.commit();
			}
		}
		
	}

	/**
	 * The extras carry the current status name, so callers set the failure status first. filename
	 * and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	private static final String ACTION_LOAD = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.EXPAND";

	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS";

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, since an expand can end in savePlaylist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not mark a running
		// save cancelled. A loading loader and any running or pending builder are cancelled.
		if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isRunning() || ioTask.isPending())) {
			ioTask.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handling cancel here, on the main thread, lets it reach a request the worker is still
		// running. It does so through the volatile flag and the task states. The intent is still
		// passed to super, which queues it for onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (ioTask != null) {
					ioTask.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Any of three signals counts as a cancel: the flag from onStartCommand, a
					// cancelled loader or a cancelled builder. A cancel outranks a loaded
					// playlist, which is then dropped.
					if (cancelled || (ioTask != null && ioTask.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means loadPlaylist has already set a status such as STALE,
						// NOT_FOUND or ERROR_LOADING. The not-loaded broadcast carries that
						// status.
						if (loadedPlaylist != null) {

							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
					            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // The playlist becomes current before the broadcast is sent, so
					            // receivers that call getCurrentPlaylist get it.
					            currentPlaylist = loadedPlaylist;
					            loadedIntent.putExtra(EXTRA_FILENAME, filename);
					            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					            broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding rebuilds the current playlist with tracks read from four string-array
				// resources named by the intent's ids. The id, title and other metadata are copied
				// from the old playlist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String expandedPlaylistId = playlist.id;
					Playlist result = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns off saving after expanding.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already seen ends the request here, before any builder is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									// Each of the four id extras must name a string-array
									// resource. An id left at its default of 0 names none.
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.category = playlist.category;
									expander.options = playlist.options;
									result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A builder cancelled during the build wins over its result. Otherwise a null
					// result means the expand failed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							Intent expandedIntent = new Intent();
				            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the current one before the broadcast,
				            // and a save that follows writes this new version.
				            currentPlaylist = result;
				            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				            broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save moves the status on to SAVED or ERROR_SAVING, so in that case
						// EXPANDED is not the final status.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now: the last playlist loaded or expanded,
				// or one set through setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

}
