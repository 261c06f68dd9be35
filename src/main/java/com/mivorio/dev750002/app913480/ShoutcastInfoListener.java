package com.mivorio.dev750002.app913480;

final class ShoutcastInfoListener implements ShoutcastInfoTask.ResultCallback {
	private final Audio481939 activity;
	private final AudioItem item;

	ShoutcastInfoListener(Audio481939 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes keep the stream's URL on the activity; other errors are ignored
		// without feedback.
		if(errorCode == ShoutcastInfoTask.NOT_A_STATUS_LINE || errorCode == ShoutcastInfoTask.HTTP_ERROR) {
			this.activity.lastBadHtml = url;
		}
	}
}
