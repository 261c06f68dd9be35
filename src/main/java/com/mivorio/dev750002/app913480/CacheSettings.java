package com.mivorio.dev750002.app913480;

/**
 * The cache's switches.
 */
public class CacheSettings {
    /** True when tracks may be downloaded into the cache and deleted from it. */
    public static boolean isEnabled() {
        return true;
    }

    /** True when queued downloads may be started without the user asking again. */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
