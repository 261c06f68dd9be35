/*
 * Tests AudioCacheService, which downloads tracks into the app cache through FileDownloader and
 * saves, loads and merges its cache map through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Each test drives the service with onStartCommand or its public methods, then
 * uses next to take the service the app started from Robolectric's record and run to start it as
 * Android would. Results arrive as local broadcasts collected by receiver and matched in await,
 * which idles the main looper and sleeps between checks because downloads run on other threads.
 * setUp starts a local HTTP server over stubs/files and points java.io.tmpdir at the app cache;
 * tearDown undoes both, destroys the controllers and clears the registered maps.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix for every action, extra and broadcast name built in these tests.
     */
    private static final String X = "com.mivorio.dev750002.app913480.";
    private static final String PLAY = X + "audio.action.PLAY";

    /**
     * Read once so tearDown can restore java.io.tmpdir, which setUp changes for the whole JVM.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private Application app;
    private StandInServer server;
    /**
     * Every controller created through newService or run is destroyed in tearDown.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Filled on the main looper by receiver and drained by await, which removes each intent it
     * returns.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory when the app starts.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the server take any free port, which url() reads back.
        server = StandInServer.start(0, new File("stubs/files"));
        IntentFilter filter = new IntentFilter();
        // The filter also carries CATEGORY_DEFAULT because the broadcasts sent by the tests add
        // that category, and an intent only matches a filter holding all its categories.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addAction(X + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        for (String filename : new String[]{"audio_cache.dat", "other.dat"}) {
            // Clearing the maps for both cache file names makes the next test start as in a new
            // process.
            AudioCacheService.registerMap(filename, null);
        }
        server.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/" + path;
    }

    private AudioCacheService newService() {
        // Created but not started; tests call onStartCommand on it directly with their own start
        // ids.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private static Intent download(String uri) {
        return new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri);
    }

    /** The next service the app started, which must be of the given class. */
    private Intent next(Class<? extends Service> type) {
        // Takes the next service start Robolectric recorded and fails if it is for another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started service as Android would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        // The recorded intent is delivered after onCreate with start id 1.
        ServiceController<T> controller = Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    /**
     * Waits for the AudioCache broadcast (or the one named from the package on), idling the main
     * looper; STATUS_CHANGE waits for the given status.
     */
    private Intent await(String action, String status) throws InterruptedException {
        // Up to 1000 rounds with 10 ms sleeps, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                // Matches the AudioCache broadcast of that name or, for names such as
                // FileDownloader.broadcast.PROGRESS, the action built from the package prefix
                // alone; a null status accepts any.
                if ((intent.getAction().equals(X + "AudioCache.broadcast." + action) || intent.getAction().equals(X + action))
                        && (null == status || status.equals(intent.getStringExtra(X + "extra.STATUS")))) {
                    // The loop returns right after the removal, so the list is not iterated once
                    // it has changed.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + action + " " + status);
        return null;
    }

    /**
     * Runs a full download and returns the cached file path carried by DOWNLOADED.
     */
    private String downloaded(AudioCacheService service, String uri) throws InterruptedException {
        service.onStartCommand(download(uri), 0, 1);
        run(FileDownloader.class);
        return await("DOWNLOADED", null).getStringExtra(X + "extra.TO_PATH");
    }

    private PendingIntent playIntent() {
        // The intent a download with AUTOPLAY fires on completion; tests then expect a PLAY start.
        return PendingIntent.getService(app, 0, new Intent(PLAY).setClassName(app, X + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = newService();
        String uri = url("tracks/remote1.mp3");
        // AUTOPLAY with its intent makes the service start PLAY once the file is in the cache.
        service.onStartCommand(download(uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", playIntent()), 0, 1);
        run(FileDownloader.class);

        String path = await("DOWNLOADED", null).getStringExtra(X + "extra.TO_PATH");
        // The file lands under cache/audio_cache and holds exactly the served bytes.
        assertTrue(path.startsWith(new File(app.getCacheDir(), "audio_cache").getPath()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/tracks/remote1.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        AudioCacheService service = newService();
        String uri = url("live");
        service.onStartCommand(download(uri), 0, 1);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        await("FileDownloader.broadcast.PROGRESS", null); // the endless stream is under way

        // Cancelling starts FileDownloader again; delivering that start as id 2 makes the running
        // downloader stop itself.
        service.cancelDownload(uri);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Taken out of the list before destroy so tearDown does not destroy it a second time.
        controllers.remove(downloader);
        downloader.destroy();

        await("STATUS_CHANGE", "CANCELLED");
        await("STATUS_CHANGE", "CANCELLED"); // again when the download thread has stopped
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        // The partly written file is removed as well.
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void missingOrHtmlAnswerEndsInError() throws Exception {
        AudioCacheService service = newService();
        // A missing file and an HTML answer both end in ERROR with no file and no cache entry
        // left.
        for (String uri : new String[]{url("tracks/missing.mp3"), url("page.html")}) {
            service.onStartCommand(download(uri), 0, 1);
            run(FileDownloader.class);
            await("ERROR", null);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileAndTheEntry() throws Exception {
        AudioCacheService service = newService();
        String uri = url("tracks/remote1.mp3");
        String path = downloaded(service, uri);

        // DELETE reports the removed path and resets the item to READY.
        service.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri), 0, 2);
        assertEquals(path, await("DELETED", null).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void cachedTrackIsReusedAndOverwriteReplacesItsFile() throws Exception {
        AudioCacheService service = newService();
        String uri = url("tracks/remote1.mp3");
        String path = downloaded(service, uri);

        // A second download of a cached uri only broadcasts ALREADY_IN_CACHE with the old path and
        // starts no FileDownloader.
        service.onStartCommand(download(uri), 0, 2);
        assertEquals(path, await("ALREADY_IN_CACHE", null).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped()); // no download notification for it

        // OVERWRITE first deletes the cached file, then downloads again to a new path.
        service.onStartCommand(download(uri).putExtra(X + "extra.OVERWRITE", true), 0, 3);
        assertEquals(path, await("DELETED", null).getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        run(FileDownloader.class);
        String newPath = await("DOWNLOADED", null).getStringExtra(X + "extra.TO_PATH");
        assertNotEquals(path, newPath);
        assertTrue(new File(newPath).exists());
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        AudioCacheService service = newService();
        String uri = url("tracks/remote1.mp3");
        String path = downloaded(service, uri);
        // SAVE_CACHE leaves the writing to AudioCacheSaver, which sends SAVED when done.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "audio_cache.dat"), 0, 2);
        run(AudioCacheSaver.class);
        await("SAVED", null);

        AudioCacheService.registerMap("audio_cache.dat", null); // a new process
        AudioCacheService restarted = newService();
        restarted.setCurrentCache("audio_cache.dat"); // as the screens do when they connect
        // LOAD_CACHE starts AudioCacheLoader, which restores the DOWNLOADED item with the same
        // file path.
        restarted.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 1);
        run(AudioCacheLoader.class);
        await("LOADED", null);
        assertTrue(restarted.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(uri).state);
        assertEquals(path, restarted.getCachePath(uri));
    }

    @Test
    public void missingOrBrokenCacheFileEndsInError() throws Exception {
        AudioCacheService service = newService();
        // Switching to a cache with no file starts a loader, and that load ends in ERROR.
        service.setCurrentCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        await("ERROR", null);

        OutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE);
        // An unknown state name makes the load fail too, and entry x is not left pending.
        out.write("{\"x\":{\"state\":\"NO_SUCH_STATE\"}}".getBytes("UTF-8"));
        out.close();
        service.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 1);
        run(AudioCacheLoader.class);
        await("ERROR", null);
        assertFalse(service.isPending("x"));
    }

    @Test
    public void preloadMergesAScreenCacheAndDeletesIt() throws Exception {
        AudioCacheService service = newService();
        String queued = url("tracks/remote1.mp3");
        // A download queued before the merge must keep its QUEUED state through it.
        service.onStartCommand(download(queued), 0, 1);
        next(FileDownloader.class);
        String uri = url("tracks/old.mp3");
        OutputStream out = app.openFileOutput("Audio481904_cache.dat", Context.MODE_PRIVATE);
        // The screen cache file holds one DOWNLOADED entry for another uri.
        out.write(("{\"" + uri + "\":{\"state\":\"DOWNLOADED\",\"fileName\":\"old.mp3\",\"downloaded\":true,\"progress\":0}}").getBytes("UTF-8"));
        out.close();

        // preloadCache merges the file into the current map and later deletes it, so the loop
        // waits up to about ten seconds for the deletion.
        service.preloadCache("Audio481904_cache.dat");
        run(AudioCacheLoader.class);
        await("LOADED", null);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(queued).state);
        File file = app.getFileStreamPath("Audio481904_cache.dat");
        for (int i = 0; i < 1000 && file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        // With the file gone, a second preload starts no service.
        service.preloadCache("Audio481904_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = newService();
        // The download is requested while other.dat is current; switching to audio_cache.dat then
        // starts a save of the old map and a load of the new one, all before the fetch runs.
        service.setCurrentCache("other.dat");
        next(AudioCacheLoader.class);
        String uri = url("tracks/remote1.mp3");
        service.onStartCommand(download(uri).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", playIntent()), 0, 1);
        Intent fetch = next(FileDownloader.class);
        service.setCurrentCache("audio_cache.dat");
        next(AudioCacheSaver.class);
        next(AudioCacheLoader.class);

        // The held fetch runs only now, and the loop waits until it starts the next service, which
        // must be AudioCacheUpdater.
        controllers.add(Robolectric.buildService(FileDownloader.class, fetch).create().startCommand(0, 1));
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        run(AudioCacheUpdater.class);
        String path = await("DOWNLOADED", null).getStringExtra(X + "extra.TO_PATH");
        // The result is recorded in other.dat, not in the current map, and autoplay still fires.
        assertFalse(service.isCached(uri));
        assertEquals(PLAY, shadowOf(app).getNextStartedService().getAction());
        AudioCacheMap other = AudioCacheMap.load(app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(path, other.getFilePath(uri));
    }

    @Test
    public void cancelOrErrorAfterACacheSwitchReleasesTheDownload() throws Exception {
        AudioCacheService service = newService();
        service.setCurrentCache("other.dat");
        next(AudioCacheLoader.class);
        // Both downloads are requested against other.dat, and the cache is switched before either
        // ends.
        String[] uris = {url("tracks/remote1.mp3"), url("live")};
        List<Intent> fetches = new ArrayList<>();
        for (String uri : uris) {
            service.onStartCommand(download(uri), 0, 1);
            fetches.add(next(FileDownloader.class));
        }
        service.setCurrentCache("audio_cache.dat");
        String[] ends = {"CANCELLED", "ERROR"};
        for (int i = 0; i < 2; i++) {
            // Sends the downloader's CANCELLED and then ERROR ending by hand, carrying each
            // fetch's extras, including its uri.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(X + "FileDownloader.broadcast." + ends[i])
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtras(fetches.get(i)));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(service.isDownloading(uris[i])); // else a retry does nothing
        }
        // After both endings the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeDuringASaveIsSavedByTheNextConditionalSave() throws Exception {
        AudioCacheService service = newService();
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.FILENAME", "audio_cache.dat");
        // x is QUEUED when the save is requested; the saver is never run, so only the SAVED
        // broadcast below marks the save done.
        service.setStatus("x", CacheItem.CacheState.QUEUED);
        service.onStartCommand(save, 0, 1);
        next(AudioCacheSaver.class);
        Thread.sleep(5);
        service.setStatus("x", CacheItem.CacheState.DOWNLOADING); // while the saver writes
        // The SAVED broadcast is sent by hand after the change, so that change counts as not yet
        // saved.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(X + "AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "extra.FILENAME", "audio_cache.dat"));
        await("SAVED", null);
        // With ONLY_IF_CHANGED, the unsaved change still makes the service start a saver.
        service.onStartCommand(save.putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
