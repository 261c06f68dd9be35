package com.mivorio.dev750002.app913480;

// Minimal stand-in so the playlist model and managers compile; filled by the service work.
public class AudioService
{
	public enum PlaybackState {Preparing, Playing, Paused, Stopped}

	// filled by the service work
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	// filled by the service work
	static void onPlaylistExpanded(Playlist playlist)
	{
	}
}
