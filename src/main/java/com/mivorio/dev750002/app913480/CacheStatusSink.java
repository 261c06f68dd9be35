package com.mivorio.dev750002.app913480;

/**
 * A sink for the progress and status of cache work on one URI.
 */
public interface CacheStatusSink {
    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.CacheState state);
}
