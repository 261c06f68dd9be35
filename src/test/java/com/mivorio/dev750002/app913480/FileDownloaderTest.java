/*
 * Runs FileDownloader against a local StandInServer serving stubs/files and records each of its
 * local broadcasts by short action name in actions, with the full intent at the same index in
 * broadcasts. start creates the service once and then calls onStartCommand with rising start ids,
 * so downloads and cancels reach one instance's worker thread. await polls the main looper, where
 * the broadcasts are delivered, until enough of an action has arrived. The tests cover a full
 * download with progress, refused and missing files, cancelling an endless stream, and a cancel
 * with no extras.
 */
package com.mivorio.dev750002.app913480;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * Prefix of the service's extras; BROADCAST adds the namespace of its broadcast actions.
	 */
	private static final String APP = "com.mivorio.dev750002.app913480.";
	private static final String BROADCAST = APP + "FileDownloader.broadcast.";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<String>();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private StandInServer server;
	private FileDownloader service;
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which download reads back through getPort.
		server = StandInServer.start(0, new File("stubs/files"));
		IntentFilter filter = new IntentFilter();
		for(String action : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"))
			filter.addAction(BROADCAST + action);
		// An intent filter only matches broadcasts whose categories it all lists, so broadcasts
		// tagged with the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction().substring(BROADCAST.length()));
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private Intent download(String path, File to)
	{
		return new Intent(context, FileDownloader.class)
				.putExtra(APP + "extra.FROM_URI", "http://localhost:" + server.getPort() + path)
				.putExtra(APP + "extra.TO_PATH", to.getPath());
	}

	/** Starts the service with the intent as Android does; its worker thread runs onHandleIntent. */
	private void start(Intent intent)
	{
		// Only the first start builds the service; later starts reuse it so a cancel reaches the
		// running download.
		if(service == null)
			service = Robolectric.buildService(FileDownloader.class, intent).create().get();
		service.onStartCommand(intent, 0, ++startId);
	}

	/** Idles the main looper, where local broadcasts arrive, until the action has come count times. */
	private Intent await(String action, int count) throws InterruptedException
	{
		// Polls every 5 ms for up to 10 s and returns the latest intent of that action once it has
		// come count times; the failure message lists every action seen.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(actions.lastIndexOf(action) >= 0 && actions.stream().filter(action::equals).count() >= count)
				return broadcasts.get(actions.lastIndexOf(action));
		}
		throw new AssertionError("no " + action + " x" + count + " in " + actions);
	}

	@Test
	public void downloadsAFileWithProgress() throws Exception
	{
		// getServiceInfo throws if the service is not declared in the manifest, which fails the
		// test before any download.
		context.getPackageManager().getServiceInfo(new ComponentName(context, FileDownloader.class), 0);
		File to = new File(folder.getRoot(), "remote1.mp3");
		byte[] expected = Files.readAllBytes(new File("stubs/files/tracks/remote1.mp3").toPath());

		start(download("/tracks/remote1.mp3", to));

		Intent downloaded = await("DOWNLOADED", 1);
		// A file this size produces exactly one PROGRESS broadcast, whose byte count already
		// equals the total.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
		assertEquals(expected.length, broadcasts.get(1).getLongExtra(APP + "extra.PROGRESS_BYTES", 0));
		assertEquals(expected.length, broadcasts.get(1).getLongExtra(APP + "extra.TOTAL_BYTES", 0));
		assertEquals(to.getAbsolutePath(), downloaded.getStringExtra(APP + "extra.TO_PATH"));
		assertArrayEquals(expected, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void reportsRefusedAndMissingFilesAsErrors() throws Exception
	{
		File page = new File(folder.getRoot(), "page.html");
		// The request accepts only audio and lists text/html as unacceptable; the error message
		// names that type and no file is left at the target path.
		start(download("/page.html", page)
				.putExtra(APP + "extra.ACCEPT_HEADER", "audio/*")
				.putStringArrayListExtra(APP + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html"))));
		assertTrue(await("ERROR", 1).getStringExtra(APP + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(page.exists());

		start(download("/missing.mp3", new File(folder.getRoot(), "missing.mp3")));
		// The count is 2 because the first test step's ERROR is still in actions; this one reports
		// the 404.
		assertTrue(await("ERROR", 2).getStringExtra(APP + "extra.ERROR_MESSAGE").contains("404"));
		assertFalse(actions.contains("DOWNLOADED"));
	}

	@Test
	public void stopsOnCancel() throws Exception
	{
		// The live stream never ends, so only CANCEL can stop its download.
		File to = new File(folder.getRoot(), "live.mp3");
		Intent download = download("/live", to);
		start(download);
		await("PROGRESS", 1);

		// The cancel names the same source URI as the running download.
		start(new Intent(context, FileDownloader.class).setAction(APP + "FileDownloader.action.CANCEL")
				.putExtra(APP + "extra.FROM_URI", download.getStringExtra(APP + "extra.FROM_URI")));

		// One CANCELLED answers the CANCEL at once, the other comes when the download has stopped.
		await("CANCELLED", 2);
		// The partial file is removed once the download stops.
		assertFalse(to.exists());
		assertFalse(actions.contains("DOWNLOADED"));
	}

	@Test
	public void answersACancelAllWithNoExtras() throws Exception
	{
		// A CANCEL with no source URI still gets one CANCELLED in reply.
		start(new Intent(context, FileDownloader.class).setAction(APP + "FileDownloader.action.CANCEL"));
		await("CANCELLED", 1);
	}
}
