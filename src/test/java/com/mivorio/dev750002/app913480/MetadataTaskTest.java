/*
 * Exercises the three metadata AsyncTasks against a local StandInServer: ShoutcastInfoTask for
 * stream status pages, and AssetMetadataTask and UrlMetadataTask for track tags read through the
 * MediaMetadataRetriever shadow. The task callback and the listener both append to received, so
 * its order records the order of delivery. Each task reports on the main looper, so finish idles
 * that looper until the task is FINISHED before anything is asserted. The tests cover live counts,
 * parsing and each error path, tag results and a null result, and a cancelled task delivering
 * nothing.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private StandInServer server;
	private String base;
	/** What the listeners received, in order. */
	private final List<Object> received = new ArrayList<Object>();

	/**
	 * Records parsed status objects, and each error as the URL and code joined by a space.
	 */
	private final ShoutcastInfoTask.ResultCallback callback = new ShoutcastInfoTask.ResultCallback()
	{
		@Override
		public void onResult(ShoutcastInfo info)
		{
			received.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			received.add(url + " " + code);
		}
	};

	/**
	 * Records each tag result, including a null one, as received.
	 */
	private final TrackInfoListener listener = new TrackInfoListener()
	{
		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			received.add(trackInfo);
		}
	};

	@Before
	public void startServer() throws Exception
	{
		server = StandInServer.start(0, new File("stubs/files"));
		base = "http://localhost:" + server.getPort() + "/";
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void streamStatusGivesLiveCountsAndSongTitle() throws Exception
	{
		// Holds the live stream open and reads from it, so the server counts one listener while
		// the status is fetched; the counts below expect 1.
		final HttpURLConnection live = (HttpURLConnection) new URL(base + "live").openConnection();
		final InputStream in = live.getInputStream();
		try
		{
			assertTrue(in.read(new byte[1024]) > 0);
			finish(new ShoutcastInfoTask(callback).execute(base + "live"));
		}
		finally
		{
			in.close();
			live.disconnect();
		}

		assertEquals(1, received.size());
		final ShoutcastInfo info = (ShoutcastInfo) received.get(0);
		assertEquals(1, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(1, info.peakListeners);
		assertEquals(StandInServer.MAX_LISTENERS, info.maxListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(StandInServer.BITRATE, info.bitrate);
		// The song title is the trimmed first line of live.txt.
		assertEquals(Files.readAllLines(new File("stubs/files/live.txt").toPath()).get(0).trim(), info.getSongTitle());
	}

	@Test
	public void statusPageIsParsedInOrderOrTakesTheErrorPath() throws Exception
	{
		// Another stand-in, serving status pages as files: ok/7.html, bad/7.html, no gone/7.html.
		final File folder = temp.newFolder();
		// The fields map in order to current 5, status 1, peak 7, max 64, unique 3 and bitrate
		// 128; everything after the sixth comma is the title, comma included.
		page(folder, "ok", "<html><body>5,1,7,64,3,128,Song, with a comma</body></html>");
		page(folder, "bad", "<html><body>Not a status line</body></html>");
		final StandInServer other = StandInServer.start(0, folder);
		final String otherBase = "http://localhost:" + other.getPort() + "/";
		try
		{
			finish(new ShoutcastInfoTask(callback).execute(otherBase + "ok/live"));
			finish(new ShoutcastInfoTask(callback).execute(otherBase + "gone/live"));
			finish(new ShoutcastInfoTask(callback).execute(otherBase + "bad/live"));
		}
		finally
		{
			other.stop();
		}
		// Nothing listens on the stopped server's port: an unreachable server is an HTTP failure too.
		finish(new ShoutcastInfoTask(callback).execute(otherBase + "live"));

		// Seven results because each of the three failing requests delivers an error and then an
		// empty status: ok info, gone error, empty, bad error, empty, unreachable error, empty.
		assertEquals(7, received.size());
		final ShoutcastInfo info = (ShoutcastInfo) received.get(0);
		assertEquals(5, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(64, info.maxListeners);
		assertEquals(3, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Song, with a comma", info.getSongTitle());
		assertEquals(otherBase + "gone/live " + ShoutcastInfoTask.HTTP_ERROR, received.get(1));
		assertEquals(otherBase + "bad/live " + ShoutcastInfoTask.NOT_A_STATUS_LINE, received.get(3));
		assertEquals(otherBase + "live " + ShoutcastInfoTask.HTTP_ERROR, received.get(5));
		// Indexes 2, 4 and 6 must be the very same shared empty instance.
		for(int i = 2; i < 7; i += 2)
			assertSame(ShoutcastInfo.empty(), received.get(i));
	}

	@Test
	public void assetAndFileTagsComeBack() throws Exception
	{
		final File file = temp.newFile("asset.mp3");
		// An asset descriptor over a temporary file; the shadow's tags are keyed on the same
		// descriptor, offset 0 and full length, so the task must read the asset with exactly
		// these.
		final AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		final DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Title");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		final String remote = base + "tracks/remote1.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Remote Genre");
		final String unreadable = base + "page.html";
		// The shadow throws when this URL is set as the data source, which makes the task deliver
		// null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("not audio"));

		finish(new AssetMetadataTask(listener).execute(asset));
		finish(new UrlMetadataTask(listener).execute(remote));
		finish(new UrlMetadataTask(listener).execute(unreadable));

		// Three results in order: the asset's four tags, the remote tags with no title registered,
		// and the null.
		assertEquals(3, received.size());
		final TrackInfo assetTags = (TrackInfo) received.get(0);
		assertEquals("Asset Title", assetTags.title);
		assertEquals("Asset Album", assetTags.album);
		assertEquals("Asset Artist", assetTags.artist);
		assertEquals("2001", assetTags.year);
		final TrackInfo fileTags = (TrackInfo) received.get(1);
		assertEquals("Remote Artist", fileTags.artist);
		assertEquals("Remote Genre", fileTags.genre);
		assertNull(fileTags.title);
		// A file that can't be read gives no tags: the screen shows the item's own title.
		assertNull(received.get(2));
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception
	{
		final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
		task.execute(base + "live");
		// Cancelled once its result waits on the main looper, before that delivers it.
		final long end = System.currentTimeMillis() + 10000;
		// Polls every 10 ms for up to 10 s until the main looper has a pending message, the posted
		// result.
		while(shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so nothing reaches the
		// callback.
		task.cancel(true);
		finish(task);

		assertTrue(received.isEmpty());
	}

	private static void page(File folder, String dir, String content) throws Exception
	{
		// Writes content in UTF-8 to dir/7.html under folder, creating dir first.
		new File(folder, dir).mkdir();
		Files.write(new File(folder, dir + "/7.html").toPath(), content.getBytes("UTF-8"));
	}

	/** Idles the main looper until the task is done (results are posted there from its thread). */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
	{
		// Idles the looper and sleeps 10 ms per round for up to 10 s, then fails if the task still
		// hasn't finished.
		final long end = System.currentTimeMillis() + 10000;
		while(task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}
}
