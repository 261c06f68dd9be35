package com.mivorio.dev750002.app913480;

final class Audio481936_HttpInfoCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio481936 owner;
	final AudioItem item;
	
	Audio481936_HttpInfoCallback(Audio481936 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the stream's URL on the owner; any other error status is
		// ignored.
		if (status == ShoutcastInfoTask.NOT_A_STATUS_LINE || status == ShoutcastInfoTask.HTTP_ERROR) {
			owner.lastBadHtml = url;
		}
	}

}
