// Stand-in for the remote servers the app's playlists point at: serves their files, a looped live stream and its SHOUTcast-style status page.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files of a folder at http://localhost:PORT/relative/path, the endless stream /live that
 * loops the folder's live.mp3 to each listener, and /7.html with
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE computed from the stream's listeners and song.
 */
public final class StandInServer
{
	public static final int MAX_LISTENERS = 32;
	/** The bitrate live.mp3 is encoded at, in kbit/s. */
	public static final int BITRATE = 32;

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;

	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();

	private StandInServer(int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::serve);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts serving folder on port; port 0 takes any free port. */
	public static StandInServer start(int port, File folder) throws IOException
	{
		return new StandInServer(port, folder);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		if(path.equals("/live"))
			serveLive(exchange);
		else if(path.equals("/7.html"))
			serveStatus(exchange);
		else
			serveFile(exchange, path);
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException
	{
		final File file = new File(folder, path).getCanonicalFile();
		if(!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator))
		{
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private void serveLive(HttpExchange exchange) throws IOException
	{
		final byte[] data = Files.readAllBytes(new File(folder, "live.mp3").toPath());
		synchronized(this)
		{
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			final OutputStream out = exchange.getResponseBody();
			// Ends when the listener goes away (the write fails) or the server stops.
			while(!Thread.currentThread().isInterrupted())
			{
				out.write(data);
				out.flush();
			}
		}
		finally
		{
			synchronized(this)
			{
				currentListeners--;
			}
			exchange.close();
		}
	}

	private void serveStatus(HttpExchange exchange) throws IOException
	{
		final String line;
		synchronized(this)
		{
			line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle();
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** The first line of live.txt beside live.mp3, else live.mp3's file name. */
	private String songTitle() throws IOException
	{
		final File titleFile = new File(folder, "live.txt");
		return titleFile.isFile() ? Files.readAllLines(titleFile.toPath(), StandardCharsets.UTF_8).get(0).trim() : "live.mp3";
	}

	private static String contentType(String name)
	{
		final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch(extension)
		{
			case "mp3": return "audio/mpeg";
			case "wav": return "audio/wav";
			case "xml": return "application/rss+xml";
			case "html": return "text/html";
			default: return "text/plain";
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** Serves stubs/files on the port set by the system property standin.port (default 18913) until killed. */
	public static void main(String[] args) throws IOException
	{
		final StandInServer server = start(Integer.getInteger("standin.port", 18913), new File("stubs/files"));
		System.out.println("Stand-in server: http://localhost:" + server.getPort() + "/");
	}
}
