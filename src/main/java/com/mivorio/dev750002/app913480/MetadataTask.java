package com.mivorio.dev750002.app913480;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks (ShoutcastInfoTask, AssetMetadataTask, UrlMetadataTask): the screen
 * holds its one running lookup under this type to cancel it. Each task looks up one source in the
 * background and hands the result to its listener on the UI thread; a cancelled task hands over
 * nothing.
 */
abstract class MetadataTask<Source, Info> extends AsyncTask<Source, Void, Info>
{
}
