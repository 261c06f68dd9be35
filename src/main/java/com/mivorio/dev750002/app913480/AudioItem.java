package com.mivorio.dev750002.app913480;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: its address (an asset file name under the playlist's folder, or a web
 * address), its track type, the title and description from the playlist and the tags read from
 * the file.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of playlist entries. In the track type arrays they are written as their names in
	 * lower case ("asset", "remote_file", "live_stream", "feed").
	 */
	public enum TrackType
	{
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** An audio file on the web, which may be downloaded into the cache. */
		REMOTE_FILE,
		/** An endless stream with a SHOUTcast-style status page. */
		LIVE_STREAM,
		/** A podcast-style RSS feed; expanding the playlist replaces it by the feed's items. */
		FEED;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Parses a track type array entry. An empty entry leaves the choice to the file: a web
		 * address is a remote file, anything else an asset.
		 */
		static TrackType of(String type, String file)
		{
			if(type == null || type.trim().length() == 0)
				return isWebUri(file) ? REMOTE_FILE : ASSET;
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public TrackType type;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A track that matches no other, for "nothing is playing". */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	/** Null-safe: two nulls are the same, a null and a track are not. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || a != null && a.isSameAs(b);
	}

	/** The same track: the same non-empty address. */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri);
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded into the cache (live streams and feeds cannot). */
	public boolean isCacheable()
	{
		return type == TrackType.REMOTE_FILE;
	}

	/** The address is a web address, worth adding to the text shared for this track. */
	public boolean hasWebUri()
	{
		return isWebUri(uri);
	}

	static boolean isWebUri(String uri)
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(type == null ? null : type.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			final String uri = in.readString();
			final String type = in.readString();
			final AudioItem item = new AudioItem(uri, null, null, type == null ? null : TrackType.valueOf(type));
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
