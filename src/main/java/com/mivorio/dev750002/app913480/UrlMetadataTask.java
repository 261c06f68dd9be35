package com.mivorio.dev750002.app913480;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file given by its URL, such as a remote track.
 */
final class UrlMetadataTask extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	UrlMetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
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
