/*
 * Runs playlist work on an IntentService worker thread and reports each outcome through
 * LocalBroadcastManager. onHandleIntent dispatches on the action: LOAD reads a playlist file
 * through a PlaylistLoader, EXPAND builds a new playlist from the static loadedPlaylist plus four
 * string-array resources, and SAVE writes loadedPlaylist to a file. Each step records a
 * PlaylistStatus with setStatus, which keeps it in a field and in shared preferences, so the
 * static getStatus helpers can read it without a service instance. CANCEL is acted on in
 * onStartCommand on the main thread, marking the loader and expander cancelled while
 * onHandleIntent checks them after the work returns.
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

public class Audio481899_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it, so they act on whatever playlist was last loaded, expanded or
     * set through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts at UNKNOWN for each instance, whereas the copy in shared preferences keeps the last
     * value any instance wrote.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio481899_PlaylistManager() {
        super("Audio481899_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which only runs when
     * maxAgeMillisecs is above 0. The extra keys lack the Audio481899 segment the action strings
     * carry, so senders must use these exact keys.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.LOAD", null, context, Audio481899_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * This prefix matches the action and broadcast strings but not the extra keys.
     */
    public static String getPrefix() {
        return "com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty filename
                // goes LOADING then ERROR_LOADING and sends an ERROR broadcast.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit defaults to 86400000 ms, which is 24 × 60 ×
                // 60 × 1000, one day; createLoadIntent always passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result because loadPlaylist returns null on a
                // cancelled load without setting a status, which would otherwise leave LOADING
                // stored; a cancelled load reports CANCELLED_LOADING even if a playlist came back.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // loadedPlaylist is replaced before sendBroadcast, so a receiver calling
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result that was not cancelled carries the status loadPlaylist set,
                    // STALE, NOT_FOUND or ERROR_LOADING, in a PLAYLIST_NOT_LOADED broadcast rather
                    // than an ERROR one.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once so the whole expansion works on one playlist even if
                // setLoadedPlaylist runs meanwhile.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    boolean shouldSave = false;
                    // A missing resource id stays 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                    // Saves only when SAVE_AFTER_EXPANDING is true and the filename is neither
                    // null nor empty.
                    if (!(filename == null || "".equals(filename) || !intent.getBooleanExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        shouldSave = true;
                    }
                    // A CANCEL received before expansion starts ends it here with
                    // CANCELLED_EXPANDING and the source playlist's id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            // The builder is stored in the field before addTracks and build run,
                            // so a CANCEL in onStartCommand or onDestroy can call cancel on it
                            // mid-build.
                            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Title, author, description and image URL are carried over from
                                // the source playlist; only the tracks come from the resources.
                                this.expander.title = sourcePlaylist.title;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // An expander cancelled during build() reports CANCELLED_EXPANDING even if it
                    // returned a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            // EXPANDED is stored and AudioService is told before the broadcast
                            // goes out.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the source one, so a later SAVE
                                // writes the expanded version.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs in the same intent after the broadcast; savePlaylist
                            // moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                            // EXPANDED does not stay stored.
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        // A null playlist without cancellation reports ERROR_EXPANDING with the
                        // source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when no playlist was loaded, so the ERROR broadcast carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist turns a null loadedPlaylist or a null or empty filename into
                // ERROR_SAVING with an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a non-null CANCEL intent is handled here; onStartCommand runs on the main thread as
        // each intent arrives, so this reaches a load or expansion already running on the worker
        // thread.
        if (!(intent == null || !"com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // The flag is never cleared, so any LOAD or EXPAND this instance handles afterwards
            // reports a cancelled status.
            this.cancelled = true;
            if (this.loader != null) {
                // The loader is cancelled by setting its state field directly, while the expander
                // is cancelled through its cancel method.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() with no start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
        // which does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // cancel a save in progress; otherwise pending or running loaders and expanders are
        // cancelled.
        boolean shouldCancelLoader = this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning());
        if (shouldCancelLoader) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the status setStatus persisted, so it reflects the last write by any instance, even
     * one that has stopped; no stored value gives UNKNOWN, and a stored string matching no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so the value is in preferences before any broadcast that
     * follows and getStatus in a receiver sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and id
     * extras are left out only when null, so an empty filename is still sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when loading is cancelled, fails, is stale or the file is missing; the reason
     * is recorded through setStatus, except for a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The loader goes into the field before load runs so onStartCommand and onDestroy can
        // cancel it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            long millisecsSinceEpochWhenStarted = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // timeDelta is the stored playlist's age at load start; with maxAgeMillisecs 86400000
            // and a timestamp 90000000 ms earlier, 90000000 exceeds 86400000 and the result is
            // STALE, and a timestamp after the start gives a negative delta, also STALE.
            long timeDelta = millisecsSinceEpochWhenStarted - this.loader.timestamp;
            if (maxAgeMillisecs > 0 && (timeDelta < 0 || timeDelta > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.createPlaylist(this);
            // FRESH is stored and AudioService notified before returning, while the
            // PLAYLIST_LOADED broadcast is left to onHandleIntent.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Only the catch paths reach here, and playlist is still null on both.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader wrapping the playlist replaces the field while the status is SAVING,
        // which keeps onDestroy from cancelling it.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers read the final
            // status.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
