/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while reacting to local broadcasts from that
 * service, the playlist manager and the ringtone service. Playback commands go out as intents
 * started on AudioService, and the bound reference is used to read state and share the Playlist
 * object. Shuffle and repeat modes live in a private preferences file and are copied onto every
 * playlist that is built, loaded or expanded. onStart binds and registers receivers, and onStop
 * saves, unbinds and unregisters them, so service-dependent code checks audioService for null.
 */
package com.mivorio.dev750002.app913480;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An audio player
 */

public class Audio481923
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker =
        new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Returns "audio_event": the literal is lowercased and the suffix appended, so the result
     * never changes between calls.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    //  In-activity resources
    int appNameRes = -1;
    /**
     * Header color from the toolbar swatch; onToolbarSwatchReady stores it and paints the music
     * controls background with it.
     */
    private int accentColor;
    /**
     * Last text passed to setTitleText. It is saved across recreation, restored into the title
     * view, and compared with the no_track string to decide whether a stop or text change should
     * blank the title.
     */
    private String statusText;

    // Special support for file save permission.
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position that waits for a sound assignment, while pendingRequestCode
     * holds the sound group 1, 2 or 3 that is also used as the permission request code. Both go
     * back to -1 when the flow finishes, is declined or is cancelled, and -1 on either means
     * nothing is pending.
     */
    private int pendingPosition = -1;

    /**
     * The list shown in the RecyclerView. After onServiceConnected adopts the service's copy, this
     * field and the service hold the same object, so index changes made here are seen by the
     * service.
     */
    private Playlist playlist;
    private CacheStatusSink cacheListener;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the first bind completes,
     * which is why nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;

    /**
     * Opaque-ish white (alpha 0xdf) until applyToolbarColors replaces it with the theme or swatch
     * text color; activeColor tints the transport buttons and inactiveColor the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called so onStart does not bind a second time while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * True only for a fresh launch that did not come from a notification; onServiceConnected or
     * refreshList consumes it once to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable marks a
     * playlist that comes from the playlist manager rather than from fixed resource arrays. Both
     * are saved and restored with instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Cancelled and dropped in onStop so it cannot touch the list after the screen stops.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current phase of the blinker: the next tick shows the time view when true and hides it when
     * false.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * onTrackInfoLoaded and the error runnables use it to move metadata results onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * The refresh menu item; null before the options menu is created or when the refresh action
     * was removed, which showRefreshProgress and hideRefreshProgress rely on.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved only while the dialog is showing and
     * reset to 0 for each new track shown.
     */
    int trackInfoScrollY;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 when none; it is consumed once and
     * then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that, after recreation,
     * onPrepareDialog for dialog 3 can fetch again.
     */
    AudioItem pendingItem;
    /**
     * True while the track info dialog (id 2) should be showing; onPrepareDialog fills the dialog
     * only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Uri for which isNewHtml answers false, so no HTTP metadata fetch is made for it and an empty
     * ShoutcastInfo is shown instead; kept across recreation.
     */
    volatile String lastTrackInfoHtml;
    /**
     * This field and the five below are filled by onTrackInfoLoaded and read by onPrepareDialog; they
     * are saved in instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio481923_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Handles playlist manager broadcasts by swapping in the playlist the manager keeps in a
     * static slot, reapplying the user's modes and aligning it with the service.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old list: true when the service has no list or is on this same
                // list, and only then is the service handed the new object.
                boolean syncService = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences before the swap because the loaded list carries
                // whatever modes were stored with it; the preference values win.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio481923_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Aligns the new list's current index with the track the service is on, so the
                    // highlighted row stays on the playing track after a reload.
                    mergePlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Sends the merged list straight back to the manager to be saved, so the file
                    // reflects the current index and modes.
                    savePlaylist();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // If the service is paused on this list, the time display starts blinking
                    // again, since the list swap does not produce a state broadcast.
                    if (null != audioService && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (null != blinker)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the track resource
                // arrays; that request also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, but without saving here because expandPlaylist
                // already asked the manager to save after expanding.
                boolean syncService = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio481923_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager has no playlist to hand over, so a
                // failed or empty expansion does not leave it spinning.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // action, stopping the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf(status);
                    switch (currentStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every service broadcast is ignored unless the service is bound and on this screen's
            // playlist, so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.STATE");
                intent.getIntExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // A new track is loading: the title shows the service's text, the pause button
                // replaces play, and the position is reset to 0:00 until position broadcasts
                // arrive.
                case Preparing:
                    if (null != audioService)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (null != progressBar)
                    {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // updateControls sets the seek bar maximum to the new duration and posts the
                // one-second progress updater.
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused playback shows the play button and makes the current time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (null != blinker)
                    {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // onStop nulls progressBar, so a Stopped broadcast arriving after a restart
                    // looks the seek bar up again before resetting it.
                    if (null == progressBar)
                    {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (null != progressBar)
                    {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked unless it already reads no_track, so a stop clears a
                    // track title but leaves the placeholder text alone.
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn on every state change so each row's play state marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != progressBar)
                {
                    // The position extra drives both the seek bar and the elapsed text; it is
                    // ignored while the seek bar view is not looked up.
                    int position = intent.getIntExtra("com.mivorio.dev750002.app913480.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text is blanked
                // when the service is stopped and the title shows something other than no_track,
                // matching how Stopped clears the title.
                if (null == text || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev750002.app913480.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE");
                if (null != error)
                {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the cache files on disk and
     * with what the service is playing, then redraws the list if any record changed.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Void, Object>
    {
        Audio481923 activity;

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task does not touch the adapter, since onStop cancels it when the screen
            // stops.
            if (!isCancelled())
            {
                // The background result is a Boolean; the list is redrawn only when at least one
                // cache record was changed.
                if ((Boolean) result && null != activity.recyclerView)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (null != playlist && null != activity.cacheService)
            {
                // Both settings are read once per pass, so a setting changed mid-pass takes effect
                // on the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isDownloadAllowed();
                if (null != activity.audioService)
                {
                    // When the service is on another list, currentItem is AudioItem.empty(), which
                    // serves as the comparison target for every row's isSameAs check.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    // Synchronize cache status of each item.
                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each item so cancel(true) stops it
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (null != audioItem)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // If cache contains an item for this id, check state.
                            if (activity.cacheService.isPending(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Validate item state.
                                boolean changedThis = false;
                                // An item keeps its cached flag only while the cache is enabled, it
                                // has a non-empty file name, and that file exists at the cache
                                // path; any missing condition clears the flag.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && null != activity.cacheService &&
                                        null != cacheItem.fileName &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())))
                                    {
                                        // File doesn't exist in cache dir.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changedThis = true;
                                    }
                                }
                                else
                                {
                                    // An item marked DOWNLOADED but not flagged as cached is
                                    // either flagged, when its file is present under the same
                                    // conditions, or reset to NONE; both outcomes count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Expected file in cache dir.
                                        if ((cacheEnabled && null != activity.cacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())))
                                        {
                                            // File is in cache dir.
                                            activity.cacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            // File is not in cache dir.
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changedThis = true;
                                    }
                                }
                                changed |= changedThis;

                                CacheItem.CacheState state = cacheItem.state;
                                // Check play/queue status.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only downloadable tracks that are not live streams.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        // Track is queued for download.
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // Item was playing, but no more.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets its state stamped from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the record alone.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Synchronize cache status of each item.
                    int count = activity.playlist.size();
                    // Without a bound audio service only the file checks run; no play state is
                    // stamped or cleared.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (null != audioItem)
                        {
                            String uri = audioItem.uri;
                            // If cache contains an item for this id, check state.
                            if (activity.cacheService.isPending(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Validate item state.
                                boolean changedThis = false;
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && null != activity.cacheService &&
                                        null != cacheItem.fileName &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())))
                                    {
                                        // File doesn't exist in cache dir.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changedThis = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Expected file in cache dir.
                                        if ((cacheEnabled && null != activity.cacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists())))
                                        {
                                            // File is in cache dir.
                                            activity.cacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            // File is not in cache dir.
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changedThis = true;
                                    }
                                }
                                changed |= changedThis;
                            }
                        }
                    }
                }
            }
            else
            {
                if (null != activity.playlist)
                {
                    if (null != activity.cacheService)
                    {
                    }
                }
            }

            // The change flag is boxed so onPostExecute can read it as a Boolean.
            return new Boolean(changed);
        }
    }

    /**
     * Asks the shared ParentChecker whether the parent screen can be reached under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission was granted, the stored group and
        // position continue into the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (-1 != pendingRequestCode && -1 != pendingPosition)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
                // Note: Either the earlier or new call to the above method will reset
                // pendingRequestCode and pendingPosition.
            }
            else
            {
                // The user came back without granting write settings, so the pending sound
                // assignment is dropped.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * Handles the bottom control bar. Play, pause and stop are sent as service intents and need a
     * bound service; prev and next move the service when it is on this list and otherwise only
     * move this list's selection.
     */
    @Override
    public void onClick(View view)
    {
        if (null == view) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (null != audioService)
            {
                // The service is given this playlist before the play intent so it plays this
                // screen's list; the index is the list's current index, or 0 when there is no
                // list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null,
                    Audio481923.this, audioService.getClass());
                int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (null != audioService)
            {
                Intent i = new Intent(audioService.getPauseAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.stop)
        {
            if (null != audioService)
            {
                Intent i = new Intent(audioService.getStopAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this list the service moves to the previous track; otherwise
            // only this list's selection changes and the rows are redrawn to show it, without
            // starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
            else if (null != playlist)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
            else if (null != playlist)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, persists the choice, and shows a short toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
            // persisted and announced by a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id carrying the playlist
     * position from onCreateItemContextMenu. Groups 1 to 3 assign a sound, 4 shares, 6 shows info,
     * 11 to 13 download or cancel, 14 to 18 control playback and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int index = item.getItemId();
        // An id of -1 is not a playlist position, so the superclass handles it.
        if (-1 == index)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
        // Groups 1, 2 and 3 are ringtone, notification and alarm. Each first needs the
        // write-settings permission; if it is missing, a dialog explains why and the group and
        // position are kept for onActivityResult.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, index);
                }
                else
                {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, index);
                }
                else
                {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, index);
                }
                else
                {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case 4:
            if (shareEnabled)
            {
                Intent sendIntent = null;
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem)
                    {
                        // An empty text falls back to a "listening to" message with the app name;
                        // the share sheet opens only when an item was found.
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to,
                                AppName.getName(this, this.appNameRes));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (null != sendIntent)
                {
                    startActivity(sendIntent);
                }
            }
            break;

        case 6:
            // Show track info.
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        case 11:
            // Download track.
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    // Only downloadable tracks that are not live streams.
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh id per download serves as the PendingIntent request code, so two
                        // downloads get distinct PendingIntents instead of sharing one whose
                        // extras would be replaced.
                        int requestCode = IdGenerator.next();

                        // Create the intent to autoplay when download completes.
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev750002.app913480.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                        if (null != currentPlaylist)
                        {
                            // Playlist id and manager prefix let the service find the right list
                            // when the PendingIntent fires later, possibly after this screen is
                            // gone.
                            playIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio481923_PlaylistManager.getPrefix());
                        if (null != trackTitle && !trackTitle.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev750002.app913480.extra.TITLE", trackTitle);
                        }

                        // Build an intent to load the current playlist into AudioService's playlist.
                        Intent loadIntent;
                        // A second PendingIntent reloads this screen's saved playlist JSON so the
                        // service can rebuild the list before it plays the downloaded track.
                        loadIntent = Audio481923_PlaylistManager.createLoadIntent(this,
                            "Audio481923_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                        if (null != pendingIntent)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started unbound with a DOWNLOAD intent carrying the same
                            // uri, autoplay flag and PendingIntent.
                            if (null != cacheService)
                            {
                                cacheService.downloadFile(audioItem.uri, false,
                                    true, pendingIntent);
                            }
                            else
                            {
                                // Start the service without binding to it.
                                Intent i = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                i.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            handled = true;
                        }
                        else
                        {
                            // Without a PendingIntent the download is not started at all; the
                            // method returns true at once, so the analytics step below is skipped.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
        case 12:
            // Download track silently.
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    // Only downloadable tracks that are not live streams.
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (null != cacheService)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            // Start the service without binding to it.
                            Intent i = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            i.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; with no binding the choice does nothing.
            if (null != playlist && null != cacheService)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Both play groups start the chosen position through playTrack, the same path as a row
            // tap.
            playTrack(index);
            handled = true;
            break;
        case 16:
            // Pause applies only when the chosen row is the current track of the list the service
            // is playing; auto-play is turned off first so the service does not move on by itself.
            boolean needStateChange = false;
            if (null != audioService && null != playlist)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    needStateChange = true;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
            }

            if (needStateChange)
            {
                Intent i = new Intent(audioService.getPauseAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
            break;
        case 17:
            // Stop uses the same guard as pause: only the current track of the service's list is
            // stopped.
            needStateChange = false;
            if (null != audioService && null != playlist)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    needStateChange = true;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
            }

            if (needStateChange)
            {
                Intent i = new Intent(audioService.getStopAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
            break;
        case 18:
            // Rewind: for the current track of the service's list it seeks to 0 and stores
            // position 0 in the cache; for any other row it only stores position 0, which needs a
            // bound cache service. Rows are redrawn when either happened.
            needStateChange = false;
            if (null != audioService && null != playlist)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    needStateChange = true;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (null != cacheService)
                    {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                    }
                }
                else
                {
                    if (null != cacheService)
                    {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                        needStateChange = true;
                    }
                }
            }

            if (needStateChange)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to an
            // unbound cache service.
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (null != audioItem)
                {
                    if (null != cacheService)
                    {
                        cacheService.deleteCache(audioItem.uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                        i.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                        startService(i);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        if (handled)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every listed group reports the item as handled, even when a disabled flag or missing
        // service made it do nothing.
        return true;
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons, restores saved state, and either
     * starts a playlist load through the manager or builds a fixed playlist from resource arrays.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Local flag, separate from the showingTrackInfo field, that also turns true when a
        // metadata fetch was in progress; it is used only to choose the load age below.
        boolean trackInfoPending = false;

        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio481923_activity_title);

        // Set up the music control buttons at the bottom of the screen.
        ViewStub bottomControls = (ViewStub) findViewById(R.id.music_controls);
        if (null != bottomControls)
        {
            bottomControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated control bar keeps the ids from its own layout,
            // which the findViewById calls below depend on.
            bottomControls.setInflatedId(View.NO_ID);
            View controls = bottomControls.inflate();
            if (null == controls)
            {
                // If inflation yields no view, the stub is hidden so no empty control area
                // remains.
                bottomControls.setVisibility(View.GONE);
            }
        }
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton transportButton = (ImageButton) findViewById(R.id.prev);
        if (null != transportButton)
        {
            transportButton.setOnClickListener(this);
        }
        transportButton = (ImageButton) findViewById(R.id.next);
        if (null != transportButton)
        {
            transportButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicator)
        {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != indicator)
        {
            indicator.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in many later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (-1 == appNameRes)
        {
            appNameRes = AppName.getNameRes(this);
        }

        if (savedInstanceState != null)
        {
            // The field gets the saved value; the local copy is additionally forced true when a
            // fetch was pending, so a restored fetch loads the saved list with age 0 instead of
            // one day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restored title text is shown at once so the control bar does not flash no_track
                // before the service connects.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        boolean fromNotification = false;
        if (null != i)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only for a fresh launch, not for recreation from saved
        // state and not for a launch from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested from it and a fixed list is
        // built here; when it is busy loading or expanding, its broadcast will deliver the list
        // later.
        if (!Audio481923_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio481923_track_types, R.array.Audio481923_track_files);
            if (playlistExpandable)
            {
                // Show the refresh action item as a refresh button.
                needRefreshAction = true;
                // The age limit is 86,400,000 ms, one day, normally, and 0 when track info was
                // showing or being fetched.
                loadPlaylist(this.showingTrackInfo || trackInfoPending ?
                    0L : 86400000L);
            }
            else
            {
                // We have statically defined content, so create the list now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio481923/playlist_913480_750002_481923";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio481923_track_files,
                    R.array.Audio481923_track_titles, R.array.Audio481923_track_descriptions,
                    R.array.Audio481923_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation from saved state the flags were already restored; only a fresh
            // instance recomputes them while the manager is busy.
            if (null == savedInstanceState)
            {
                // Activity has been recreated, but PlaylistManager has been loading or expanding.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481923_track_types,
                    R.array.Audio481923_track_files);
            }
            // An expansion is in progress, so the refresh spinner is requested; the menu may not
            // exist yet, in which case the flag defers it.
            if (Audio481923_PlaylistManager.isExpanding(this))
            {
                // Show the refresh action item as an indeterminate progress spinner.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (null != disp)
        {
            displayRotation = disp.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 shows the gathered track info; dialog 3 is the indeterminate "getting track
        // info" spinner shown while a metadata task runs.
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing or cancelling the info dialog clears the flag so it is not
                        // reopened after recreation and onPrepareDialog stops refilling it.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the spinner cancels the fetch and removes dialog 3 so its next
                    // showDialog builds a fresh one; a cancel with no task running leaves
                    // everything as it is.
                    if (null != trackInfoTask)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Pins the share action to the toolbar when showShareAction is set and keeps the refresh item
     * only for an expandable playlist, starting its spinner if one was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The item is kept in refreshItem so later spinner calls can reach it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops the service reference so no callback or receiver uses it
     * after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (null != trackInfoTask)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu: mode submenus, jump to current track, refresh, share and stop.
     * Items this method does not mark handled, including the two shuffle choices, are also passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            // Shuffle set from the menu shows no toast, unlike the indicator button.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:
            // Repeat choices are ignored, and left for the superclass, when no playlist exists.
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            // Scrolls to the track the service is on in this list; without one, the "no current
            // track" toast.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex()))
            {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        case R.id.refresh:
            // Rebuild the list.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String text = "";
            // With a track loaded, the text is "listening to" the service's title (skipped when it
            // is the no_track text) followed by the track uri when that is shareable. Example:
            // title "Song" and a shareable uri give the formatted "Song" plus " " plus the uri.
            if (null != audioService && audioService.isTrackLoaded())
            {
                String title = audioService.getNowPlayingText();
                if (null != title && title.length() > 0)
                {
                    if (!title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem && currentItem.hasWebUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            }
            else if (null != playlist && -1 != playlist.getCurrentIndex())
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppName.getName(this, this.appNameRes));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            handled = true;
            startActivity(sendIntent);
            break;

        case R.id.stop:
            if (null != audioService)
            {
                Intent i = new Intent(audioService.getStopAction(), null,
                    Audio481923.this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
        }

        return handled;
    }

    /**
     * Saves the list scroll position, play state and current index on every pause so refreshList
     * can restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        configChanging = false;
    }

    /**
     * Fills the dialogs each time they are shown: dialog 2 gets the stored track fields, and
     * dialog 3 starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id)
        {
        case 2:
            if (showingTrackInfo)
            {
                if (null != trackInfoView)
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView)
                    {
                        // An empty or missing title shows the "track has no title" string instead
                        // of a blank line.
                        textView.setText((null != trackInfoTitle && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: heading, divider and text are visible
                    // only when the value is non-empty and are otherwise hidden (GONE), so empty
                    // sections take no space.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0)
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0)
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0)
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != textView)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView)
                            {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog has been laid out; scrolling before layout
                                // would have no effect.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (null != heading)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (null != textView)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            AudioItem item = this.pendingItem;
            if (null != item)
            {
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream)
                {
                    // Live streams are queried over HTTP unless their uri equals lastTrackInfoHtml; in
                    // that case the info dialog opens at once with empty stream info.
                    if (isNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        PlaylistItemListener callback = new PlaylistItemListener(this, item);
                        trackInfoTask = new ShoutcastInfoTask(callback);
                        trackInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Local tracks are read either from the app's assets through a file descriptor
                    // or by uri; both callbacks receive the item so the result can be matched to
                    // it.
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetMetadataTask(callback);
                        try
                        {
                            String fileName = item.uri;
                            String path = null != playlist ? playlist.folder : null;
                            // The playlist folder, when set, is prefixed to the asset name: folder
                            // "audio" and file "a.mp3" open "audio/a.mp3".
                            String fullName = (null == path) || "".equals(path) ? fileName :
                                path + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fullName);
                            trackInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // When the asset cannot be opened the fetch is abandoned and the error
                            // runnable is posted through the handler rather than run inside dialog
                            // preparation.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (null != handler)
                            {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        trackInfoTask = new UrlMetadataTask(callback);
                        trackInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                if (null != handler)
                {
                    // Dialog 3 with no pending item (for example restored without one) posts a
                    // runnable for that case instead of starting a task.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes every time the
     * menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item)
        {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(
                    mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item)
        {
            SubMenu submenu = item.getSubMenu();
            if (null != submenu)
            {
                // Starts at repeat_mode_off so a mode outside the three cases still checks a valid
                // entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                }
                item = submenu.findItem(id);
                if (null != item)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound group set by setRingtoneWithPermission; groups 1, 2 and 3 map
     * to RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm), and the pending
     * position picks the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every result, granted or not, so a later result cannot
        // reuse it.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Coming back to the screen, an expandable list is refreshed according to the manager's stored
     * status: an expanded list is expanded again, a saved list is reloaded with a one-day age
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio481923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Refresh saved list in the background.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, spinner and playlist flags and the title text; the keys must match
     * those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and registers the three local receivers; onStop undoes each, and the null
     * checks keep a repeated start from registering twice.
     */
    @Override
    protected void onStart()
    {
        // Bind to the media player service.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still pending; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev750002.app913480.audio.action.START", null,
                Audio481923.this, AudioService.class);
            i.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
            {
                // Registered with the local broadcast manager, so only broadcasts sent inside this
                // app through it reach these receivers.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date at once; with no service yet it shows the stopped state
        // until onServiceConnected calls it again.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service and unregisters all receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio481923_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (null != cacheTask)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Note: this code also executes when this activity calls another activity.

        if (bindRequested)
        {
            unbindService(playerConnection);
            // Both flags are cleared together so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so setTitleText and the Stopped handler look them up again
        // after a restart.
        titleView = null;
        progressBar = null;

        // Hides the spinner and clears any deferred spinner request.
        hideRefreshProgress();
    }

    /**
     * headerColor of -1 means no header color was found, so the controls keep their background;
     * textColor is passed on, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor)
    {
        if (-1 != headerColor)
        {
            this.accentColor = headerColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (null != controls)
            {
                controls.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // This method is called when the user selects the home button or another application.
    }

    /**
     * Negative positions are ignored; a valid tap plays that row through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row; every item uses the row position as its id, which
     * onContextItemSelected reads back as the playlist index. An invalid position or missing list
     * shows no items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (null == playlist || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (null != audioItem)
        {
            menu.setHeaderTitle(audioItem.title);

            // Add menu item for track info.
            menu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony; notification and alarm
        // entries need only their flags.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }


    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks the control colors: -1 takes the toolbar theme's text color, any other value is used
     * as is; the inactive color is the theme's secondary text color derived from it, or the active
     * color when no toolbar theme is set.
     */
    private void applyToolbarColors(int customTextColor)
    {
        if (customTextColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
            }
        }
        else
        {
            activeColor = customTextColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (null != imageView)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (null != imageView)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (null != textView)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (null != textView)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (null != imageView)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (null != imageView)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != imageView)
        {
            // Shuffle and repeat start tinted inactive; updateShuffleIcon and updateRepeatIcon
            // switch them to the active color when a mode is on.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (null != textView)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Second permission step: records the group and position, then checks external storage write
     * permission. When it is held, the sound is set at once with the mapped RingtoneManager type;
     * otherwise the group number is used as the permission request code and
     * onRequestPermissionsResult continues.
     */
    private void setRingtoneWithPermission(int typeOfSound, int position)
    {
        pendingRequestCode = typeOfSound;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user first sees an explanation
            // dialog and the permission request is made only on its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio481923.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    typeOfSound);
            }
        }
        else
        {
            switch (typeOfSound)
            {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending pair is cleared only on the direct path; the other paths clear it in the
            // dialog listeners or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the largest
     * acceptable age in milliseconds; the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent i = new Intent("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.LOAD", null,
            this, Audio481923_PlaylistManager.class);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481923_playlist.json");
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Hands the chosen track to SetRingtoneService. It requires mounted external storage, a valid
     * position and a track that is not a live stream, and refuses a ringtone (type 1) on a device
     * without telephony; each refusal shows a toast naming the sound type.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (null != playlist)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;
                if (null != audioItem)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Cannot set a live stream as ringtone.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Called with fetched metadata, possibly off the UI thread, so the dialog work is posted to
     * the handler. It clears the fetch state, removes the spinner dialog, fills the track info
     * fields and shows dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastDesc = "";
                    if (null != shoutcastInfo && shoutcastInfo != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With stream info, the title gets the stream's song title under a blank
                        // line: item "Radio" and song "Tune" give "Radio", two line separators,
                        // then "Tune"; an empty song title leaves just the item title.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                            audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : audioItem.title;
                        // Status 0 counts as offline and any other value as online; listener
                        // counts and bitrate follow on separate lines.
                        shoutcastDesc = getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastDesc;
                    // Artist, album and year are cleared so nothing left from a previously shown
                    // track appears.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once a second, reposting itself only while the
     * service is playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != audioService && null != progressBar)
            {
                int position = audioService.getCurrentPosition();
                if (-1 != position)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    // A position of -1 means none yet; it is passed to the seek bar as is while
                    // the text shows 0:00.
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000);  // Update the progress bar every second.
                }
            }
        }
    };

    /**
     * Makes index the list's current index, hands the list to the service and starts PLAY for that
     * index. The item is looked up through the adapter, so with no adapter or no bound service
     * nothing is started, although the index still moves.
     */
    private void playTrack(int index)
    {
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Audio track.
        AudioItem audioItem = (null != adapter) ? adapter.getItem(index) : null;

        if (null != audioItem && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                Audio481923.this, audioService.getClass());
            i.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", index);
            startService(i);
            // Nulling titleView makes the next setTitleText look the view up again.
            titleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                // When not yet bound, the play intent doubles as the bind intent and
                // updateControls waits for onServiceConnected.
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Aligns a fresh playlist with what the service is playing and gives it to the service. A
     * service list with a different id stops the merge and leaves the service alone; otherwise the
     * new list takes over the service's current track and playback state.
     */
    private void mergePlaylistWithService(Playlist newPlaylist)
    {
        if (null != audioService && null != newPlaylist)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is on, if it is in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // marker.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect it stores the service, refreshes controls and resumes blinking if paused on this
     * list, then reconciles playlists: a non-empty service list with the same id replaces this
     * screen's list, otherwise this screen's list is given to the service. Any pending auto-play
     * then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (null != audioService && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (null != blinker)
                {
                    blinker.start();
                }
            }
            if (null != playlist && null != audioService)
            {
                Playlist playlistInService = audioService.getPlaylist();
                if (null != playlistInService && playlistInService.size() != 0)
                {
                    // Service already has a playlist set.
                    if (playlist.isSamePlaylist(playlistInService))
                    {
                        // It's the saved or current list. Use it.
                        playlist = playlistInService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(playlistInService);
                        }
                    }
                }
                else
                {
                    // Set the service playlist as ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit launch track takes precedence over the default auto-play of track 0;
                // each is consumed once, and, as in refreshList, never interrupts playback.
                boolean idle = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    if (idle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (idle)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from preferences after the possible playlist swap.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service, selects "audio_cache.dat" as the current cache and
     * preloads this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.preloadCache("Audio481923_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };
    private boolean cacheBound;

    /**
     * Looks the view up only on first use and then reuses it; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTimeText(String value)
    {
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        if (null == totalTimeView)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers must pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int typeOfSound)
    {
        int nameRes;
        switch (typeOfSound)
        {
        case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + typeOfSound);
        }

        return getString(nameRes);
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and tint it inactive; SHUFFLE keeps
     * the current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton) findViewById(
            R.id.indicator_shuffle);
        if (null != indicator)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the icon, persists
     * the mode name and shows the message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (null != audioService) ? audioService.getPlaylist() : null;
        if (null != audioPlaylist)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when its order differs from this list's after
                // the shuffle above, so when both hold the same order it is not shuffled a second
                // time.
                if (null == playlist || !audioPlaylist.hasSameOrder(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the active color, ALL_TRACKS the plain repeat
     * drawable in the active color, and OFF the plain drawable in the inactive color, returning
     * early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int id = R.drawable.ic_repeat_black_24dp;
        boolean isActive = false;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != indicator)
        {
            switch (mode)
            {
            case ONE_TRACK:
                id = R.drawable.ic_repeat_one_black_24dp;
                isActive = true;
                break;
            case ALL_TRACKS:
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                isActive = true;
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(id));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setImageDrawable(getResources().getDrawable(id));
            indicator.setColorFilter(isActive ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, updates the icon, persists the mode
     * name and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads the shuffle mode from the private preferences file, defaulting to SEQUENTIAL when
     * nothing is stored. The playlist, service and default fallbacks are reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            String modeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (null == mode)
        {
            if (null != playlist)
            {
                // Fall back to current playlist.
                mode = playlist.shuffleMode;
            }
            else if (null != audioService)
            {
                // Fall back to current service.
                mode = audioService.getShuffleMode();
            }
            else
            {
                // Fall back to default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; a stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (null == mode)
        {
            if (null != playlist)
            {
                // Fall back to current playlist.
                mode = playlist.repeatMode;
            }
            else if (null != audioService)
            {
                // Fall back to current service.
                mode = audioService.getRepeatMode();
            }
            else
            {
                // Fall back to default.
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Modes are stored in this named file, separate from the activity's own preferences that hold
     * the scroll position and play state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity",
            MODE_PRIVATE);
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its list,
     * restores the saved scroll position, and runs any pending auto-play. Auto-play starts only
     * when the service is stopped, or paused on a different list, so a list already playing is not
     * restarted.
     */
    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio481923));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            // The first fully visible row saved by savePlaylistState; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto-play, unless this list is already playing.
        if (null != playlist && null != audioService)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentList))
                {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared whenever a list and service are both present, whether or
            // not anything played.
            autoPlayPending = false;
        }
    }

    /**
     * True when url is non-null and differs from lastTrackInfoHtml, which decides whether a live
     * stream is queried over HTTP.
     */
    private boolean isNewHtml(String url)
    {
        if (null != url && !url.equals(lastTrackInfoHtml))
        {
            return true;
        }

        return false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it to the JSON file afterwards. An empty list with this screen's id and current modes is
     * placed in the manager's static slot first, then the refresh spinner is requested.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio481923_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio481923/playlist_913480_750002_481923";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio481923_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481923_track_files);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481923_track_titles);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481923_track_descriptions);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481923_track_types);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481923_playlist.json");
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * With the menu item available the spinner starts and the deferred flag is cleared; otherwise
     * the flag is set so onCreateOptionsMenu starts it when the menu is built.
     */
    private void showRefreshProgress()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Set flag for onCreateOptionsMenu to start progress.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation does not
     * start a spinner that is no longer wanted.
     */
    private void hideRefreshProgress()
    {
        if (null != refreshItem)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service: when the service is on this list it sets duration,
     * position and title and attaches the seek listener; otherwise it disables the seek bar and
     * shows the stopped state. A layout without the seek bar makes the whole method do nothing.
     */
    private void updateControls()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != progressBar)
        {
            if (null != audioService && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title is shown only when no title view is cached yet or the
                    // title shows nothing or no_track, so a message such as an error text is not
                    // overwritten.
                    if (null == titleView || null == statusText ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Get current position.
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (-1 != position)
                    {
                        progressBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        // Progress hasn't been set yet.
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // The total time defaults to 0:00 when the duration is -1 (unknown).
                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (-1 != duration)
                    {
                        text = TimeFormat.format(duration);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);  // Update the progress bar every second.
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; seeks go to the service only while it is on
                        // this list, but the elapsed text follows the thumb either way.
                        if (fromUser && null != audioService)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so no row keeps a playing marker from an earlier state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value survives even while
     * the title view cannot be found.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (null == titleView)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView)
        {
            titleView.setText(text);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the elapsed-time view between visible and invisible; nothing happens
            // until that view has been looked up.
            if (null != currentTimeView)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * One Toast object is reused, so a new message replaces the text of the one on screen instead
     * of queuing another; empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (null != text && text.length() > 0)
        {
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows a confirmation dialog whose positive and negative buttons share one listener, which
     * tells them apart by the which argument; the cancel listener covers back-press and outside
     * touches.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Builds share text: the title, then any album, artist and year in parentheses separated by
     * commas, then the uri when shareable, all inside the listening_to format. Example: title
     * "Song", album "A", artist "B", no year gives "Song (A, B)". Without a title only the uri
     * is used.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";

        if (null != audioItem)
        {
            String title = audioItem.title;
            if (null != title && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasYear = null != year && year.length() > 0;

                text = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text = text + album;
                        if (hasArtist)
                        {
                            text = text + ", " + artist;
                        }
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text = text + artist;
                            if (hasYear)
                            {
                                text = text + ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                }

                if (audioItem.hasWebUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (null != url && url.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound, this screen has a list, and the service holds a
        // list with the same id; most receivers and controls depend on it.
        return null != audioService && null != playlist &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing flag counts only while the service is on this list; play and pause are then
        // shown as alternatives, exactly one visible at a time.
        playing = playing && isPlayingCurrentPlaylist();

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Stops blinking and leaves the time visible, so pausing never ends with the text hidden;
        // before the time view is looked up this does nothing.
        if (null != blinker && null != currentTimeView)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the list's playback state
     * and its current index in the activity's own preferences; refreshList reads the row back.
     */
    private void savePlaylistState()
    {
        if (null == layoutManager) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (null == settings) return;

        SharedPreferences.Editor editor = settings.edit();
        if (null == editor) return;

        editor.putInt("listIndex", index);
        if (null != playlist)
        {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent, since the
     * manager saves the list it holds there.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev750002.app913480.Audio481923.PlaylistManager.action.SAVE", null,
            this, Audio481923_PlaylistManager.class);
        i.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481923_playlist.json");
        Audio481923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Below Android 6.0 (API 23) no write-settings grant exists, so it always answers true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // means the device has none.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First permission step: records the group and position and asks the user to open the system
     * write-settings screen. The positive button starts it with request code 50, handled in
     * onActivityResult; negative or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int typeOfSound, int position)
    {
        pendingRequestCode = typeOfSound;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app rather than
                        // the general list.
                        i.setData(Uri.parse("package:com.mivorio.dev750002.app913480"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            });
    }
}
