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
	public final void onError(String failedHtml, int status) {
		// Only statuses -3 and -1 keep the failed HTML on the owner; any other error status is
		// ignored.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = failedHtml;
		}
	}

}
