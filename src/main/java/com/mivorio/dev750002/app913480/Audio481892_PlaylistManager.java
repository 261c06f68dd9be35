/*
 * Background IntentService that loads, expands and saves a Playlist on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Every state change
 * goes through setStatus, which writes the PlaylistStatus name to private shared preferences so
 * the static readStatus, isLoading, isSaving and isExpanding helpers can query it from any
 * component. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE work from, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread by setting flags that the worker checks around its long steps.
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

public class Audio481892_PlaylistManager extends IntentService
{

    /**
     * Assigned in onCreate; every broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives any one service instance and is shared with every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Only CANCEL ever sets this, and nothing resets it, so later intents handled by the same
     * instance also see themselves as cancelled.
     */
    private volatile boolean cancelled;

    public Audio481892_PlaylistManager()
    {
        super("Audio481892_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 disables the age check, whereas onHandleIntent falls back to 86400000 ms (24
     * hours) when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.LOAD", null, context, Audio481892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load. A cancelled load without
     * failure leaves the status at LOADING, and the caller then detects the cancellation through
     * the loader.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so a slow load does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 1000 ms old, age is 1000 and the file
                    // is accepted; a timestamp in the future gives a negative age and STALE.
                    if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs)
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix such as "broadcast.ERROR", so receivers must
     * register the full string.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.";
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
     * or empty name, or an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus newStatus;
        if (playlist == null || filename == null || "".equals(filename))
        {
            newStatus = PlaylistStatus.ERROR_SAVING;
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, and because status is SAVING at this point, onDestroy
            // will not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix()+ "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        setStatus(newStatus);
        broadcastError(filename, null);
    }

    /**
     * The value is updated in memory first, then persisted. commit writes synchronously, so
     * readStatus called afterwards from another component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever the status field holds, so setStatus must run before this; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+ "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy()
    {
        // A loader that is saving is left running so the file write is not cut short; a pending or
        // running load is marked CANCELLED, and the expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
    {
        // Intents are dispatched by action string. Each branch sets an in-progress status first
        // and then a final status, with a matching broadcast.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over a result: even if loadPlaylist returned a
                    // playlist and set FRESH, the status becomes CANCELLED_LOADING and no loaded
                    // broadcast is sent.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()+ "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can read it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+ "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else
            if ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, never from anything
                // carried in the intent.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String playlistId = sourcePlaylist.id;
                    // Four array resource ids, defaulting to 0, name the files, titles,
                    // descriptions and track types passed together to addTracks.
                    int filesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                    // A missing or empty name clears this flag.
                    boolean hasFilename = filename != null && !"".equals(filename);
                    boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before any work, so a CANCEL that arrived earlier stops expansion
                    // with no result.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else
                    {
                        Resources resources = null;
                        if (sourcePlaylist != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.author = sourcePlaylist.author;
                                    expander.copyright = sourcePlaylist.copyright;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after building, because onStartCommand or onDestroy may cancel
                    // the expander while it runs.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()+ "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving needs both a non-empty filename and the flag; savePlaylist then
                        // moves the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (hasFilename && saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            if ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.CANCEL".equals(action))
            {
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the CANCEL intent arrives, while the worker may
        // still be busy, so cancellation reaches a load or expansion in progress.
        if (intent != null && "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and the empty CANCEL branch in
        // onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
