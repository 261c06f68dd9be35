package com.mivorio.dev750002.app913480;

/**
 * Receives the tags read by AssetMetadataTask or UrlMetadataTask, on the UI thread.
 */
interface TrackInfoListener
{
	/** trackInfo is null when the file could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
