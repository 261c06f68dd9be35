package com.mivorio.dev750002.app913480;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URI into a file with an HTTP GET, reporting progress to a listener that can stop it.
 */
public final class HttpDownloader
{
	public interface DownloadListener
	{
		/** The number of bytes read between two progress reports. */
		int getProgressInterval();

		/** Returns true to stop the download. */
		boolean onProgress(long bytesRead);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader()
	{
	}

	/**
	 * Fails with an IOException on an HTTP error, a MIME type in unacceptableMimeTypes or an I/O
	 * error. A download stopped by the listener deletes the partial file and returns false.
	 */
	public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			final int code = connection.getResponseCode();
			if(code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);

			String mimeType = connection.getContentType();
			if(mimeType != null && unacceptableMimeTypes != null)
			{
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
			}

			listener.setTotalBytes(connection.getContentLength());
			final int reportInterval = listener.getProgressInterval();

			final byte[] buffer = new byte[8192];
			long bytesRead = 0;
			long reported = 0;
			boolean stopped = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(toFile);
			try
			{
				for(int n; !stopped && (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					bytesRead += n;
					if(bytesRead - reported >= reportInterval)
					{
						reported = bytesRead;
						stopped = listener.onProgress(bytesRead);
					}
				}
				if(!stopped && reported != bytesRead)
					stopped = listener.onProgress(bytesRead);
			}
			finally
			{
				out.close();
				in.close();
			}

			if(stopped)
				toFile.delete();
			return !stopped;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
