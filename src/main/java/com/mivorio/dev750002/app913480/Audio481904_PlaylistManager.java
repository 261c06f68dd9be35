package com.mivorio.dev750002.app913480;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Retrieves a playlist on a background thread.
 * <br><br>
 * Send broadcasts while loading a playlist to indicate success or failure.
 * <br><br>
 * Indicate success with {@link #BROADCAST_LOADED}, get detailed information
 * with {@link #getCurrentPlaylist()}
 * <br><br>
 * Indicate failure with {@link #BROADCAST_NOT_LOADED}
 * <br><br>
 * Also indicate an error for failure to load, save, or expand with ERROR.
 */
public class Audio481904_PlaylistManager extends IntentService {
    
    // Fields //
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate, so it is only usable once the service has been created; every broadcast
     * below goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread, and both read these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so once set it makes every later load or
     * expand report cancellation for this service instance.
     */
    private volatile boolean cancelled;
  
    
    // Constructor //
    public Audio481904_PlaylistManager() {
        super("Audio481904_PlaylistManager");
    }
    
    
    // Public Static Methods //
    /** This prefix is prepended to all action and broadcast constants in this class */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_TAG + ".";
    }
    
    /** Get the last known status of the playlist manager. */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Status is kept in shared preferences so callers without a service reference can query
        // it; an absent key yields UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws if the stored string is not a PlaylistStatus name, so only setStatus
            // should write this key.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    // Static Methods //
    /** Get the currently loaded playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /** Set the current playlist for expanding.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /** True if the playlist manager is currently expanding. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /** True if the playlist manager is currently loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /** True if the playlist manager is currently saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /** Construct an intent which will load a playlist from the given file. */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio481904_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check in loadPlaylist, so a load started this
        // way never reports STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
  
    
    // IntentService methods //
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a file being written is not
        // interrupted by a cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Handles the following actions by calling the corresponding method.
     * <li>{@link #ACTION_CANCEL} {@link #onStartCommand(Intent, int, int)}</li>
     * <li>{@link #ACTION_LOAD} load a playlist.</li>
     * <li>{@link #ACTION_EXPAND} expand a playlist.</li>
     * <li>{@link #ACTION_SAVE} save a playlist.</li>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is one day: 60 * 60 * 1000 * 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);
                
                if (fileName != null && !"".equals(fileName)) {
                    //loadPlaylist sets the status (STALE, FRESH, NOT_FOUND or ERROR_LOADING)
                    final Playlist freshPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                        
                    //Report a cancellation instead of the result if loading was cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null result means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status is sent as EXTRA_STATUS.
                        if (freshPlaylist != null) {
                            if (freshPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before broadcasting, so
                                // receivers calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(freshPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, freshPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancellation is reported through BROADCAST_ERROR, not
                        // BROADCAST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    final String currentId = current.id;
                    // A missing resource id extra defaults to 0, and getStringArray then throws
                    // Resources.NotFoundException on this worker thread.
                    final int filesListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty saveAs turns off saving after expanding.
                    final boolean saveAfter = saveAs != null && (!"".equals(saveAs)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel or onDestroy can reach the running
                            // builder.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesListResId);
                                final String[] titles =
                                    resources.getStringArray(titlesListResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsListResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesListResId);
                                    
                                //Create a new playlist for later saving and broadcasting
                                expander.description = current.description;
                                expander.copyright = current.copyright;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                // The new playlist keeps the metadata and id of the current one
                                // and only gains the tracks read from resources.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            // Status is set first so receivers that query getStatus see EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED); //set before broadcast
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter) {
                                //Save the playlist
                                savePlaylist(newPlaylist, saveAs);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so that onDestroy leaves the loader running
                // during the save.
                setStatus(PlaylistStatus.SAVING);
                // arguments are the playlist to save and the filename where it will be saved.
                Playlist playlist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //Do nothing; onStartCommand handles this
            }
        }
    }
  
    /** When asked, cancel the current expansion or loading operation. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may still be busy, so the
                // worker thread only sees it through the volatile fields.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                  expander.cancel();
                }
                // stopSelf does not interrupt onHandleIntent; the running work only stops through
                // the flags set above.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    // Private Methods //
    /** Load a playlist from the given file.
     * Set status to STALE or FRESH when playlist loading has finished,
     * or to NOT_FOUND or ERROR_LOADING on failure.
     * @return the loaded playlist, or null if it was not loaded or is too old
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long deltaMilliSecs = now - loader.timestamp;
                    // A timestamp in the future (negative delta) is also treated as stale.
                    // Example: maxAge 86,400,000 and delta 90,000,000 gives STALE.
                    if (maxAgeMillisecs > 0L && (deltaMilliSecs < 0 || deltaMilliSecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch comes before IOException, which FileNotFoundException extends, so a
                // missing file is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /** Save a playlist to the given file and broadcast the result. */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy acts on the save
            // loader instead.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);
                // Returns here so the error path below runs only for bad arguments or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    

    /** Update the status of the playlist manager in shared settings. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_TAG, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after a broadcast already
                // sees this status.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as set just before, which tells receivers whether the failure was a
        // cancel or an error, and for which operation.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
   
    
    // Constants //
    /** Name of the shared preferences; followed by a dot it is prepended to all action and broadcast constants in this class */
    public static final String PLAYLIST_MANAGER_TAG = "com.mivorio.dev750002.app913480.Audio481904.PlaylistManager";
    
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_TAG + ".action.CANCEL";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_TAG + ".action.EXPAND";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_TAG + ".action.LOAD";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_TAG + ".action.SAVE";

    /** Broadcast action: A playlist was loaded.
     * Get the filename with {@link #EXTRA_FILENAME}
     * and the playlist with {@link #getCurrentPlaylist()}.
     */
    public static final String BROADCAST_LOADED = PLAYLIST_MANAGER_TAG + ".broadcast.PLAYLIST_LOADED";

    /** Broadcast action: A playlist was not loaded.
     * Get the status with {@link #EXTRA_STATUS} or {@link #getStatus(ContextWrapper)}.
     */
    public static final String BROADCAST_NOT_LOADED = PLAYLIST_MANAGER_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcast action: A playlist was saved.
     * Get the filename with {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_SAVED = PLAYLIST_MANAGER_TAG + ".broadcast.PLAYLIST_SAVED";
    
    /** Broadcast action: A playlist was expanded and replaced in memory.
     * Get the playlist with {@link #getCurrentPlaylist()}.
     */
    public static final String BROADCAST_EXPANDED = PLAYLIST_MANAGER_TAG + ".broadcast.PLAYLIST_EXPANDED";
    
    /** Broadcast action: Sent when loading, saving or expanding a playlist fails or is cancelled. */
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_TAG + ".broadcast.ERROR";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Shared preferences key holding the last status, read with {@link #getStatus(ContextWrapper)}. */
    public static final String STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID";
            
    
}
