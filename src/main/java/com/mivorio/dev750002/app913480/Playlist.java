package com.mivorio.dev750002.app913480;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes, the player state, an
 * id, the asset folder and descriptive metadata. PlaylistBuilder makes one from a screen's track
 * arrays, fetching the entries that need the network; PlaylistLoader saves and loads it as JSON.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the current track played to its end. */
	public enum AdvanceReason
	{
		MANUAL,
		COMPLETED
	}

	/** Where the builder takes the tracks from; AUTOMATIC: each entry's track type decides. */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	private static final String TAG = "Playlist";

	/** The playlist's identity: the screens use their activity's class name. */
	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String copyright;
	public String category;
	public String options;
	public String baseUrl;
	public String extra;
	/** The assets folder of the asset tracks. */
	public String folder;
	/** The entries the playlist was built from (files, titles, descriptions and track types). */
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> tracks;
	private int currentIndex;

	Playlist(List<AudioItem> tracks)
	{
		this.tracks = tracks;
		currentIndex = tracks.isEmpty() ? -1 : 0;
	}

	/**
	 * True when an entry of the track arrays needs the network to become tracks, so the playlist
	 * is built by the playlist manager rather than at once from the arrays.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(trackTypesRes);
		final String[] files = resources.getStringArray(trackFilesRes);
		for(int i = 0; i < files.length; i++)
		{
			if(AudioItem.TrackType.of(entry(types, i), files[i]) == AudioItem.TrackType.FEED)
				return true;
		}
		return false;
	}

	private static String entry(String[] entries, int i)
	{
		return entries != null && i < entries.length ? entries[i] : null;
	}

	public int size()
	{
		return tracks.size();
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < tracks.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public String getTrackUri(int index)
	{
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of this very item, -1 if absent. */
	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < tracks.size(); i++)
		{
			if(tracks.get(i) == item)
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for(int i = 0; i < tracks.size(); i++)
		{
			if(TextUtils.equals(tracks.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/** The same playlist: the same id. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if(other == null || other.tracks.size() != tracks.size())
			return false;
		for(int i = 0; i < tracks.size(); i++)
		{
			if(!AudioItem.areSame(tracks.get(i), other.tracks.get(i)))
				return false;
		}
		return true;
	}

	/** The same playlist with the same tracks in the same order and the same current track. */
	public boolean isEqualTo(Object other)
	{
		if(other == this)
			return true;
		if(!(other instanceof Playlist))
			return false;
		final Playlist playlist = (Playlist) other;
		return isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
	}

	/** Puts the tracks in a random order, with the current track first. */
	public void shuffle()
	{
		final AudioItem current = getCurrentItem();
		Collections.shuffle(tracks);
		if(current != null)
		{
			Collections.swap(tracks, 0, indexOf(current));
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track. A completed track is played again when repeating one track; at the
	 * end of the list the playlist starts over only when repeating all tracks. Returns false when
	 * there is no track to move to.
	 */
	public boolean next(AdvanceReason reason)
	{
		if(tracks.isEmpty())
			return false;
		if(reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if(currentIndex < tracks.size() - 1)
		{
			currentIndex++;
			return true;
		}
		if(repeatMode != RepeatMode.ALL_TRACKS)
			return false;
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; from the first one to the last only when repeating all tracks. */
	public boolean previous()
	{
		if(currentIndex > 0 && !tracks.isEmpty())
		{
			currentIndex = Math.min(currentIndex, tracks.size()) - 1;
			return true;
		}
		if(repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty())
			return false;
		currentIndex = tracks.size() - 1;
		return true;
	}

	/**
	 * Builds a playlist from track entries (parallel arrays of files, titles, descriptions and
	 * track types). build() turns each entry into a track; a feed entry is fetched and replaced by
	 * the feed's items, and the feed channel's metadata fills the playlist's. Fetching blocks, so
	 * playlists with feeds are built off the main thread; cancel() may be called from any thread.
	 */
	public static class PlaylistBuilder
	{
		private enum Step {PENDING, RUNNING, DONE, CANCELLED}

		private static final int TIMEOUT_MILLIS = 15000;

		public String id;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String copyright;
		public String category;
		public String options;
		public String baseUrl;
		public String extra;
		/** The assets folder, becomes the playlist's folder. */
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		private volatile Step step = Step.PENDING;
		private volatile FutureTask<Void> fetch;

		/** The id defaults to the class name of the owning screen. */
		public PlaylistBuilder(Context context)
		{
			id = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** Appends the entries of four string array resources. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
		{
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
		}

		/** Appends entries to the ones the builder holds. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			final int count = this.files == null ? 0 : this.files.length;
			this.titles = append(this.titles, count, titles, files.length);
			this.descriptions = append(this.descriptions, count, descriptions, files.length);
			this.trackTypes = append(this.trackTypes, count, trackTypes, files.length);
			this.files = append(this.files, count, files, files.length);
			return this;
		}

		private static String[] append(String[] entries, int count, String[] more, int moreCount)
		{
			final String[] all = new String[count + moreCount];
			if(entries != null)
				System.arraycopy(entries, 0, all, 0, Math.min(count, entries.length));
			if(more != null)
				System.arraycopy(more, 0, all, count, Math.min(moreCount, more.length));
			return all;
		}

		/** Null when cancelled or when a feed could not be fetched or read. */
		public Playlist build()
		{
			if(step == Step.CANCELLED)
				return null;
			step = Step.RUNNING;
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			final int count = files == null ? 0 : files.length;
			for(int i = 0; i < count && !isCancelled(); i++)
			{
				final AudioItem.TrackType type = AudioItem.TrackType.of(entry(trackTypes, i), files[i]);
				if(type != AudioItem.TrackType.FEED)
				{
					tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					continue;
				}
				if(!addFeedItems(files[i], tracks))
					return null;
			}
			if(isCancelled())
				return null;
			step = Step.DONE;

			final Playlist playlist = new Playlist(tracks);
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.options = options;
			playlist.baseUrl = baseUrl;
			playlist.extra = extra;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			return playlist;
		}

		/**
		 * Reads a feed on a thread of its own, so that cancel() ends the build at once even while
		 * the network blocks. False when cancelled or when the feed cannot be read.
		 */
		private boolean addFeedItems(final String feedUrl, List<AudioItem> tracks)
		{
			final List<AudioItem> items = new ArrayList<AudioItem>();
			final FutureTask<Void> task = new FutureTask<Void>(() -> {
				readFeed(feedUrl, items);
				return null;
			});
			fetch = task;
			try
			{
				if(isCancelled())
					return false;
				final Thread thread = new Thread(task, "Feed " + feedUrl);
				thread.setDaemon(true);
				thread.start();
				task.get();
				tracks.addAll(items);
				return true;
			}
			catch(CancellationException | InterruptedException e)
			{
				return false;
			}
			catch(ExecutionException e)
			{
				Log.w(TAG, "Cannot read the feed " + feedUrl, e.getCause());
				if(!isCancelled())
					step = Step.DONE;
				return false;
			}
			finally
			{
				fetch = null;
			}
		}

		/**
		 * Reads an RSS feed: each item with an enclosure becomes a remote file track, and the
		 * channel's title (when the builder has none), link, description, image, author,
		 * copyright and category become the playlist's.
		 */
		private void readFeed(String feedUrl, List<AudioItem> tracks) throws IOException, XmlPullParserException
		{
			final HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
			try
			{
				c.setConnectTimeout(TIMEOUT_MILLIS);
				c.setReadTimeout(TIMEOUT_MILLIS);
				final int code = c.getResponseCode();
				if(code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + ": " + feedUrl);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(c.getInputStream(), null);
				AudioItem item = null;
				boolean inImage = false;
				for(int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					final String tag = parser.getName();
					if(event == XmlPullParser.END_TAG)
					{
						if("item".equals(tag))
						{
							if(item.uri != null)
								tracks.add(item);
							item = null;
						}
						else if("image".equals(tag))
							inImage = false;
					}
					else if(event != XmlPullParser.START_TAG)
						continue;
					else if("item".equals(tag))
						item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
					else if(item != null)
					{
						if("enclosure".equals(tag))
							item.uri = parser.getAttributeValue(null, "url");
						else if("title".equals(tag))
							item.title = parser.nextText();
						else if("description".equals(tag))
							item.description = parser.nextText();
					}
					else if(inImage)
					{
						if("url".equals(tag))
							imageUrl = parser.nextText();
					}
					else if("image".equals(tag))
						inImage = true;
					else if("itunes:image".equals(tag))
						imageUrl = parser.getAttributeValue(null, "href");
					else if("title".equals(tag))
					{
						final String channelTitle = parser.nextText();
						if(title == null)
							title = channelTitle;
					}
					else if("link".equals(tag))
						baseUrl = parser.nextText();
					else if("description".equals(tag))
						description = parser.nextText();
					else if("itunes:author".equals(tag) || "author".equals(tag))
						author = parser.nextText();
					else if("copyright".equals(tag))
						copyright = parser.nextText();
					else if("category".equals(tag))
						category = parser.nextText();
				}
			}
			finally
			{
				c.disconnect();
			}
		}

		/** Stops a build in progress, also one waiting for the network. */
		public void cancel()
		{
			step = Step.CANCELLED;
			final FutureTask<Void> task = fetch;
			if(task != null)
				task.cancel(false);
		}

		public boolean isCancelled()
		{
			return step == Step.CANCELLED;
		}

		public boolean isPending()
		{
			return step == Step.PENDING;
		}

		public boolean isRunning()
		{
			return step == Step.RUNNING;
		}

		public boolean isDone()
		{
			return step == Step.DONE;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, with the time of saving, and loads it back in
	 * two steps: load() reads the file and its save time, createPlaylist() hands out the playlist.
	 * Loading may be cancelled from another thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. Throws FileNotFoundException when there is none; ends in the FAILED
		 * state, without throwing when its contents are not a playlist; returns early when
		 * cancelled.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if(isCancelled())
				return;
			state = LoaderState.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try
			{
				final InputStream in = context.openFileInput(filename);
				try
				{
					final byte[] buffer = new byte[8192];
					for(int n; (n = in.read(buffer)) != -1; )
					{
						if(isCancelled())
							return;
						bytes.write(buffer, 0, n);
					}
				}
				finally
				{
					in.close();
				}
			}
			catch(IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
			try
			{
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				final long savedAt = json.getLong("timestamp");
				playlist = fromJson(json);
				timestamp = savedAt;
				finish(LoaderState.DONE);
			}
			catch(JSONException | IllegalArgumentException e)
			{
				Log.w(TAG, "Not a playlist: " + filename, e);
				finish(LoaderState.FAILED);
			}
		}

		/** The playlist read by load(). */
		public Playlist createPlaylist(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				timestamp = System.currentTimeMillis();
				final byte[] bytes = toJson(playlist, timestamp).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
				finish(LoaderState.DONE);
			}
			catch(JSONException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException("Cannot write the playlist " + filename, e);
			}
			catch(IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private void finish(LoaderState end)
		{
			if(state == LoaderState.RUNNING)
				state = end;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("imageUrl", p.imageUrl);
			json.put("author", p.author);
			json.put("copyright", p.copyright);
			json.put("category", p.category);
			json.put("options", p.options);
			json.put("baseUrl", p.baseUrl);
			json.put("extra", p.extra);
			json.put("folder", p.folder);
			json.put("files", toJson(p.files));
			json.put("titles", toJson(p.titles));
			json.put("descriptions", toJson(p.descriptions));
			json.put("trackTypes", toJson(p.trackTypes));
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("state", p.state.name());
			json.put("currentIndex", p.currentIndex);
			final JSONArray tracks = new JSONArray();
			for(AudioItem item : p.tracks)
			{
				final JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("type", item.type.name());
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("album", item.album);
				track.put("artist", item.artist);
				track.put("year", item.year);
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static JSONArray toJson(String[] entries)
		{
			return entries == null ? null : new JSONArray(Arrays.asList(entries));
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			final JSONArray array = json.getJSONArray("tracks");
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			for(int i = 0; i < array.length(); i++)
			{
				final JSONObject track = array.getJSONObject(i);
				final AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"), string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
				item.album = string(track, "album");
				item.artist = string(track, "artist");
				item.year = string(track, "year");
				tracks.add(item);
			}
			final Playlist p = new Playlist(tracks);
			p.id = string(json, "id");
			p.title = string(json, "title");
			p.description = string(json, "description");
			p.imageUrl = string(json, "imageUrl");
			p.author = string(json, "author");
			p.copyright = string(json, "copyright");
			p.category = string(json, "category");
			p.options = string(json, "options");
			p.baseUrl = string(json, "baseUrl");
			p.extra = string(json, "extra");
			p.folder = string(json, "folder");
			p.files = strings(json, "files");
			p.titles = strings(json, "titles");
			p.descriptions = strings(json, "descriptions");
			p.trackTypes = strings(json, "trackTypes");
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.state = AudioService.PlaybackState.valueOf(json.getString("state"));
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}

		private static String string(JSONObject json, String key)
		{
			return json.isNull(key) ? null : json.optString(key);
		}

		private static String[] strings(JSONObject json, String key) throws JSONException
		{
			if(json.isNull(key))
				return null;
			final JSONArray array = json.getJSONArray(key);
			final String[] entries = new String[array.length()];
			for(int i = 0; i < entries.length; i++)
				entries[i] = array.isNull(i) ? null : array.getString(i);
			return entries;
		}
	}
}
