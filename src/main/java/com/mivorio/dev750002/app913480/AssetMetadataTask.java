/*
 * Reads the tags of one bundled asset on a background thread with MediaMetadataRetriever and wraps
 * them in a TrackInfo. onPostExecute then hands the result, or null if reading failed, to the
 * listener on the UI thread.
 */
package com.mivorio.dev750002.app913480;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as its AssetFileDescriptor, which the task closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		final AssetFileDescriptor file = files[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out this asset's slice of the shared file descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		}
		catch(RuntimeException e)
		{
			// A tag read failure gives null, which the listener still receives.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				file.close();
			}
			catch(IOException e)
			{
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		listener.onTrackInfo(trackInfo);
	}
}
