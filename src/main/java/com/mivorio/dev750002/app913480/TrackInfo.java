package com.mivorio.dev750002.app913480;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track file; a tag the file lacks is null.
 */
final class TrackInfo
{
	final String title;
	final String album;
	final String artist;
	final String year;
	final String genre;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}
}
