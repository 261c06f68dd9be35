/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls. It drives a bound AudioService by sending it start-service intents
 * and mirrors the service's state from local broadcasts. The playlist is either built at once from
 * resource arrays or requested from Audio481892_PlaylistManager, whose load, expand and save
 * results come back through PlaylistManagerReceiver. The service connection and refreshAdapter
 * share the playlist, audioService and auto-play fields, and whichever of them runs with both the
 * list and the service present uses up the one-time auto-play request. Per-track context actions
 * set ringtones after a permission flow, share text, manage the cache, or open track-info dialogs
 * filled by asynchronous metadata tasks.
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
 * The activity is its own click, row-click and row context-menu listener, so the control buttons
 * and the adapter all call back into the methods below on the main thread.
 */
public class Audio481892 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares it; it is read only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    private int toolbarColor;

    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy. It stays null
     * until the first bind completes, which is why nearly every playback action checks it before
     * use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBinding is set whenever bindService is requested and stays true after the connection
     * arrives, so onStop tests it, not serviceBound, to decide whether unbindService is needed.
     * serviceBound only tracks whether the binder is currently connected.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    /**
     * Text for the track-info dialog (id 2). showTrackInfo or the metadata listener in
     * onPrepareDialog fills these fields, onSaveInstanceState stores them, and onPrepareDialog
     * reads them back, so the dialog can be rebuilt after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched, and the task fetching it. Both return to null when
     * a result or failure is handled, when the progress dialog is cancelled, or in onDestroy.
     * pendingItem is also parceled on save, so an interrupted fetch is restarted.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's uri before its station info is fetched; when they are equal
     * the fetch is skipped and empty info is shown. It is carried across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expansion by the playlist manager. onRestart and
     * onStop check it to decide whether the manager is asked to reload or to save.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that does not come from a notification. It is
     * cleared once auto-play has been weighed with both the playlist and the service present.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressOn remembers a progress request made before the refresh menu item exists, and
     * onCreateOptionsMenu replays it. needRefresh decides whether that menu item is kept at all.
     */
    private boolean refreshProgressOn;
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open. A restored true value makes onCreate load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate looks up the resource; the share text then uses it as the app-name
     * fallback.
     */
    int appNameRes = -1;
    private Playlist playlist;
    /**
     * The ringtone action and row remembered while a permission dialog or the system settings
     * screen is open. -1 in both means nothing is pending. The action codes are 1, 2 and 3, the
     * same numbers that serve as context-menu groups and permission request codes.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private CacheStatusSink cacheListener;

    private PlayerType streamType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;

    /**
     * Tint colours for the player controls. normalColor goes on the buttons, title and times and
     * marks an enabled shuffle or repeat mode. activeColor goes on the shuffle and repeat
     * indicators in their off state. applyToolbarColors recomputes both.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;

    /**
     * These flags gate which per-track context-menu entries are added and acted on. shareMenuShown
     * controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * The visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Metadata results are posted through it before
     * they touch dialogs.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity adopts the service's copy of the list when it is the same
     * playlist, so both sides share one object. When the service has no list, or an empty one,
     * this list is handed to it instead. A different non-empty service list is left alone, and the
     * activity keeps its own.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName svcName, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // This runs even if the reference produced null; updatePlayerUi then shows the stopped
            // layout.
            updatePlayerUi();

            if (audioService != null) {
                // A service that is already paused on this list gets the same blinking elapsed
                // time that a Paused broadcast would give.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter switches to the adopted object as well, so the rows and the
                        // service read one shared Playlist.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent takes priority over the plain
                // auto-play request. Both flags are cleared so auto-play runs once per launch.
                // As in refreshAdapter, it never interrupts playback.
                final boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: a service paused on another playlist gives idle true, so the requested
                // track starts. A service paused on this same playlist gives idle false, and the
                // pause is kept.
                if(autoPlayTrack >= 0) {
                    if(idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from stored preferences, which take priority over the
            // service's own modes in getShuffleMode and getRepeatMode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName svcName)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName svcName, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Once the cache service connects, it selects its working cache file and preloads this
            // activity's own cache file.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.preloadCache("Audio481892_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName svcName)
        {
            cacheBound = false;
            // A lost connection drops the cache listener as well.
            cacheListener = null;
        }
    };

    /**
     * Toggles the elapsed-time view on every tick so that a paused position blinks.
     * resetProgressIndicator stops it and makes the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // If the view has not been looked up yet, the tick does nothing and blinkVisible stays
            // as it is.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays. Each run copies the position to the
     * seek bar and the elapsed text, then reposts itself only if playback continues, so the loop
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null) {
                if(seekBar != null) {
                    final int currentSeekPos = audioService.getCurrentPosition();
                    // -1 is the service's value for no position. SeekBar clamps the -1 progress to
                    // its minimum, and the text reads 0:00.
                    if(currentSeekPos != -1) {
                        seekBar.setProgress(currentSeekPos);
                        setCurrentTimeText(TimeFormat.format(currentSeekPos));
                    } else {
                        seekBar.setProgress(currentSeekPos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, an empty album, artist Band and
     * year 1999 give Song (Band, 1999), and a web uri follows after a space. With no title, the
     * uri alone is used. A null item, or one with neither a title nor a uri, passes an empty
     * argument to the listening_to string.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";
        if (item != null) {
            final String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                listeningText = trackName;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // The parts that are present are joined with commas inside one pair of
                // parentheses; missing parts leave no stray separators.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";
                    if (hasAlbum) {
                        listeningText += album;

                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningText += artist;

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                if(item.hasWebUri()) {
                    if(listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                final String source = item.uri;
                if (source != null && source.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the action and row, then asks the user to open the system write-settings screen.
     * OK launches that screen with request code 50, which onActivityResult matches to resume
     * startRingtoneRequest. Cancel, any other button, or dismissing the dialog clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens this app's own entry in the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.mivorio.dev750002.app913480"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface arg0)
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Reports whether the device has a telephony radio. A missing TelephonyManager counts as
     * having one, so only a reported PHONE_TYPE_NONE blocks the ringtone entry and action.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The second step after write-settings access is settled: it checks the external-storage write
     * permission. Without that permission, a runtime request goes out with requestCode as its
     * code, so onRequestPermissionsResult finishes the job; when a rationale is due, a dialog asks
     * first. With the permission already granted, the ringtone is set at once and the pending pair
     * is cleared.
     */
    private void startRingtoneRequest(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio481892.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code sets nothing.
            switch (requestCode) {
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

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the list saved under the playlist file name.
     * maxAge travels as the MAX_AGE_MILLISECS extra: 86400000 (one day) normally, and 0 after a
     * recreation involving track info. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(final long maxAge)
    {
        final Intent intent = new Intent(
                "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.LOAD",
                null,
                this,
                Audio481892_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481892_playlist.json");
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The last step of a station-info fetch. It clears the pending fetch, then on the handler's
     * thread closes progress dialog 3, fills the dialog fields and shows dialog 2. Artist, album
     * and year are blanked so values from an earlier track do not appear.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastLabel = "";
                    // The result is compared by identity with ShoutcastInfo.empty(), the value the
                    // fallback paths pass. Example: title Radio and song title Tune give Radio, a
                    // blank line, then Tune; an empty song title leaves just Radio.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;

                        // A non-zero status reads as online. Each further statistic goes on its
                        // own line, separated by the platform line separator.
                        shoutcastLabel = getString(
                                (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
                        );
                        shoutcastLabel += lineSeparator;
                        shoutcastLabel += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners
                        );
                        shoutcastLabel += lineSeparator;
                        shoutcastLabel += getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners
                        );
                        shoutcastLabel += lineSeparator;
                        shoutcastLabel += getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners
                        );
                        shoutcastLabel += lineSeparator;
                        shoutcastLabel += getString(
                                R.string.metadata_bitrate,
                                result.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastLabel;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when url is not null and differs from lastBadHtml. A null url always gives false, so a
     * live stream without a uri goes straight to empty info in onPrepareDialog.
     */
    private boolean isDifferentFromLastHtml(final String url)
    {
        return( (url != null && !url.equals(lastBadHtml)) );
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's list; while another list plays, play is shown.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        //Show either the play or the pause button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reusing one Toast means a new message replaces the current text instead of queueing another
     * toast. Null or empty messages are ignored.
     */
    private void showToast(final String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(
            final String label,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Recolours the player controls. A color of -1 means using the text colour of the
     * toolbar_theme attribute. activeColor starts equal to normalColor and becomes the theme's
     * secondary text colour when that attribute resolves. A swatch text colour from
     * onToolbarSwatchReady passes straight through as normalColor.
     */
    private void applyToolbarColors(final int color)
    {
        if (color == -1) {
            final int defaultToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // If the attribute resolves to 0, normalColor keeps its previous value.
            if (defaultToolbarTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, defaultToolbarTheme));
            }
        } else {
            normalColor = color;
        }
        activeColor = normalColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), normalColor);
        }

        // Update player control colors
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators take activeColor here; updateShuffleIndicator and
        // updateRepeatIndicator later recolour them to match each mode.
        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and, for the ringtone type only, a phone radio. Each failure shows its own long
     * toast. On success, the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(final int position, final int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if(!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three ringtone kinds; the
            // callers here pass only those.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then stores it under
     * REPEAT_MODE with a synchronous commit. Stored preferences win over the list and the service
     * in getRepeatMode, so skipping the save would let the next read undo this change.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both lists. The local list is shuffled first. The service list is
     * shuffled only when no local list exists or hasSameOrder reports a different order from the
     * local one. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                serviceList.shuffleMode = playlistMode;

                if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes normalColor. SEQUENTIAL, and any other mode,
     * reset the shuffle drawable and take activeColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode)
    {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint: activeColor for OFF and normalColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which savePlaybackState and refreshAdapter use for the scroll
     * position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The intent carries only the file name. The list itself reaches the manager through the
     * static setCurrentPlaylist call made just before the service is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.SAVE",
                null,
                this,
                Audio481892_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481892_playlist.json");
        Audio481892_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Preferences are the source of truth, and a missing key reads as SEQUENTIAL. The fallback to
     * the list, then the service, then SEQUENTIAL runs only when getPrefs returns null. valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String playlistModeString = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if(audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Follows the same order as getShuffleMode: a stored REPEAT_MODE, defaulting to OFF, then the
     * list, the service and OFF only when no preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeString = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible;
     * refreshAdapter scrolls back to it. When a list is loaded, its state name and current index
     * are saved too. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        final LinearLayoutManager layout = layoutManager;
        if (layout != null) {
            int index = layout.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares list identity through isSamePlaylist. Returns false while the service is unbound or
     * no list is loaded.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) throws IllegalArgumentException
    {
        final int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Stops the blink and forces the elapsed time visible, so a stop or a new track never leaves
     * it hidden in mid-blink.
     */
    private void resetProgressIndicator()
    {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps statusText in step with the title view. statusText is what gets saved and compared
     * with the no_track placeholder, and it is updated even when the view cannot be found.
     */
    private void setTrackTitle(final String text)
    {
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The last text given to setTrackTitle; onCreate restores it from saved state.
     */
    private String statusText;

    private void setTotalTimeText(final String timeText)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText)
    {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts a row: it moves the list's cursor, hands the list to the service and sends the
     * service's play action with TRACK_INDEX. Nothing is sent unless the adapter yields an item
     * and a service reference exists, although the cursor has already moved by then.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            final Class<?> audioClass = audioService.getClass();
            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioClass
            );
            intent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes updatePlayerUi look it up again and replace the title with
            // the service's now-playing text.
            titleView = null;

            // When unbound, the play intent is also used to bind, and the connection callback
            // refreshes the UI; when already bound, the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A list built without tracks,
     * carrying path, source, modes and id, goes in through setCurrentPlaylist, and the array
     * resource ids go in the intent. SAVE_AFTER_EXPANDING asks the manager to store the result
     * under the same file name used by load and save. The refresh progress stays on until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent(
                "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio481892_PlaylistManager.class
        );
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio481892/playlist_913480_750002_481892";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The same id as the list built directly in onCreate: the activity's class name.
        builder.id = getClass().getName();
        Audio481892_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481892_track_files);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481892_track_titles);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481892_track_descriptions);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481892_track_types);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481892_playlist.json");
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Binds the list to the RecyclerView. The adapter is created once, with this activity as its
     * listeners and the row layout; later calls only swap the list. The method then scrolls to the
     * saved listIndex and, when both a list and a service exist, runs the one-time auto-play the
     * same way onServiceConnected does.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio481892
            );
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            final LinearLayoutManager layout = layoutManager;
            if (layout != null) {
                layout.scrollToPosition(listIndex);
            }
        }

        // Without a service or a list, the auto-play flags stay set for onServiceConnected to
        // handle.
        if ((playlist != null) && (audioService != null)) {
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !sameList) ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // With neither flag set there is nothing to use up, so the method ends here.
                return;
            }
            // Reached after either auto-play branch, so an explicit track also clears
            // autoPlayPending.
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise the request is recorded
     * in refreshProgressOn for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressOn = false;
        } else {
            refreshProgressOn = true;
        }
    }

    /**
     * Always clears refreshProgressOn, so a later menu creation does not bring the progress view
     * back.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressOn = false;
    }

    // Hands the new playlist to the service, carrying over the current track where the lists correspond
    private void syncServicePlaylist(final Playlist newList)
    {
        // Example: the service plays item B and its list's cursor is 4. If index 4 of the service
        // list no longer holds B, B is searched in the new list by item, then by uri; finding it
        // at 2 sets the new list's cursor to 2. A service list that is not the same playlist
        // returns early and keeps the service's own list.
        if ((audioService != null) && (newList != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service list equals the activity's list, no cursor mapping is needed;
                // only the playback state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                // Fall back to matching by source
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                newList.state = audioService.getState();
            }

            // Also reached when the service has no list, which hands it the new one outright.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the player bar from the service. When this list is the one playing, the bar is
     * enabled, sized to the track's duration, and the progress loop is started. Otherwise every
     * control is reset to 0:00 and no_track, and the rows are redrawn. The seek bar is looked up
     * afresh on every call because onStop clears it.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if( (audioService != null) && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                if(audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or the placeholder is shown,
                    // so a message already set, such as from an ERROR broadcast, stays visible.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentSeekPos = audioService.getCurrentPosition();
                    final String currentSeekTime;
                    if(currentSeekPos != -1) {
                        seekBar.setProgress(currentSeekPos);
                        currentSeekTime = TimeFormat.format(currentSeekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentSeekTime = "0:00";
                    }
                    setCurrentTimeText(currentSeekTime);
                    final int duration = audioService.getDuration();
                    // -1 from the service reads as 0:00, the same as an unknown current position.
                    final String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call. Only user drags seek, and only while this
                // list is playing, though the elapsed text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && (audioService != null)) {
                            if( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressIndicator();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's no-position value of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds per-row actions with the menu group as the action code and the item id as the row
     * index, which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share. Track info needs a real item, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Mirrors service broadcasts into the player bar. Every broadcast is dropped while another
     * playlist, or none, is playing, so the controls reflect only this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if( !isPlayingThisPlaylist() ) {
                return;
            }

            if("com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.STATE");
                intent.getIntExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch(state) {
                    // Shows pause at once and resets the position, time text and blink while the
                    // track prepares.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetProgressIndicator();
                        break;

                    // Pause starts the blink. The progress loop stops by itself, because isPlaying
                    // is false at its next run.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopping blanks the title unless the placeholder is already shown, which
                    // keeps no_track visible.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressIndicator();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlayerUi has found the seek bar.
                if(seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev750002.app913480.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and something other than the placeholder is shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.NOW_PLAYING_TEXT");
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev750002.app913480.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current list, reapply the stored modes, sync the service and rebind the adapter. LOADED also
     * saves the list and redraws the player, and EXPANDED turns off the refresh progress.
     * NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final Playlist currentList;

            if("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the service is compared with the old
                // list. A service with no list counts as true and receives the new one below.
                final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentList = Audio481892_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    // The modes come from preferences, not from the loaded data.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if(isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the loaded case, the old list is compared before it is replaced.
                final boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentList = Audio481892_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no list, so the progress view never stays
                // on.
                hideRefreshProgress();
            } else if(!"com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(!"com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev750002.app913480.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A background pass that brings the cache service's records in line with the files on disk and
     * with playback, and returns whether anything changed. activity must be assigned before
     * execute, since every step reads through it. With a service reference, the current item's
     * state also follows playback; without one, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio481892 activity;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            boolean cacheChanged = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean allowOffline = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
                if(activity.audioService != null) {
                    final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked for each row, so cancel(true) in onStop ends the pass
                    // between items.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String path = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if(activity.cacheService.isPending(path)) {
                                File file = null;
                                boolean fileExists = false;

                                final CacheItem queueItem = activity.cacheService.getCacheItem(path);
                                // A record marked downloaded loses that mark when offline use is
                                // disabled, the file name is empty, or the file is gone.
                                if(queueItem.downloaded) {
                                    // Check that the cached file still exists
                                    fileExists = allowOffline && activity.cacheService != null && queueItem.fileName != null && queueItem.fileName.length() > 0;
                                    if(fileExists) {
                                        file = new File(activity.cacheService.getCachePath(queueItem.fileName));
                                        fileExists = file != null && file.exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(path, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag is either
                                    // confirmed or reset to NONE, using the same file check.
                                    if(queueItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = allowOffline && activity.cacheService != null && queueItem.fileName != null && queueItem.fileName.length() > 0;
                                        if(fileExists){
                                            file = new File(activity.cacheService.getCachePath(queueItem.fileName));
                                            fileExists = file != null && file.exists();
                                        }
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                final CacheItem.CacheState itemCacheState = queueItem.state;
                                // Example: with auto-download allowed, a QUEUED item that is
                                // cacheable and not live is downloaded. A PLAYING or STREAMING
                                // record becomes STOPPED unless it is the current item of this
                                // list while it plays.
                                if(autoDownloadEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    // Allow queued downloads to proceed
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if(itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                    if( !isPlaying || !isCurrentItem ) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Runs for the current item even when it is not pending: STREAMING or
                            // PLAYING while the service plays, PAUSED while paused, and left alone
                            // when stopped.
                            if(isPlaying && isCurrentItem) {
                                // Keep the cache state of the current item in sync with playback
                                if(activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(
                                            path,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
                                    );
                                    cacheChanged = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            final String path = item.uri;
                            if(activity.cacheService.isPending(path)) {
                                File file = null;
                                boolean fileExists = false;

                                final CacheItem queueItem = activity.cacheService.getCacheItem(path);
                                if(queueItem.downloaded) {
                                    // Check that the cached file still exists
                                    fileExists = allowOffline && activity.cacheService != null && queueItem.fileName != null && queueItem.fileName.length() > 0;
                                    if(fileExists) {
                                        file = new File(activity.cacheService.getCachePath(queueItem.fileName));
                                        if (file != null && file.exists()) {
                                            // The file exists, so the record is correct; move to
                                            // the next row.
                                            continue;
                                        }
                                    }

                                    activity.cacheService.setDownloaded(path, false);
                                    cacheChanged = true;
                                } else {
                                    if(queueItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Records that are neither flagged as downloaded nor in
                                        // DOWNLOADED state need no check when no playback is
                                        // tracked.
                                        continue;
                                    }

                                    fileExists = allowOffline && activity.cacheService != null && queueItem.fileName != null && queueItem.fileName.length() > 0;
                                    if(fileExists) {
                                        file = new File(activity.cacheService.getCachePath(queueItem.fileName));
                                        fileExists = file != null && file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // Boxed so that onPostExecute can cast the Object result back.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only after a pass that was not cancelled and changed something.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is not used; the setting
     * itself is read again. If it is now writable, the stored ringtone action resumes at its
     * storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    startRingtoneRequest(pendingRequestCode, pendingPosition);
                }
            } else {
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
     * Dispatches the player controls by view id. Play hands this list to the service and plays
     * from the list's cursor. Previous and next go to the service only when it is playing this
     * list; otherwise they just move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(final View v)
    {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioClass
                    );
                    // Without a list, the index sent is 0.
                    intent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioClass
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioClass
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioClass
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioClass
                    );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // A toggle driven by the stored preference: SEQUENTIAL goes to SHUFFLE, and
                // anything else goes to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Groups 11 to 19 are handled
     * here as well as those added in onCreateItemContextMenu. Groups outside the switch are not
     * consumed and reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            boolean consumeEvent = true;

            final int group = item.getGroupId();
            switch (group) {
                // Track info stores the item and opens progress dialog 3, whose onPrepareDialog
                // starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone actions need write-settings access first, then storage permission; both
                // steps carry the group number as their request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Builds an ACTION_SEND plain-text intent for the row. The app-name text is used
                // only if the listening text comes out empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        final Playlist list = playlist;
                        if(list != null) {
                            final AudioItem audioItem = list.getItem(position);
                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);
                                if(listeningText.length() == 0) {
                                    listeningText = getString(
                                            R.string.listening_to,
                                            AppName.getName(this, appNameRes)
                                    );
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Deletes the cached copy directly through the bound cache service, or through a
                // DELETE intent to that service when it is not bound.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev750002.app913480.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download then play. The play request is wrapped in a PendingIntent carrying the
                // playlist id and a second PendingIntent that reloads the playlist file, and is
                // handed to the cache service with the download. Each PendingIntent gets its own
                // IdGenerator request code, because the platform treats PendingIntents with equal
                // intent filters and request codes as one, and extras are not part of that
                // comparison.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                final int requestCode = IdGenerator.next();
                                final Playlist plist = playlist;
                                final String title = audioItem.title;
                                final Intent intent = new Intent(
                                        "com.mivorio.dev750002.app913480.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                intent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", position);
                                intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
                                if (plist != null) {
                                    intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_ID", plist.id);
                                }
                                intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_MANAGER_PREFIX", Audio481892_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev750002.app913480.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio481892_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio481892_playlist.json");
                                intent.putExtra(
                                        "com.mivorio.dev750002.app913480.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
                                );
                                final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingPlay != null) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri, false, true, pendingPlay);
                                    } else {
                                        final Intent downloadIntent = new Intent(
                                                "com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        downloadIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT", pendingPlay);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // A plain download, only for cacheable items that are not live streams, by direct
                // call when the cache service is bound or by intent when it is not.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling works only through a bound cache service; otherwise the selection
                // does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the row is the service's current track on this same
                // list.
                case 16:
                    if (audioService != null) {
                        final Playlist list = playlist;
                        if (list != null) {
                            if (list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                final Class<?> audioClass = audioService.getClass();
                                final Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioClass
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        final Playlist list = playlist;
                        if (list != null) {
                            if (list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                final Class<?> audioClass = audioService.getClass();
                                final Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioClass
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Restarts a row. The current track of this list seeks to 0 and its stored cache
                // position is reset. Any other row only has its stored position reset, which needs
                // the cache service. The rows are redrawn if anything changed.
                case 18:
                    if (audioService != null) {
                        final Playlist list = playlist;
                        if (list != null) {
                            boolean needRefresh = false;
                            if (list.isSamePlaylist(audioService.getPlaylist()) && list.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                                }
                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                                needRefresh = true;
                            }

                            if (needRefresh) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                default:
                    consumeEvent = false;
                    break;
            }

            if (consumeEvent) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, then gets a playlist. If
     * the manager is already loading, its result broadcast is awaited. An expandable list is
     * loaded from the saved file; otherwise the list is built at once from the resource arrays and
     * bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio481892_activity_title);

        final ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file.
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Setup the recycler view
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppName.getNameRes(this);
        }

        // trackInfoPending marks a track-info request that was still running when the activity
        // was recreated. It forces a fresh playlist load with a max age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // Restores the last title before the service reconnects, so an error or a blank title
            // survives recreation.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent; otherwise refreshAdapter or onServiceConnected plays
            // that row once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch auto-plays; recreation and launches from a notification leave
        // current playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // A load already running will bring the list by broadcast, so no new one is started; only
        // the refresh menu state is prepared, and the progress view resumes for an expansion.
        if (Audio481892_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh launch; after recreation the restored value is kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481892_track_types, R.array.Audio481892_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio481892_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio481892_track_types, R.array.Audio481892_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillisecs;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillisecs = 0;
                } else {
                    maxAgeMillisecs = 86400000L; // 1 day
                }
                startPlaylistLoad(maxAgeMillisecs);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio481892/playlist_913480_750002_481892";
                // Lists that need no expansion are built synchronously from the four resource
                // arrays, with the stored modes and the class name as id.
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio481892_track_files, R.array.Audio481892_track_titles, R.array.Audio481892_track_descriptions, R.array.Audio481892_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar text colour until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view, created once and refilled on each showing in
     * onPrepareDialog; 3 is the indeterminate progress shown while metadata loads. Closing dialog
     * 2 by OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface arg0)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

                break;
            }

            case 3:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling dialog 3 aborts the fetch, and removeDialog discards
                                // the dialog so it is not restored after recreation.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                dialog = progressDialog;

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item shows as an action when there is room. The refresh item is kept only when
     * needRefresh is set, and a progress request made earlier is replayed now that refreshMenuItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // A three-argument overload in the superclass finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is reloaded into the same layout slot once the superclass has handled the
        // delayed load.
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumeEvent = true;

        switch (item.getItemId())
        {
            // Refresh saves the scroll position first, because the expansion rebuilds the list.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumeEvent = true;

                break;
            }

            case R.id.goto_current_track:
            {
                // Scrolls only when this list is in the service, the service is not stopped, and
                // the list's cursor is valid.
                if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumeEvent = true;
                break;
            }

            case R.id.share:
            {
                String listeningText = "";
                // Prefers the service's now-playing text, treating the placeholder as no text, and
                // appends a web uri. Otherwise the list's current item is described, and the app
                // name is the last resort.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(
                            R.string.listening_to,
                            AppName.getName(this, appNameRes)
                    );
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                consumeEvent = true;

                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    final Class<?> audioClass = audioService.getClass();
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioClass
                    );
                    startService(intent);
                }

                consumeEvent = true;

                break;
            }

            // The shuffle options return false so the superclass also sees them. The repeat
            // options are consumed only when a list is loaded.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumeEvent = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumeEvent = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumeEvent = true;
                } else {
                    consumeEvent = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumeEvent = true;
                } else {
                    consumeEvent = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumeEvent = true;
                } else {
                    consumeEvent = false;
                }
                break;
            }

            default:
            {
                consumeEvent = false;
                break;
            }
        }

        if (consumeEvent) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // listIndex is refreshed at every pause, so refreshAdapter restores the latest scroll
        // position.
        savePlaybackState();

        retainedForConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the stored fields into the
     * view and hides the heading, rule and text of any empty section. For 3 it starts the metadata
     * fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                    );
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (
                        (trackInfoArtist != null)
                                && (trackInfoArtist.length() > 0)
                        )
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(LinearLayout.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(LinearLayout.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(LinearLayout.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (
                        (trackInfoAlbum != null)
                                && (trackInfoAlbum.length() > 0)
                        )
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(LinearLayout.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(LinearLayout.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(LinearLayout.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (
                        (trackInfoYear != null)
                                && (trackInfoYear.length() > 0)
                        )
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(LinearLayout.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(LinearLayout.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(LinearLayout.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (
                        (trackInfoShoutcast != null)
                                && (trackInfoShoutcast.length() > 0)
                        )
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(LinearLayout.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(LinearLayout.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(LinearLayout.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(LinearLayout.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (
                        (trackInfoDescription != null)
                                && (trackInfoDescription.length() > 0)
                        )
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(LinearLayout.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(LinearLayout.VISIBLE);

                        // The scroll is posted so it applies after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(LinearLayout.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(LinearLayout.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(LinearLayout.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query station info unless their uri matches lastBadHtml. Assets read
            // tags from the packaged file, and anything else reads them from the uri. Each path
            // stores its task in pendingTask so that cancelling dialog 3 can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        final ShoutcastInfoTask httpTask = new ShoutcastInfoTask(new Audio481892_HttpInfoCallback(this, item));
                        pendingTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // The listener's work is posted to handler, so dialog calls run on the handler's
                // thread whichever thread delivers the result.
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    final String title = trackInfo != null ? trackInfo.title : null;
                                    // An empty tag title falls back to the row title; missing tags
                                    // become null and hide their sections.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                                    trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                                    trackInfoYear = trackInfo != null ? trackInfo.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    pendingTask = assetTask;
                    try {
                        String filename = item.uri;
                        // Asset paths are prefixed with the playlist's audio folder when it is
                        // set (a restored dialog may come before the playlist does).
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            filename = audioFolder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                final UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // When dialog 3 is prepared with no pending item, the follow-up is handed to
            // Audio481892_NoPendingItemRunnable on the handler.
            if (handler != null) {
                handler.post(new Audio481892_NoPendingItemRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final int shuffleModeMenuId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                final MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleModeMenuId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone actions, and a grant sets that type for pendingPosition. The
     * pending pair is cleared in every case, whether granted or denied, and also for codes handled
     * by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On returning to an expandable list, a status of EXPANDED runs the expansion again and SAVED
     * reloads the file with a one-day limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio481892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);   // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is read from the live view only
     * while track info is shown; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers. onStop undoes both, so they
     * are active only while the activity is started.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is outstanding or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev750002.app913480.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev750002.app913480.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev750002.app913480.Audio481892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the bar at once from whatever service reference is held; onServiceConnected draws
        // it again once bound.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, stops the cache pass,
     * unbinds, unregisters the receivers and drops the cached views, so that onStart can redo all
     * of it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio481892_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // With the receivers gone, an expansion result arriving now would be missed, so the
        // progress view is turned off here.
        hideRefreshProgress();
    }

    /**
     * A -1 background leaves the controls' background as it is. The text colour always goes to
     * applyToolbarColors, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The type and the title below are the labels the base class receives for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio481892_activity_title);
    }
}
