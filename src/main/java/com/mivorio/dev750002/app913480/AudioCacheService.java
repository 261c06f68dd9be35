/*
 * Keeps an in-memory audio cache map keyed by URI and drives four helper services through local
 * broadcasts: a downloader fetches files, a saver writes a map to a named cache file, a loader
 * reads one back, and an updater records downloads that belong to a cache file other than the
 * current one. Each helper's results arrive at a matching inner receiver. The receiver updates the
 * current map, the in-flight names, the download counter and the change timestamps, then
 * rebroadcasts an AudioCache event for local listeners. A static registry maps cache filenames to
 * maps, and startSaver registers a map there before it starts the saver. Receivers are registered
 * in onCreate and unregistered in onDestroy, before a final save of pending changes. While any
 * counted download is running the service stays in the foreground with a progress notification.
 */
package com.mivorio.dev750002.app913480;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides its own API, it implements CacheStatusSink through setProgress and setStatus, which
 * forward to the current map and do nothing once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStatusSink {
    /**
     * The current cache. switchCache and merge-and-delete loads replace it, and onDestroy sets it
     * to null, so every public accessor below checks for null first.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose downloads this service is tracking. It is created lazily and reset to null when
     * it empties, so null simply means none; isDownloading accepts null.
     */
    private Set<String> downloadingFiles;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to, empty until setCurrentCache picks one. It
     * is put on downloader intents, and FileDownloaderReceiver compares results against it to
     * decide whether they belong to the current cache.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver drops a second save for the same name while
     * it runs. It starts as null until onCreate sets it, and equals(null) is simply false.
     */
    private String savingFilename;
    /**
     * Name of the load started by startLoader that is still in flight, or empty. Loads started by
     * preloadCache do not set it.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save ends. Every branch of the saver receiver starts it and
     * clears it, and startLoader clears it when it starts that name itself, so it is not loaded
     * twice.
     */
    private String pendingFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of started downloads whose terminal broadcast has not yet been handled. It is never
     * left below zero, and reaching zero saves pending changes and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Static, so it is shared by every instance in the process and survives a destroyed service.
     * It is null until the first registerMap call, and getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Wall-clock milliseconds of the latest status change or applied load, compared with
     * lastSaveTime in hasPendingChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts and copied into lastSaveTime only when that save reports SAVED. For
     * example, if a save starts at 1000, a change lands at 1500 and SAVED arrives at 2000, then
     * lastSaveTime becomes 1000, which is still below 1500.
     */
    private long saveStartTime;

    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private StatusListener externalListener;

    /**
     * A null or empty name is ignored, a null map removes the entry, and otherwise the map
     * replaces whatever was registered under that name. For example, registerMap("a", m) followed
     * by registerMap("a", null) leaves nothing under "a".
     */
    public static void registerMap(String filename, AudioCacheMap map){
        if(null==filename || 0==filename.length()){
            return;
        }
        if(null==cacheMaps){
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(null==cacheMaps){
            return;
        }
        // Removing by a null map lets a caller drop a registration without needing the old map.
        if(null==map) {
            cacheMaps.remove(filename);
        }else{
            cacheMaps.put(filename, map);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename){
        if(null==filename || 0==filename.length()){
            return null;
        }
        if(null==cacheMaps){
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast whose
     * message is built from a string resource with the path.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String path, boolean deleted) {
            if(deleted){
                broadcastDeleted(uri, path);
            }else{
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Installed on the current map as its status listener, so every state change made through the
     * map ends up here.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            // Stamping the time makes hasPendingChanges true, which is what lets saveIfChanged and
            // the ONLY_IF_CHANGED save actually write the change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();

            intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The state is sent as its enum name, so a receiver has to turn it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.mivorio.dev750002.app913480.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev750002.app913480.extra.FILE", uri);

            broadcastManager.sendBroadcast(intent);

            if(null!=externalListener){
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * mapCallback is already assigned here, because field initializers run before the constructor
     * body. The status listener, which needs broadcastManager, is attached only in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapCallback);
    }

    /**
     * Saves the current map under currentFilename. startSaver returns without doing anything while
     * that name is empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if(hasPendingChanges()){
            startSaver(currentFilename, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent and every receiver registered by this service goes through this
        // instance, so it must be set before any status change fires.
        broadcastManager =  LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android 8 on, a notification needs a channel. The "audio_cache" id here must match
        // the one getNotificationBuilder uses. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a Notification Channel
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Makes sure onCreate always ends with a real, writable map. The EMPTY instance is
        // replaced in the same way as null.
        if(null==cacheMap || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // Attached here rather than in the constructor because the callback broadcasts through
        // broadcastManager, which has only just been set.
        cacheMap.statusListener = statusCallback;

        // Each receiver's filter lists exactly the actions its onReceive branches on. onDestroy
        // unregisters all four receivers and sets them back to null.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in flight, so the first startSaver call
                // is not blocked.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // The same reset for loads, so the first startLoader call is not blocked.
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * START and SET_ITEM are accepted but do nothing, and an action matching no branch is ignored.
     * The intent and its action are dereferenced directly, so both must be non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.START")){
        }else if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.SAVE_CACHE")){
            // A missing or empty FILENAME falls back to currentFilename. Whatever name is chosen,
            // saveCache writes the current map under it, even when the name differs from
            // currentFilename.
            String currentFile = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");
            if(null==currentFile||0==currentFile.length()){
                currentFile = currentFilename;
            }
            if(null!=currentFile && currentFile.length()>0){
                // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
                // came after the last confirmed save. Without the extra it defaults to false and
                // always saves.
                boolean changesOnly = intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.ONLY_IF_CHANGED", false);

                if (!changesOnly || hasPendingChanges()) {
                    saveCache(currentFile);
                }
            }
        }else if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.LOAD_CACHE")){
            // Only starts the loader. The LOADED result is applied to the current map only if the
            // name is still currentFilename when the result arrives.
            String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");
            if(null==filename || 0==filename.length()){
                filename = currentFilename;
            }
            if(null!=filename && filename.length()>0){
                startLoader(filename);
            }
        }else if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.SET_ITEM")){
        }else if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD")){
            // Missing booleans default to false and a missing autoplay intent is null. The boolean
            // result of downloadFile is not used here.
            String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT");

            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        }else if(action.equals("com.mivorio.dev750002.app913480.AudioCache.action.DELETE")){
            String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");

            deleteCache(uri);
        }

        // After the system kills the service, it is not recreated to receive a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so no saver, loader or downloader result reaches a
     * service that is being torn down. savingFilename is cleared before saveIfChanged, so a save
     * of the same name already in flight does not block this final one.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because startSaver registers the map in the
        // static registry, which outlives this instance.
        saveIfChanged();

        // The map may stay in the registry and be reused by another instance, so its callbacks
        // must no longer point at this destroyed service.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    private boolean hasPendingChanges() {
        // True when a status change came after the last confirmed save. lastChangeTime is set in
        // statusCallback and after loads; lastSaveTime is set only when the saver reports SAVED
        // for the filename in flight, to the time that save was started, so changes made while it
        // ran stay pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused for every download notification. Values set on it
     * persist between builds, so the progress from the last PROGRESS broadcast is still set when
     * downloadFile next builds it with empty text.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(null==notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the named file's map current and records the name in currentFilename.
     */
    private void switchCache(String filename, boolean restore){
        AudioCacheMap newMap = getCacheMap(filename);

        // With nothing registered under the name, a fresh empty map becomes current, is
        // registered, and a load is started to fill it. When LOADED comes back for this name,
        // switchCache runs again with restore true.
        if(null== newMap){
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = statusCallback;
            registerMap(filename, cacheMap);
            startLoader(filename);
        }else {
            newMap.deleteListener = mapCallback;
            newMap.statusListener = statusCallback;
            // With restore true, the entries of the outgoing map are merged into the registered
            // one. This is skipped when the two are the same object, for example when LOADED finds
            // the fresh map from the branch above still registered.
            if(restore && null!= cacheMap && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, after any load has been started, so the loader receiver compares LOADED
        // results against the new name.
        currentFilename = filename;
    }

    /**
     * Always saves the current map, whatever name is passed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }


    /**
     * A null or empty name, or a null map, is ignored. A save of the name already being saved is
     * dropped; its changes stay pending because lastSaveTime is not moved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if(null == filename || filename.length()==0 || null==map){
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent saveService = new Intent(this, AudioCacheSaver.class);

        // The map is registered under the filename before the saver starts, so the map can be
        // looked up by that name from the static registry.
        registerMap(filename, map);

        saveService.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded now so that, on SAVED, lastSaveTime reflects when the write began rather than
        // when it finished.
        saveStartTime = System.currentTimeMillis();

        // On Android 8 and later this uses startForegroundService, otherwise startService.
        ContextCompat.startForegroundService(this, saveService);
    }

    /**
     * A null or empty name is ignored, and a load of the name already in flight is dropped until
     * its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears loadingFilename.
     */
    final void startLoader(String filename) {
        if (null == filename || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent loaderService = new Intent(this, AudioCacheLoader.class);

        loaderService.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);
        loadingFilename = filename;

        // The loader is started as a normal service, not a foreground one.
        startService(loaderService);

        // If this name was waiting for a save to end, starting it here takes it out of the queue,
        // so the saver receiver does not start it a second time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Being a set, adding a URI that is already present changes nothing, so each URI is tracked at
     * most once.
     */
    private void addDownloading(String uri) {
        if(null== downloadingFiles) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(uri);
    }

    /** Frees a counted download's slot; the last one saves the cache and leaves the foreground. */
    private void releaseDownload(String uri) {
        if(null!= downloadingFiles){
            downloadingFiles.remove(uri);
            if(downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
        // The counter is decremented even when the URI was not in the set. The clamp keeps extra
        // terminal broadcasts from driving it negative. For example, with two downloads the first
        // release takes it from 2 to 1 and the notification stays; the second takes it to 0, saves
        // any changes and removes the notification.
        --activeDownloads;
        if(activeDownloads<=0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * False for a null URI or when nothing is being tracked.
     */
    final boolean isDownloading(String uri) {
        return null!= downloadingFiles&&null!= uri&& downloadingFiles.contains(uri);
    }
    /**
     * Downloads with no overwrite and no autoplay; the return value is that of downloadFile.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Does nothing without a map or for a null or empty URI.
     */
    public final void cancelDownload(String uri) {
        if(null== cacheMap || null==uri || uri.length()==0){
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(uri);

        // Only items still QUEUED or DOWNLOADING in the current map are cancelled. The slot is
        // released later, when the downloader answers with CANCELLED, not here.
        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

            Intent intent = new Intent("com.mivorio.dev750002.app913480.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);

            intent.putExtra("com.mivorio.dev750002.app913480.extra.TIMESTAMP", System.currentTimeMillis());
            // Tags the request with the current cache name, so the CANCELLED that comes back
            // counts as belonging to the current cache.
            intent.putExtra("com.mivorio.dev750002.app913480.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * Sends an ERROR with an empty FILE and no message, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the URI, unlike broadcastError.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev750002.app913480.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both the DOWNLOADED and the updater's SAVED results announce a finished download to local
     * listeners through this method.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the FILENAME is the cache file, not a
     * URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load is applied and after a merge-and-delete load has been merged into
     * the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates only the current map; progress for other caches is dropped.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if(null!=cacheMap) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Goes through the map, so a real change fires statusCallback and stamps lastChangeTime.
     */
    @Override
    public final void setStatus(String uri, CacheItem.CacheState state) {
        if(null!=cacheMap) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * The filename must be non-null. This loads another cache file with MERGE_AND_DELETE, so its
     * entries are merged into the current map and the file is deleted.
     */
    public final void preloadCache(String filename) {
        if(filename.length()>0) {
            boolean notfound = false;

            if(filename.length()>0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if(null != prefs) {
                    // A name marked not-found is never preloaded again, since markNotFound only
                    // ever writes true and only that key is read here.
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The loader is started directly rather than through startLoader, so loadingFilename
            // is not set and duplicate requests are not suppressed.
            if(!notfound && !filename.equals(currentFilename)){
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);

                // The flag is carried on the loader's result broadcasts, and the loader receiver
                // uses it to pick the merge branches.
                intent.putExtra("com.mivorio.dev750002.app913480.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * The filename must be non-null; an empty name does nothing and the current name returns at
     * once.
     */
    public final void setCurrentCache(String filename) {
        if(filename.length()>0) {
            if(null!=cacheMap) {
                if(filename.equals(currentFilename)){
                    return;
                }
                // When no cache has been chosen yet there is nothing to save, so the switch merges
                // the entries collected so far into the new cache instead of losing them.
                if(null==currentFilename||currentFilename.length()<=0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered under its own name and saved there before the
                // switch, which is why this path switches with restore false.
                registerMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null, which switches without saving.
            switchCache(filename, false);
        }
    }

    /**
     * These accessors return a neutral value (false, "" or nothing) when no map is present,
     * instead of failing.
     */
    public final boolean isCached(String key) {
        if(null==cacheMap) {
            return false;
        }
        return cacheMap.isCached(key);
    }

    public final boolean isPending(String key) {
        if(null==cacheMap) {
            return false;
        }
        return cacheMap.isPending(key);
    }

    @SuppressWarnings("unused")
    public final String getCachePath(String key) {
        if(null==cacheMap) {
            return "";
        }
        return cacheMap.getFilePath(key);
    }

    public final void setDownloaded(String key, boolean value) {
        if(null==cacheMap) {
            return;
        }
        cacheMap.setDownloaded(key, value);
    }

    public final void setPlaybackPosition(String key, int position) {
        if(null==cacheMap) {
            return;
        }
        cacheMap.setPlaybackPosition(key, position);
    }

    /**
     * Returns true when the URI is already being downloaded, when it is already on disk, or when a
     * download was started. It returns false for a null or empty URI, when there is no map, or
     * when caching is disabled.
     */
    public final boolean downloadFile(String uri,
                                boolean overwrite,
                                boolean autoplay,
                                PendingIntent autoplayIntent) {
        // A URI already being tracked is not started again and is not counted again.
        if(isDownloading(uri)){
            return true;
        }
        if (null != cacheMap && null != uri && uri.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again. overwrite=true always downloads.
            if(!overwrite && cacheMap.isCached(uri)){
                String path = cacheMap.getFilePath(uri);

                if(new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();

                    broadcast.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
                    broadcast.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcast);

                    return true;
                }
            }
            // With caching disabled, nothing is queued and the method returns false.
            if (CacheSettings.isEnabled()) {
                // The QUEUED state is set before anything starts, which makes cancelDownload able
                // to cancel the download right away.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory if needed. The result of mkdirs is not checked, so a
                // failure shows up only through the downloader.
                new File(cacheMap.getDirectory()).mkdirs();

                // A new path is created for every request and stored in the map before the intent
                // reads it back.
                String path = cacheMap.createFilePath(uri);

                cacheMap.setFilePath(uri, path);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", cacheMap.getFilePath(uri));
                // The downloader is sent an audio Accept header and a list of MIME types marked
                // unacceptable; the list here holds only text/html.
                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", autoplay);
                // The cache name travels with the request, so the result is matched to the current
                // cache even if the service has switched caches by then.
                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUDIO_CACHE_FILENAME", currentFilename);

                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.TIMESTAMP", System.currentTimeMillis());

                if(null!=autoplayIntent){
                    downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite, whatever overwrite value was
                // passed to this method.
                downloaderIntent.putExtra("com.mivorio.dev750002.app913480.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                downloaderIntent.putStringArrayListExtra("com.mivorio.dev750002.app913480.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Every download request that starts the downloader adds one to the counter. The
                // terminal broadcasts (DOWNLOADED, CANCELLED, ERROR, and the updater's results)
                // subtract one. When it reaches zero the counter is clamped, pending changes are
                // saved, and the foreground notification is removed.
                ++activeDownloads;
                // Uses the same notification id that PROGRESS updates pass to notify, so those
                // updates replace this notification.
                startForeground(R.id.audio_download_notification, notification);

                startService(downloaderIntent);

                // The URI is tracked only after the downloader has been started.
                addDownloading(uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns false with no map, a null or empty URI, caching disabled, or a URI that is not
     * cached. It returns true otherwise, even though the file deletion finishes asynchronously. An
     * empty stored path returns true and changes nothing.
     */
    public final boolean deleteCache(final String uri) {
        if(null== cacheMap || null==uri || uri.length()==0){
            return false;
        }
        if(!CacheSettings.isEnabled()){
            return false;
        }

        if(cacheMap.isCached(uri)) {
            final String path = cacheMap.getFilePath(uri);

            if(null!=path && path.length()>0){
                if(new File(path).exists()){
                    // The file is removed by FileDeleteTask with this path. The entry is reset only
                    // when the callback reports the deletion.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if(deleted){
                                // The entry is kept, but marked as not downloaded and set back to
                                // READY.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);

                                broadcastDeleted(uri,path);
                            }else{
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);

                    return true;
                }
                // If the file is already gone, the entry is reset at once and no DELETED broadcast
                // is sent.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setState(uri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {
        if(null!= cacheMap){
            return cacheMap.getItem(uri);
        }
        // Returns CacheItem.empty() rather than null when there is no map.
        return CacheItem.empty();
    }

    /**
     * Uses the same preferences file and "notfound_" key prefix that preloadCache reads. A null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(null==filename||0==filename.length()){
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

        if(null!=prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if(null!=editor){
                editor.putBoolean("notfound_"+filename, true);
                // apply() writes to disk asynchronously and does not report failure.
                editor.apply();
            }
        }
    }

    /**
     * Handles both normal loads started by startLoader and merge-and-delete loads started by
     * preloadCache; the MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(null!=action) {
                if("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.LOADED".equals(action)){
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    if(null!=filename&&filename.length()>0){
                        // A merge result for the current file is ignored, and so is one with no
                        // map registered under its name.
                        if(intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.MERGE_AND_DELETE", false)){
                            if(null!=filename && filename.length()>0 && !filename.equals(currentFilename)){
                                AudioCacheMap map = getCacheMap(filename);

                                if(null!=map){
                                    // merge the current cache into the loaded one and make it current
                                    if(null!=map){
                                        map.deleteListener = mapCallback;
                                        map.statusListener = statusCallback;
                                        if(map!=cacheMap && null!=cacheMap) {
                                            map.mergeFrom(cacheMap);
                                        }
                                        cacheMap = map;
                                        // Registering the merged map under currentFilename means
                                        // the next save of the current cache writes the merged
                                        // entries.
                                        registerMap(currentFilename, cacheMap);
                                    }
                                    // the merged cache file is no longer needed
                                    File cacheFile = getFileStreamPath(filename);
                                    String cacheFilename = cacheFile.getAbsolutePath();

                                    // The result of the delete is ignored.
                                    if(cacheFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                            }
                                        });
                                        deleteTask.execute(cacheFilename);
                                    }

                                    // Marking the name as not found stops preloadCache from
                                    // loading this already-merged file again.
                                    markNotFound(AudioCacheService.this, filename);

                                    if(null!=filename&&filename.length()>0){
                                        if(null!=cacheMaps){
                                            // Drops the loaded file's registration, because its
                                            // map now lives under currentFilename.
                                            cacheMaps.remove(filename);
                                        }
                                    }

                                    // The merged content counts as unsaved, so saveIfChanged or an
                                    // ONLY_IF_CHANGED save will write it.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }else {
                            // A normal load is applied only if its file is still the current
                            // cache. A result for a file the service has since switched away from
                            // is ignored, but it still ends the load in flight.
                            if (filename.equals(currentFilename)) {
                                // switchCache looks up the map registered under this name. If it
                                // is a different object from the current one, the current entries
                                // are merged into it and it becomes current; otherwise nothing is
                                // merged.
                                switchCache(filename, true);
                                if(filename.equals(pendingFilename)) {
                                    pendingFilename = "";
                                }
                                // Marks the loaded state as a change, so it gets saved the next
                                // time a save is triggered.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                            // Clearing the in-flight name lets a later startLoader for the same
                            // file go through.
                            if (filename.equals(loadingFilename)) {
                                loadingFilename = "";
                            }
                        }
                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                    // Only the load in flight is reported as cancelled. Merge loads never set
                    // loadingFilename, so their cancels are ignored unless the names happen to
                    // match.
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    if(null!=filename&& filename.equals(loadingFilename)){
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)
                        || "com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.ERROR".equals(action)){
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    // For a merge load, only FILE_NOT_FOUND marks the name. An ERROR is dropped
                    // without marking, so a later preloadCache may try that file again.
                    if(intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.MERGE_AND_DELETE", false)){
                        if("com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                            markNotFound(AudioCacheService.this, filename);
                        }
                    }else{
                        // A normal failure sends the generic ERROR only for the load in flight.
                        // Both actions are handled the same way.
                        if(null!=filename&& filename.equals(loadingFilename)){
                            switch(action) {
                                case "com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.FILE_NOT_FOUND":
                                case "com.mivorio.dev750002.app913480.AudioCacheLoader.broadcast.ERROR":
                                    broadcastError();
                                    break;
                            }
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }


    /**
     * Each result is applied only when it is for the save in flight, so a stale result from an
     * earlier save is ignored. All three branches clear savingFilename and then start any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(null!=action) {
                if("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.SAVED".equals(action)){
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    if(null!=filename&& filename.equals(savingFilename)){
                        // For example, with a save started at 100, a change at 150 and SAVED at
                        // 200, lastSaveTime becomes 100, which is less than 150, so the change
                        // stays pending.
                        lastSaveTime = saveStartTime;

                        Intent broadcast = new Intent();

                        broadcast.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.mivorio.dev750002.app913480.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);

                        savingFilename = "";
                        // A load queued in pendingFilename waits until the save has ended,
                        // whatever the outcome.
                        if(null!=pendingFilename&&pendingFilename.length()>0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    if(null!=filename&& filename.equals(savingFilename)){
                        // lastSaveTime is not moved, so every change stays pending after a
                        // cancelled save.
                        broadcastCancelled(filename);

                        savingFilename = "";
                        if(null!=pendingFilename&&pendingFilename.length()>0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheSaver.broadcast.ERROR".equals(action)){
                    String filename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FILENAME");

                    if(null!=filename&& filename.equals(savingFilename)){
                        // Likewise, a failed save leaves hasPendingChanges unchanged.
                        broadcastError();

                        savingFilename = "";
                        if(null!=pendingFilename&&pendingFilename.length()>0) {
                            startLoader(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Every branch reads the FROM_URI extra and ignores a null or empty one. cacheMap is used
     * without a null check, which relies on the receiver being unregistered before onDestroy
     * clears the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // currentCache is true only when the download was started for the cache that is
            // current now. Results for any other cache touch the current map only if it reports
            // the URI as pending.
            String downloaderFilename = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = false;

            if(null!=downloaderFilename && downloaderFilename.equals(currentFilename)){
                currentCache = true;
            }
            if(null!=action) {
                if("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                    String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");

                    if(null!=uri && uri.length()>0){
                        if(currentCache || cacheMap.isPending(uri)) {
                            String path = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.TO_PATH");

                            // Marks the URI as tracked too, so a download reported by the
                            // downloader is handled like one started by downloadFile when its
                            // terminal result arrives.
                            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                            addDownloading(uri);

                            Intent broadcast = new Intent();

                            broadcast.setAction("com.mivorio.dev750002.app913480.AudioCache.broadcast.DOWNLOADING");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
                            broadcast.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", path);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

                if("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                    String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");
                    boolean updateCache = false;

                    if(null!=uri && uri.length()>0){
                        if(currentCache || cacheMap.isPending(uri)) {
                            String path = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.TO_PATH");

                            // The downloaded flag and the DOWNLOADED state are both set in the map
                            // that handles the result; the state change reaches statusCallback.
                            cacheMap.setDownloaded(uri, true);
                            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                            // If the autoplay intent has been cancelled, send throws
                            // CanceledException, which is swallowed, so the download still
                            // completes.
                            if(intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false)){
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT");

                                if(null!=autoplayIntent){
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ignore) {
                                    }
                                }
                            }
                            // Computed before the URI is removed from the set at the next step,
                            // because isDownloading would return false afterwards.
                            if(currentCache||isDownloading(uri)){
                                updateCache = true;
                            }
                            if(null!= downloadingFiles) {
                                downloadingFiles.remove(uri);
                                if(downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }

                            broadcastDownloaded(uri, path);

                            // The same release as releaseDownload, done inline after the
                            // DOWNLOADED broadcast.
                            if(updateCache){
                                --activeDownloads;
                                if(activeDownloads<=0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // A result for another cache is forwarded to the updater even if the
                        // current map has handled it as pending. In that case the URI was already
                        // removed from the set above, so the updater's SAVED only rebroadcasts and
                        // does not release a second slot.
                        if(!currentCache){
                            // the download belongs to another cache file, let the updater record it there
                            String path = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.TO_PATH");
                            String cacheFilename = downloaderFilename;

                            if(null!=cacheFilename&&cacheFilename.length()>0) {
                                if(null!=uri&&uri.length()>0) {
                                    if(null!=path&&path.length()>0) {
                                        Intent updaterIntent = new Intent("com.mivorio.dev750002.app913480.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                        if(null!=intent){
                                            // All of the downloader's extras, including any
                                            // autoplay extras, are copied across before the cache
                                            // name, KEY and PATH are set.
                                            updaterIntent.putExtras(intent.getExtras());
                                        }
                                        updaterIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUDIO_CACHE_FILENAME", cacheFilename);

                                        updaterIntent.putExtra("com.mivorio.dev750002.app913480.extra.KEY", uri);
                                        updaterIntent.putExtra("com.mivorio.dev750002.app913480.extra.PATH", path);

                                        // On Android 8 and later the updater is started as a
                                        // foreground service, the same way as the saver.
                                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only downloads for the current cache, or ones pending in it, update the
                // notification.
                if("com.mivorio.dev750002.app913480.FileDownloader.broadcast.PROGRESS".equals(action)){
                    String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");

                    if(null!=uri && uri.length()>0){
                        if(currentCache || cacheMap.isPending(uri)) {
                            long progressBytes = intent.getLongExtra("com.mivorio.dev750002.app913480.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.mivorio.dev750002.app913480.extra.TOTAL_BYTES", 0L);
                            String filePath = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.TO_PATH");
                            String filename = "";

                            if(null!=filePath) {
                                filename = filePath;
                                // The notification shows the last path segment. "/cache/a.mp3"
                                // becomes "a.mp3", a backslash is tried when there is no slash,
                                // and a path with neither is shown whole.
                                int pos = filename.lastIndexOf('/');

                                if(pos<0){
                                    pos = filename.lastIndexOf('\\');
                                }
                                if(pos>=0){
                                    filename = filename.substring(pos+1);
                                }
                            }

                            Notification notification = getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();

                            // Sent under the id used by startForeground, so it replaces the
                            // foreground notification in place.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
                if("com.mivorio.dev750002.app913480.FileDownloader.broadcast.CANCELLED".equals(action)){
                    String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");

                    if(null!=uri && uri.length()>0){
                        if(currentCache || cacheMap.isPending(uri)) {
                            // The CANCELLED state is recorded only in the current map's context;
                            // the slot release below does not depend on it.
                            cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        }
                        // The same accounting as for DOWNLOADED: one slot is released, and the
                        // last one saves and leaves the foreground. This holds for a download
                        // started under a cache the service has since switched away from.
                        if(currentCache||isDownloading(uri)) {
                            releaseDownload(uri);
                        }
                    }
                }
                if("com.mivorio.dev750002.app913480.FileDownloader.broadcast.ERROR".equals(action)){
                    String uri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");

                    if(null!=uri && uri.length()>0){
                        if(currentCache || cacheMap.isPending(uri)) {
                            cacheMap.setState(uri, CacheItem.CacheState.ERROR);

                            // The error text comes from the downloader's ERROR_MESSAGE extra.
                            String errorMessage = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE");

                            // Without a message the generic ERROR is sent. Otherwise the message
                            // is put in the ERROR_MESSAGE extra and the URI in FILE.
                            if(null==errorMessage||errorMessage.length()<=0) {
                                broadcastError();
                            }else{
                                broadcastErrorMessage(uri, errorMessage);
                            }
                        }
                        // A failed download releases its slot the same way as a finished one,
                        // also when it was started under a cache the service has since left.
                        if(currentCache||isDownloading(uri)) {
                            releaseDownload(uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that belong to another cache file. Each branch
     * ignores a null or empty KEY, and only URIs still being tracked release a download slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(null!=action) {
                if("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                    String key = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.KEY");

                    if(null!=key&&key.length()>0){
                        String filePath = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.PATH");

                        // Autoplay works as in the DOWNLOADED branch: the intent is sent if
                        // present, and a cancelled intent is ignored.
                        if(intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false)){
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT");

                            if(null!=autoplayIntent){
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // While the key is still tracked, the slot is released inline here, with
                        // the DOWNLOADED broadcast sent between removal and the counter decrement.
                        if(isDownloading(key)){
                            if(null!= downloadingFiles){
                                downloadingFiles.remove(key);
                                if(downloadingFiles.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }

                            broadcastDownloaded(key, filePath);

                            --activeDownloads;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }else {
                            // An untracked key still announces the download but does not touch the
                            // counter.
                            broadcastDownloaded(key, filePath);
                        }

                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                    String key = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.KEY");

                    if(null!=key&&key.length()>0) {
                        // A cancelled or failed update only releases the slot; no broadcast is
                        // sent to listeners.
                        if (isDownloading(key)){
                            releaseDownload(key);
                        }
                    }
                }else if("com.mivorio.dev750002.app913480.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                    String key = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.KEY");

                    if(null!=key&&key.length()>0) {
                        if (isDownloading(key)) {
                            releaseDownload(key);
                        }
                    }
                }
            }
        }
    }
}
