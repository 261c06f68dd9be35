package com.mivorio.dev750002.app913480;

/**
 * Receives results from ShoutcastInfoTask for one audio item and hands them to the activity.
 */
final class PlaylistItemListener implements ShoutcastInfoTask.ResultCallback {
	final Audio481923 activity;
	final AudioItem item;

	PlaylistItemListener(Audio481923 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the URL as the last track info HTML; other errors are ignored.
		if (code == ShoutcastInfoTask.NOT_A_STATUS_LINE || code == ShoutcastInfoTask.HTTP_ERROR) {
			activity.lastTrackInfoHtml = url;
		}
	}
}
