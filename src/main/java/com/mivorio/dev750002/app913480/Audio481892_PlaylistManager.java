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
 * Loads, expands and saves playlists on the IntentService worker thread. Each step's status is
 * written to shared preferences so other components can read it, and results go out as local
 * broadcasts.
 */
public class Audio481892_PlaylistManager extends IntentService
{

    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance.
     */
    private static Playlist currentPlaylist = null;
    private volatile boolean cancelled;

    public Audio481892_PlaylistManager()
    {
        super("Audio481892_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.LOAD", null, context, Audio481892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", s);
        // A maximum age of zero disables the age check, so playlists from this intent are always
        // accepted.
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x0L);
        return intent;
    }

    private Playlist loadPlaylist(String s, long l)
    {
        loader = new Playlist.PlaylistLoader();
        // The local copy is read once, but later calls use the field, which onStartCommand may
        // reach from another thread.
        Playlist.PlaylistLoader playlistloader = loader;
        Playlist playlist = null;
        if (playlistloader != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    long l2 = l1 - loader.timestamp;
                    // Example: with a maximum age of 86400000 ms, a playlist saved 25 hours ago,
                    // or with a timestamp ahead of now, is reported as stale.
                    if (l <= 0L || l2 >= 0L && l2 <= l)
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null whenever the playlist was stale, missing, failed, cancelled or could not be read.
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        // readStatus and setStatus must share this preferences name and the "STATUS" key.
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s)
    {
        PlaylistStatus playliststatus;
        // Invalid input skips saving and falls through to the error status and broadcast.
        if (playlist == null || s == null || "".equals(s))
        {
            playliststatus = PlaylistStatus.ERROR_SAVING;
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix()+ "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", s);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        setStatus(playliststatus);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                // commit writes synchronously, so a reader in another component sees the new
                // status right away.
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+ "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // status must be set before this call, since its name goes into the broadcast.
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING counts as saving too, because an expansion may end in a save.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy()
    {
        // A loader that is saving is not cancelled while the status is SAVING, so a write in
        // progress can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if (("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.LOAD").equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s2 = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is one day; createLoadIntent always sets
                // zero instead.
                long l = intent.getLongExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s2 == null || "".equals(s2))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s2, null);
                } else
                {
                    Playlist playlist = loadPlaylist(s2, l);
                    // Cancellation is checked first, so a playlist loaded just before a cancel is
                    // discarded.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s2, null);
                    } else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(getActionPrefix()+ "broadcast.PLAYLIST_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent1.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", s2);
                            intent1.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    } else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix()+ "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing was loaded: stale, not found or a
                        // load error.
                        intent2.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", s2);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else
            if (("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.EXPAND").equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if (playlist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String s1 = playlist1.id;
                    int i = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME");
                    // A missing or empty name clears this flag.
                    boolean flag = s3 != null && !"".equals(s3);
                    boolean flag1 = intent.getBooleanExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Object obj = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        obj = null;
                        return;
                    } else
                    {
                        Playlist playlist2 = playlist1;
                        Resources resources = null;
                        if (playlist2 != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.title);
                                if (expander != null)
                                {
                                    String as[] = resources.getStringArray(i);
                                    String as1[] = resources.getStringArray(j);
                                    String as2[] = resources.getStringArray(k);
                                    String as3[] = resources.getStringArray(l1);
                                    Playlist.PlaylistBuilder playlistbuilder = expander;
                                    playlistbuilder.description = playlist1.description;
                                    playlistbuilder.imageUrl = playlist1.imageUrl;
                                    playlistbuilder.author = playlist1.author;
                                    playlistbuilder.copyright = playlist1.copyright;
                                    Playlist playlist3 = playlistbuilder.addTracks(as, as1, as2, as3).build();
                                    obj = playlist3;
                                }
                            }
                        }
                    }
                    // A cancel that arrives while building wins over a playlist that was already
                    // built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else
                    if (obj != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(((Playlist) (obj)));
                        if (obj != null)
                        {
                            Intent intent3 = new Intent();
                            intent3.setAction(getActionPrefix()+ "broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = ((Playlist) (obj));
                            intent3.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID", ((Playlist) (obj)).id);
                            broadcastManager.sendBroadcast(intent3);
                        }
                        // Saving runs only when the intent asks for it and names a file.
                        if (flag && flag1)
                            savePlaylist(((Playlist) (obj)), s3);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                    }
                }
            } else
            if (("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.SAVE").equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME"));
            } else
            {
                ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.CANCEL").equals(s);
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancel is handled here on the calling thread, because onHandleIntent runs only after the
        // current job ends. The flag and cancel calls let a running load or expansion see it.
        if (intent != null && ("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
