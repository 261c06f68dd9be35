package com.mivorio.dev750002.app913480;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	private volatile boolean cancelled;

	private volatile String currentUri;
	private volatile long   timestamp;

	volatile ProgressBroadcaster progressBroadcaster;

	LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent)
	{
		if(fromUri == null || toPath == null)
			return null;
		
		File file = new File(toPath);
		// A directory target takes a file name guessed from the URI.
		if(file.isDirectory())
		{
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if(filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		
		// With overwrite false, an existing file is returned as is, with no download and no
		// broadcasts.
		if(overwrite || !file.exists())
		{
			final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try
			{
				if(wifiLock != null)
				{
					// The lock is not reference counted, so the single release in finally frees it
					// however acquire went.
					wifiLock.setReferenceCounted(false); // since we only have one activation and one release
					try
					{
						wifiLock.acquire();
					}
					catch(UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				{
					final String toPathAbsolute = file.getAbsolutePath();

					// send 'downloading' broadcast
					{
						final Intent downloadingBroadcast = new Intent();
						downloadingBroadcast.setAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADING");
						downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// copy intent extras if there is a valid original intent
						if(intent != null)
							downloadingBroadcast.putExtras(intent.getExtras());
						// set in URI and to path of this file
						downloadingBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", fromUri);
						downloadingBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", toPathAbsolute);
						broadcastManager.sendBroadcast(downloadingBroadcast);
					}
					// The progress broadcaster is stored in a field so that onDestroy and a CANCEL
					// intent can reach it.
					progressBroadcaster = new ProgressBroadcaster(fromUri, new Intent(intent));
					HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressBroadcaster);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// An IOException becomes an ERROR broadcast and a null return, so no DOWNLOADED
				// broadcast follows.
				broadcastError(fromUri, e.getMessage(), intent);
				return null;
			}
			finally
			{
				// Released in finally so the lock never outlives a download that failed or threw.
				if(wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return file;
	}

	private void broadcastCancelled(String uri, Intent intent)
	{
		final Intent cancelledBroadcast = new Intent();
		cancelledBroadcast.setAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.CANCELLED");
		cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// copy intent extras if there is a valid original intent
		if(intent != null)
			cancelledBroadcast.putExtras(intent);
		// set in URI
		cancelledBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(cancelledBroadcast);
	}
	private void broadcastError(String uri, String errorString, Intent intent)
	{
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// copy intent extras if there is a valid original intent
		if(intent != null)
			errorBroadcast.putExtras(intent);
		// set in URI and error
		errorBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", uri);
		errorBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE", errorString);
		broadcastManager.sendBroadcast(errorBroadcast);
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
		// Marks the service cancelled so a download still running sees it when it returns.
		cancelled = true;
		
		if(progressBroadcaster != null)
			progressBroadcaster.cancelRequested = true;
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A CANCEL was handled in onStartCommand; it starts no download.
		if("com.mivorio.dev750002.app913480.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev750002.app913480.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev750002.app913480.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev750002.app913480.extra.OVERWRITE", true);
		
		// Missing parameters are reported as an ERROR broadcast, not thrown.
		if(currentUri == null || toPath == null)
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		// since a download might take a while, check for a cancellation request after it completes
		final File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		if(cancelled)
		{
			broadcastCancelled(currentUri, intent);
			return;
		}
		
		if(file != null)
		{
			final String toPathAbsolute = file.getAbsolutePath();
			final Intent downloadedBroadcast = new Intent();
			downloadedBroadcast.setAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.DOWNLOADED");
			downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// copy intent extras if there is a valid original intent
			if(intent != null)
				downloadedBroadcast.putExtras(intent.getExtras());
			// set in URI and to path of this file
			downloadedBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", currentUri);
			downloadedBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.TO_PATH", toPathAbsolute);
			broadcastManager.sendBroadcast(downloadedBroadcast);
		}
	}

	@Override
 	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL intents are handled here, before queueing, because onHandleIntent runs one intent
		// at a time and would reach them only after the current download.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(action != null)
			{
				if(action.equals("com.mivorio.dev750002.app913480.FileDownloader.action.CANCEL"))
				{
					final String fromUri = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.FROM_URI");
					final long timestamp = intent.getLongExtra("com.mivorio.dev750002.app913480.extra.TIMESTAMP", 0);
					// A zero timestamp on either side matches anything; otherwise a cancel sent
					// before the current download was queued is ignored.
					final boolean timestampValid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
					
					/* cancel if:
					 * a) no fromUri is given; or
					 * b) the fromUris match; and
					 * c) the intent timestamp is not older than the current URI's timestamp
					 *                                                                */
					if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid))
					{
						// This runs on the main thread while onHandleIntent runs on the worker
						// thread, which is why the fields both use are volatile.
						cancelled = true;

						if(progressBroadcaster != null)
							progressBroadcaster.cancelRequested = true;
					
						broadcastCancelled(currentUri, intent);
						stopSelf();
					}
				}
			}
		}
		// Every intent, CANCEL included, still goes on to the queue, so the service stops after
		// the last one; onHandleIntent skips a CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressBroadcaster implements HttpDownloader.DownloadListener
	{
		volatile boolean cancelRequested;
		
		private long    totalBytes;
		private String  fromUri;
		private Intent  extrasIntent;
		
		ProgressBroadcaster(String fromUri, Intent copyExtrasIntent)
		{
			this.fromUri = fromUri;
			this.extrasIntent = copyExtrasIntent;
		}

		@Override
		public final int getProgressInterval()
		{
			/* 5% of the total size, but at least 2MB
			  -------------------------------------------------------------*/
			int progressInterval = (int) (totalBytes * 0.05);
			return Math.max(progressInterval, 2097152);
		}
		
		@Override
		public final boolean onProgress(long bytesRead)
		{
			if(!cancelRequested)
			{
				final Intent progressBroadcast = new Intent();
				progressBroadcast.setAction("com.mivorio.dev750002.app913480.FileDownloader.broadcast.PROGRESS");
				progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// copy intent extras if there is a valid original intent
				if(extrasIntent != null)
					progressBroadcast.putExtras(extrasIntent.getExtras());
				progressBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", fromUri);
				progressBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.PROGRESS_BYTES", bytesRead);
				progressBroadcast.putExtra("com.mivorio.dev750002.app913480.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressBroadcast);
			}
			
			// Returning true asks HttpDownloader to stop; once a cancel is requested, progress
			// broadcasts stop too.
			return cancelRequested;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
