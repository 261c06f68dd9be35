package com.mivorio.dev750002.app913480;

/**
 * A live stream server's status line: listener counts, stream status, bitrate and current song.
 */
final class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance meaning "no status"; callers compare against it by reference. */
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** Never null; empty when no song is playing. */
	String getSongTitle()
	{
		return songTitle;
	}
}
