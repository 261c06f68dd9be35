/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, checks its age against a limit, and keeps the result in the static
 * loadedPlaylist. Expand rebuilds that stored playlist with tracks taken from four string-array
 * resources and can then save it. Save writes the stored playlist to a file, so expand and save
 * both rely on an earlier successful load or on setLoadedPlaylist. Every state change goes through
 * setStatus, which persists the status so that the static is* helpers can read it from anywhere,
 * while a cancel request sets flags from the main thread that the worker checks between steps.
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
 * IntentService queues the intents it receives and passes them to onHandleIntent one by one on a
 * single worker thread, so loads, expands and saves never overlap within one instance.
 */
public class Audio481975_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL is acted on in onStartCommand before queuing; the other three are handled by
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.action.CANCEL";

    /**
     * These results are sent with LocalBroadcastManager, so only receivers in the same process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the status as the enum constant's name under PREF_KEY_STATUS; readStatus maps it back
     * with valueOf.
     */
    private static final String SHARED_PREFS = "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance and is what later expand and save
     * requests and getLoadedPlaylist work from.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set only by a cancel request, and it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Current state of the manager; also persisted to shared preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio481975_PlaylistManager() {
        super("Audio481975_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, which accepts any age when maxAge <=
     * 0.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio481975_PlaylistManager.ACTION_LOAD, null, context, Audio481975_PlaylistManager.class);
        intent.putExtra(Audio481975_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio481975_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


	/**
	 * Returns null when the loader was cancelled or failed, when the file is stale, missing or
	 * unreadable. In the cancelled case the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        // Stored in the field before loading starts so that a cancel arriving mid-load can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null){
            try {
                // The time is taken before the read, and age is now minus the file's timestamp;
                // for example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the age
                // is over the limit and the status becomes STALE. A negative age (timestamp in the
                // future) is also STALE unless maxAge <= 0.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())){
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0 || (age >= 0 && age <= maxAge))){
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else{
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if (sp != null && sp.contains(PREF_KEY_STATUS)){
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This is the common prefix of the action and broadcast strings above.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev750002.app913480.Audio481975.PlaylistManager.";
    }


    /**
     * Lets other code supply the playlist that later expand and save requests use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio481975_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

	/**
	 * Bad input is rejected before the status changes to SAVING. The error broadcast carries
	 * ERROR_SAVING and the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The field is replaced by a saving loader; onDestroy leaves the loader alone while the
        // status is SAVING, so it is not marked cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null){
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field is set first, then commit() writes synchronously, so readStatus calls
     * from other threads see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
            this.status = status;
            SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putString(PREF_KEY_STATUS, status.name());
                    editor.commit();
                }
            }
    }

    /**
     * EXTRA_STATUS is the current status, so every caller sets the failure status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist(){
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return Audio481975_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Audio481975_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = Audio481975_PlaylistManager.readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The builder is cancelled in every case, but the loader is not marked cancelled while the
     * status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so isLoadingOrExpanding reports true
                // for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 h = 86,400,000 ms; createLoadIntent always
                // passes 0, meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested first because a cancelled load also returns null, and
                    // it would otherwise be reported as not loaded. The cancelled flag may be set
                    // during the load by onStartCommand, and a cancelled builder left from an
                    // earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        if (newPlaylist != null) {
                            // The shared playlist is replaced only on success, so a failed or
                            // stale load keeps the previous one.
                            loadedPlaylist = newPlaylist;
                            intentToSend.putExtra(EXTRA_FILENAME, filename);
                            intentToSend.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intentToSend);
                        }
                    } else {
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intentToSend.putExtra(EXTRA_STATUS, status.name());
                        intentToSend.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentToSend);
                    }
                } else {
                    // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other helpers report it
                // while the tracks are built.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (originalPlaylist != null){
                    // Each resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so the caller must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns off saving after expanding.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlistId = originalPlaylist.id;
                    // A cancel that arrived before building starts ends the request here,
                    // reporting the original playlist's id.
                    if (cancelled){
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    if (originalPlaylist != null){
                        Resources resources = this.getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Assigned to the field before addTracks runs so that onStartCommand
                            // or onDestroy can cancel a build in progress.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist
                                    .id, originalPlaylist.title);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist copies the title, author, description and image
                                // URL from the original; only its tracks come from the resources.
                                playlistBuilder.title = originalPlaylist.title;
                                playlistBuilder.author = originalPlaylist.author;
                                playlistBuilder.description = originalPlaylist.description;
                                playlistBuilder.imageUrl = originalPlaylist.imageUrl;
                                // The four arrays are passed in parallel order: file, title,
                                // description and track type for each track.
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancellation is checked before its result, so a cancelled
                    // build is reported as CANCELLED_EXPANDING and not EXPANDED.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the shared playlist is then replaced and
                        // PLAYLIST_EXPANDED is sent with its id.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent intentToSend = new Intent();
                        intentToSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                        if (newPlaylist != null) {
                            loadedPlaylist = newPlaylist;
                            intentToSend.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intentToSend);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding){
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else{
                    // Without a loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist newPlaylist = null;
                newPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent is delivered, so a cancel takes effect
     * without waiting behind queued work. The cancel intent still goes to super and is queued, and
     * onHandleIntent then does nothing with it. stopSelf leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null){
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
