/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent's action, and reports each outcome through local broadcasts that carry the
 * filename, playlist id or status. Every step records its status in a volatile field and in
 * private shared preferences, so the static queries such as isLoading can read it from any context
 * without a service instance. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests start from, so those requests expect an earlier load or a
 * setCurrentPlaylist call. A cancel action is acted on in onStartCommand on the calling thread,
 * where it marks the active loader and builder cancelled.
 */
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
 * An IntentService handles queued intents one after another on a single worker thread and stops
 * itself once the queue is empty.
 */
public class Audio481908_PlaylistManager extends IntentService {
    /**
     * Shared prefix of every action and broadcast name; getActionPrefix exposes it so callers can
     * match these names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev750002.app913480.Audio481908.PlaylistManager.";
    /**
     * Preferences file and key under which setStatus stores the status enum's name and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev750002.app913480.Audio481908.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * An action to load a playlist and have the playlist manager to broadcast the results.
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    /**
     * A broadcast action indicating a playlist has been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * A broadcast action indicating a playlist has not been loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Unlike the load action these have no public constant, so their names are used only inside
     * this class.
     */
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST_COMMAND = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * An Intent extra containing the filesystem name associated with the playlist.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";

    /**
     * An Intent extra containing the identifier of the playlist being managed.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An Intent extra containing the maximum age (in milliseconds) of playlists previously saved
     * on the local filesystem.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An Intent extra containing the current playlist status.
     */
    private static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS";

    /**
     * Integer resource ids of the four string arrays read during expansion; getIntExtra gives 0
     * for any that is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a non-empty filename is supplied as well.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Set in onCreate; every broadcast from this service goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirror of the last value written by setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is replaced after each successful load or
     * expansion and read by the expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel action in onStartCommand; the worker thread checks it after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;


    public Audio481908_PlaylistManager() {
        // The name labels the worker thread.
        super("Audio481908_PlaylistManager");
    }


    /**
     * Builds an explicit load intent for this service. A maximum age of 0 turns off the staleness
     * check in loadPlaylist, so a saved file of any age is accepted; without the extra,
     * onHandleIntent would use a one-day default.
     */
    static Intent createLoadIntent(Context context,
                                   String filesystemName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
            Audio481908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filesystemName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the named file through a fresh loader, kept in the field so a cancel can reach it. It
     * returns the playlist, or null if the file is stale, missing, failed or cancelled. Every
     * outcome except cancellation records a status.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before load so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    //-- Calculate the age of the file; a non-positive maximum age accepts any age
                    long age = now - loader.timestamp;
                    // A negative age means the save time is in the future, which is also
                    // treated as stale. For example, with a maximum of 86400000 ms, a file
                    // saved 90000000 ms ago is stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null with no status change here; onHandleIntent then
                // sees the cancellation.
                return playlist;
            } catch (FileNotFoundException ignored) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file is reported as NOT_FOUND rather than as a load error.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even from another
     * component. It returns UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later save or expand request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader wrapped around it, then broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException each end as
     * ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel can reach it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists with commit, which writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell the kinds of failure apart; the filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filesystemName,
                                String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //-- Add the status
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (null != filesystemName)
            intent.putExtra(EXTRA_FILENAME, filesystemName);
        if (null != id)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion counts as both loading and, in isSaving, saving, because it may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load cancelled but leaves a save alone, so the file write can
        // finish; a pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so a bad request still passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes precedence over any result and is checked after loading,
                    // since a cancel may arrive while the load runs. Because && binds tighter than
                    // ||, each null check guards only its own isCancelled call.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so that receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation lands here; the status extra
                            // tells receivers whether the file was STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            //-- Add the status
                            broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion starts from the static current playlist; without one it ends as
                // ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist base = currentPlaylist;
                String id = null;
                if (base != null) {
                    id = base.id;
                    // All four ids must name string arrays, since getStringArray throws
                    // Resources.NotFoundException for an id such as 0 that names none.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns off saving after expansion.
                    boolean saveAfterExpanding = filename == null || "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the work started is reported with the base id,
                    // and nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the base id and title, then the URLs and extra
                            // below, and adds tracks from the four parallel arrays; it is kept in
                            // the field so a cancel can stop it.
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expander != null) {
                                String[] allFiles = resources.getStringArray(filesId);
                                String[] allTitles = resources.getStringArray(titlesId);
                                String[] allDescriptions = resources.getStringArray(descriptionsId);
                                String[] allTrackTypes = resources.getStringArray(trackTypesId);
                                expander.baseUrl = base.baseUrl;
                                expander.imageUrl = base.imageUrl;
                                expander.extra = base.extra;
                                expandedPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions,
                                    allTrackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build is reported even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is told first, then the expanded playlist replaces the
                            // current one before the broadcast, and only then does the optional
                            // save run, so a save failure leaves the expansion in place.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // The save records its own SAVED or ERROR_SAVING status and
                                // broadcast, replacing EXPANDED as the stored status.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is recorded before savePlaylist checks its inputs, which may turn it into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_COMMAND
                .equals(action)) {
                //-- Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued, so a cancel takes
     * effect while onHandleIntent is still busy. The cancel intent still goes to super and is
     * queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_COMMAND.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
