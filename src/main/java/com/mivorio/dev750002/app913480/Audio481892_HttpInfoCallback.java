package com.mivorio.dev750002.app913480;

/**
 * Relays the Shoutcast info for one audio item back to its owning activity.
 */
final class Audio481892_HttpInfoCallback
    implements ShoutcastInfoTask.ResultCallback
{

    final Audio481892 owner;
    final AudioItem item;

    Audio481892_HttpInfoCallback(Audio481892 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only failure codes -3 and -1 keep the stream's URL in lastBadHtml; other codes are
        // ignored.
        switch (code)
        {
        case ShoutcastInfoTask.NOT_A_STATUS_LINE: 
        case ShoutcastInfoTask.HTTP_ERROR: 
            owner.lastBadHtml = url;
            break;
        }
    }
}
