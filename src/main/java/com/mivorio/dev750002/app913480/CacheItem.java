package com.mivorio.dev750002.app913480;

/**
 * One entry of an AudioCacheMap: the cache record of one track URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The cached file's name inside the cache directory, empty while none was assigned. */
    public String fileName = "";
    /** True while the file at fileName holds the whole download. */
    public boolean downloaded;
    public int progress;
    /** Where playback of the track resumes, in milliseconds. */
    public int playbackPosition;

    /** A blank item for callers that must never get null. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
