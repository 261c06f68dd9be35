/*
 * Receives a new cache state for the item at the given uri.
 */
package com.mivorio.dev750002.app913480;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
