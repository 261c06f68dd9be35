package com.mivorio.dev750002.app913480;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that manages the loading, expanding and saving of {@link com.mivorio.dev750002.app913480.Playlist}
 * objects. It expands a playlist from resource arrays, saves the playlist to
 * a local file, and checks the age of a saved playlist when loading it.
 */
public class Audio481936_PlaylistManager extends IntentService {
	// Default maximum age of a saved playlist, one day.
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /** Status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Indicate whether this manager has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Local broadcasts stay inside this process; every result of the manager is sent through it,
     * so it must be set in onCreate before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Shared by all instances and by the static getters; it is replaced only after a load or
     * expand that was not cancelled and produced a playlist.
     */
    private static Playlist currentPlaylist;

	/**
	 * Prefix of the action and broadcast values and of the preference file name.
	 */
    public static String getActionPrefix() { return "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager."; };

    /**
	 * The constructed value of the action to be used for a LOAD operation.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * The constructed value of the action to be used for a SAVE operation.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.action.SAVE";

	/**
	 * The constructed value of the action to be used for a EXPAND operation.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.action.EXPAND";

	/**
	 * The constructed value of the action to be used for a CANCEL operation.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.action.CANCEL";

	// Extras values for the playlist manager.
	static final String EXTRA_STATUS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID";

	//status values defined for the playlist manager.
	static final String KEY_STATUS = "STATUS";

	// Broadcast values for the playlist Manager.
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev750002.app913480.Audio481936.PlaylistManager.broadcast.ERROR";

	//Name of the shared preference file for the playlist manager.
	static final String PLAYLIST_MANAGER_PREFS = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
     * intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio481936_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio481936_PlaylistManager() {
        super("Audio481936_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained here because onHandleIntent and broadcastError use it without a null
        // check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or saving operations if necessary,
        // unless the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
            // A save that is already running is left to finish so the file on disk is not left
            // half written.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any playlist builder
        if (builder != null && (builder.isRunning() || builder.isDone())) {
            builder.cancel();
        }

        // Then let the super do its thing.
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			Playlist localPlaylist;

			// The status is written to preferences first, so other components polling getStatus
			// see LOADING while the file is read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Absent this extra, the limit is one day; createLoadIntent always sends 0, which
				// means no limit.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (fileName != null && !"".equals(fileName)) {
					localPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

					//If the playlist manager state is CANCELLED, then don't broadcast any playlist loaded message or update
					// the static playlist object.
					if (cancelled || (loader != null && loader.isCancelled())
	                    || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

	                    broadcastError(fileName, null);
					} else {
						if (localPlaylist != null) {
							if (localPlaylist != null) {
								//otherwise, broadcast the message that this playlist has been loaded.
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = localPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										localPlaylist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
	                    } else {
	                        final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
	                            status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Resources resources;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				boolean saveExpandedPlaylist = false;
				String fileName;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already loaded or set; with none, the action fails
				// with ERROR_EXPANDING and no ids.
				localPlaylist = getPlaylist();
				if (localPlaylist != null) {
					String currentPlaylistId = localPlaylist.id;

					// Retrieve resource ids for the expanding playlist.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					fileName = intent.getStringExtra(EXTRA_FILENAME);

					// A null or empty file name turns off saving the expanded playlist.
					if (fileName != null && !"".equals(fileName)) {
						saveExpandedPlaylist = intent.getBooleanExtra(
	                        EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	                    broadcastError(null, localPlaylist.id);
	                    return;
					} else if ((resources = getResources()) != null) {
						builder = new Playlist.PlaylistBuilder(localPlaylist.id,
							localPlaylist.title);
						if (builder != null) {
							// retrieve resource arrays
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
								.getStringArray(descriptionsResId);
							trackTypes = resources
								.getStringArray(trackTypesResId);

							// build the expanded playlist from the resource
							// arrays.
							builder.files = localPlaylist.files;
							// The builder starts from the current entries, so the resource arrays
							// are appended to them rather than replacing them.
							builder.titles = localPlaylist.titles;
							builder.descriptions = localPlaylist.descriptions;
							builder.trackTypes = localPlaylist.trackTypes;
							expandedPlaylist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
						}
					}

					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	                    broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						//If the playlist was successfully expanded, then broadcast the expanded message.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Now check to see if we must save the resulting
						// playlist.
						if (saveExpandedPlaylist) {
							// Saving runs in the same intent after the EXPANDED broadcast, so
							// receivers may see the expanded playlist before it is on disk.
							savePlaylist(expandedPlaylist, fileName);
						}
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                String fileName = intent
						.getStringExtra(EXTRA_FILENAME);

                // SAVE uses whatever playlist is shared at the time this intent is processed, not
                // one sent with the intent.
                savePlaylist(getPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Save a playlist to a file.
	 *
	 * @param playlist the playlist to be saved.
	 * @param fileName the path of the file to be saved.
	 */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or an empty or null file name skips straight to the error path.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // The broadcast is sent only after save returns without an exception; on
                // IOException control falls through to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Handle the error.
        setStatus(PlaylistStatus.ERROR_SAVING);


        broadcastError(fileName, null);
    }

	/**
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

        // Status is persisted with commit, blocking until written, so getStatus from other
        // contexts reads the latest value.
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(KEY_STATUS, status.name());
                edits.commit();
            }
        }
	}

	/**
	 * Return the current shared playlist.
	 *
     * @return - playlist or null.
	 */
    static Playlist getPlaylist() {
        Playlist result = currentPlaylist;

        return result;
	}

	/**
	 * Return the status of the PlaylistManager.
	 *
	 * @param context - context to be used for reading the preferences.
	 * @return status of the PlaylistManager.
	 */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws if the stored string is not a PlaylistStatus name.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
	}

    /**
     * Return whether the PlaylistManager is expanding the playlist.
     *
     * @param context - context to be used for retrieving the status.
     * @return true if expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result;

        PlaylistStatus status = getStatus(context);

        result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Return whether the PlaylistManager is loading a playlist.
     *
     * @param context - context to be used for retrieving the status.
     * @return true if loading
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean result;

        PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading, and in isSaving as saving, so callers treat an expand as
        // both.
        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    /**
     * Return whether the PlaylistManager is saving a playlist.
     *
     * @param context - context to be used for retrieving the status.
     * @return true if saving
     */
    static boolean isSaving(final ContextWrapper context) {
        boolean result;

        PlaylistStatus status = getStatus(context);

        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastError(final String fileName, final String currentPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
	 * Load a playlist from a file. There is criteria to make sure that a valid
	 * playlist is returned.
	 *
     * @param fileName
     *            name of the file containing the playlist
     * @param maxAgeMilliSecs
     *            maximum age of the file, or 0 for no limit
	 * @return the loaded Playlist instance, or null.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        Playlist result = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading so the file age is not increased by the load
                // itself.
                long now = System.currentTimeMillis();

				// Read in the playlist file.
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long duration = now - loader.timestamp;

					// Make sure that the age of the file is okay
                    if (maxAgeMilliSecs <= 0L || duration >= 0L && duration <= maxAgeMilliSecs) {
                        result = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No saved playlist file.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
                e.printStackTrace();

				//otherwise there is an error loading.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, unlike onHandleIntent, so CANCEL takes effect while a queued
        // operation is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel any running load, save or expand operation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Queued intents that have not started are dropped once the service stops.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
