package com.mivorio.dev750002.app913480;

/**
 * Relays playlist lookups for one audio item back to its owning activity.
 */
final class Audio481892_HttpInfoCallback
    implements ShoutcastInfoTask.ResultCallback
{

    final Audio481892 owner;
    final AudioItem item;

    Audio481892_HttpInfoCallback(Audio481892 audio481892, AudioItem audioitem)
    {
        owner = audio481892;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
