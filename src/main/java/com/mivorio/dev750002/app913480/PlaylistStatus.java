package com.mivorio.dev750002.app913480;

/**
 * The state of a playlist manager. The managers store its name in their preferences under
 * "STATUS" and send it as the STATUS extra, so the names must stay as they are.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
