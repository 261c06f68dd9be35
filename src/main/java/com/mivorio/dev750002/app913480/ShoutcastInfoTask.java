package com.mivorio.dev750002.app913480;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream: given the stream's URL, fetches the status page 7.html beside it
 * (for a stream at the server's root, the server's /7.html), one line
 * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE" inside the page's tags.
 */
final class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo>
{
	/** Receives one stream's status on the UI thread. */
	interface ResultCallback
	{
		/** The status, or ShoutcastInfo.empty() when there is none (after onError). */
		void onResult(ShoutcastInfo info);

		/**
		 * Comes before onResult(ShoutcastInfo.empty()) when the status could not be had. url is the
		 * stream's URL; code is HTTP_ERROR or NOT_A_STATUS_LINE.
		 */
		void onError(String url, int code);
	}

	/** The status page could not be had: an HTTP error, or a server that could not be reached or read. */
	static final int HTTP_ERROR = -1;
	/** The page is no status line: the server gives no status. */
	static final int NOT_A_STATUS_LINE = -3;

	/** A status page is far shorter; a longer answer (such as a stream) is no status line. */
	private static final int MAX_PAGE_BYTES = 8192;
	private static final int TIMEOUT_MILLIS = 15000;

	private final ResultCallback callback;
	private String url;
	private int errorCode;

	ShoutcastInfoTask(ResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					errorCode = HTTP_ERROR;
					return null;
				}
				final ShoutcastInfo info = parse(readPage(connection));
				if(info == null)
					errorCode = NOT_A_STATUS_LINE;
				return info;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException e)
		{
			errorCode = HTTP_ERROR;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if(info == null)
		{
			callback.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		callback.onResult(info);
	}

	private static String readPage(HttpURLConnection connection) throws IOException
	{
		final InputStream in = connection.getInputStream();
		try
		{
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int count;
			while(page.size() <= MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
				page.write(buffer, 0, count);
			return page.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/** Returns null when the page is no status line. The song title may hold commas. */
	private static ShoutcastInfo parse(String page)
	{
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return null;
		try
		{
			return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
