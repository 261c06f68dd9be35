/*
 * Runs playlist work on a background worker. LOAD reads a saved playlist and checks its age.
 * EXPAND rebuilds the current playlist with extra tracks taken from string-array resources. SAVE
 * writes the current playlist to a file. IntentService hands intents to onHandleIntent one at a
 * time, but onStartCommand sees each intent first on the main thread, which is how CANCEL reaches
 * work already in progress. Every step records its state through setStatus in both a field and a
 * private preferences file, so other components can poll it through getStatus and the is* helpers.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field shared by all instances.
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

public class Audio481939_PlaylistManager extends IntentService {
    /**
     * Shared across instances and set by LOAD, EXPAND or setCurrentPlaylist. EXPAND and SAVE read
     * it, so one of the others must run first or they end with an error status.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the main thread reads and cancels these in onStartCommand and onDestroy
     * while the worker thread creates and uses them.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Replaced by each load and each save, so a cancel only reaches the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Last status set by this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so every LOAD or EXPAND this instance handles
     * afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio481939_PlaylistManager() {
        super("Audio481939_PlaylistManager");
    }

    /**
     * Asks for a maximum age of 0, and loadPlaylist skips the staleness check for any non-positive
     * age. An intent without that extra gets the default of 86400000 ms instead, which is one day.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        String action = getPrefix() + "action.LOAD";
        Intent intent = new Intent(action, null, ctx, Audio481939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file is named after the prefix minus its trailing dot, matching
        // setStatus. With no STATUS entry yet, the result stays UNKNOWN.
        SharedPreferences sp = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action, broadcast and the preferences name are built from this string, so changing it
     * changes what senders and receivers must match.
     */
    public static String getPrefix() {
        return "com.mivorio.dev750002.app913480." + "Audio481939." + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
     * while onHandleIntent is busy with an earlier intent. The queued CANCEL itself is then a
     * no-op in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                // LOADING is recorded first so pollers see it before the file is read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An absent or empty filename fails at once with ERROR_LOADING; when it is null,
                // the error broadcast carries no filename extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked before the result because a cancelled loader returns
                    // null without setting a status, which would otherwise be reported as not
                    // loaded. A playlist that did load is still discarded if any cancel flag is
                    // set.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", playlistFilename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read current playlist data
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Each of the four resource ids names a string array. The arrays are read
                    // together and passed to addTracks in this same order.
                    int filesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // The result is only saved if the filename is neither null nor empty.
                    saveAfterExpanding = playlistFilename != null && !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the old playlist's id and title, and below it also
                            // takes its description, image, author and category. The expanded
                            // playlist therefore replaces the old one under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.category = oldPlaylist.category;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked after building, so a CANCEL that
                    // arrived during addTracks discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist != null) {
                        // AudioService is told before currentPlaylist changes and the
                        // PLAYLIST_EXPANDED broadcast goes out. The save, when asked for, comes
                        // last and sends its own PLAYLIST_SAVED or ERROR broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                // SAVE always writes currentPlaylist; savePlaylist turns a null playlist or an
                // empty filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    /**
     * Uses a fresh loader kept in playlistStore so a CANCEL can reach it. It returns the playlist
     * only when the file loaded, was not cancelled and is fresh enough. Every other path returns
     * null with the reason in the status, except plain cancellation, which leaves the status as it
     * was.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        } else {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // towards the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, playlistFilename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long ageMs = now - playlistStore.timestamp;
                    // A timestamp in the future also counts as stale. With maxAgeMillisecs
                    // 86400000, now 100000000 and timestamp 10000000, the age is 90000000, which
                    // is over the limit, so the result is STALE.
                    if (maxAgeMillisecs > 0 && (ageMs < 0 || ageMs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        p = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
    }

    /**
     * Success returns from inside the try. A null playlist, an empty filename or an IOException
     * all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore means onDestroy sees this save loader, which it leaves alone
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", playlistFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Both the field and the preferences entry are written. The entry uses a synchronous commit,
     * so a component polling getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field, so callers must set the status first. The filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is still pending or running unless the status is SAVING, so a save
        // in progress is not cut short. An unfinished builder is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
