/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives a bound
 * AudioService and AudioCacheService, both through start-service intents and through direct calls
 * on the bound instances. The playlist is built straight from resource arrays or, when expandable,
 * comes from Audio481939_PlaylistManager, whose local broadcasts hand back the loaded or expanded
 * playlist; syncServicePlaylist then passes it to the player service. Playback changes reach the
 * UI through AudioServiceReceiver broadcasts and refreshPlaybackUi, which also starts a one-second
 * seek-bar polling loop. Repeat and shuffle modes are stored in a private SharedPreferences file
 * and copied onto both the activity's and the service's playlist. Per-track context menus offer
 * track info dialogs, caching, sharing and setting a track as a system sound, gated by
 * write-settings and storage permissions. Receivers and the player binding are set up in onStart
 * and released in onStop.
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

public class Audio481939
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{

    /**
     * Builds the event name by lower-casing "Audio" and joining it with "_" and "event", so the
     * result is always "audio_event".
     */
    private static String getAnalyticsEventName () { return "Audio" .toLowerCase() + "_" + "event"; }
    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it with this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override protected boolean getHandleCustomWindowColor () { return false; }
    @Override protected String getActivityTitleForAnalytics () { return getString(R.string.Audio481939_activity_title); }
    @Override protected String getActivityTypeForAnalytics () { return "Audio"; }

    @Override protected boolean isToolbarEnabled () { return true; }
    @Override protected boolean isParentReachable () { return parentChecker.isReachable(this, "material"); }
    private static boolean enabled = true;
    @Override protected boolean isDetailActivity () { return false; }

    /**
     * True when the track type and file arrays make Playlist.isExpandable report an expandable
     * list; it then switches loading to the playlist manager, makes onStop save the playlist and
     * makes onRestart reload it. Kept across recreation in the instance-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable and is restored from the instance-state bundle.
     */
    private boolean refreshNeeded;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification;
     * refreshTrackList or onServiceConnected consume it by playing track 0 and clearing it.
     */
    private boolean autoPlayPending;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which changes to one are seen by the other.
     */
    private Playlist playlist;

    /**
     * Maps a RingtoneManager sound type to its user-facing label for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM, which is all setAsSound ever passes.
     */
    private String getSoundTypeName (int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                 throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Mirrors the last text put in the title view, even when no view was found, so it can be saved
     * in the instance-state bundle and compared against the no-track string by the receiver and
     * refreshPlaybackUi.
     */
    private String statusText;
    /**
     * The title view is looked up lazily because onStop and playTrack reset titleView to null; the
     * next call resolves it again from the current layout.
     */
    private void setTitleText (String text) {
        statusText = text;
        if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) { titleView.setText(text); }
    }
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack and
     * onStart use it to decide whether a bind is still needed.
     */
    private boolean serviceBound = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Compared by isNewHtml against a live stream's uri to decide whether to fetch its metadata
     * over HTTP; it is volatile and round-trips through the instance-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields below carry the dialog's contents from the metadata callbacks to
     * onPrepareDialog and survive recreation through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Supplies the class names from the activity_000_classes string array to the base activity.
     */
    @Override public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches the player control buttons by view id. Play, pause and stop need a bound service;
     * previous and next fall back to moving only the local selection when the service is not on
     * this playlist.
     */
    @Override public void onClick (View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the activity's playlist to the service and resets its start position
                    // before sending the play action, so the service starts from the index chosen
                    // on this screen; with no playlist the index extra is 0.
                    if ((audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // Each control intent is built from the service's own action string and
                        // class, so it reaches the bound service instance through startService.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                } break;
                // Pause and stop go to the service whether or not it is playing this screen's
                // playlist.
                case R.id.pause: {
                    if ((audioService != null)) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } break;
                case R.id.stop: {
                    if ((audioService != null)) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                } break;
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list is repainted, without
                // starting playback.
                case R.id.prev: {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                // Same split as previous: the service advances when it owns this playlist, else
                // the local playlist advances with a MANUAL reason and the list is repainted.
                case R.id.next: {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference rather
                // than the playlist's field, so the button follows what loadShuffleMode reports.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode; for example two taps from OFF end on ALL_TRACKS.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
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
                } break;
            }
        }
    }

    /**
     * Negative positions such as -1 are ignored; any other position is handed to playTrack, which
     * itself checks the adapter for an item.
     */
    @Override public final void onItemClick (int position) {
        if (position < 0) { return; }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu only for a valid index. Every entry uses its group id to
     * name the action and the track position as its item id, which onContextItemSelected reads
     * back. The ringtone entry is offered only on devices with a phone radio.
     */
    @Override public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", album empty, year
     * "1999" gives "Song (A, 1999)"; an item with a URL gets " " plus its uri appended. With no
     * title the uri alone is used, and with neither the description is empty; the result always
     * passes through the listening_to format.
     */
    private String describeItem (AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and each later part gets a ", " prefix only when an earlier part was
                // present. Example: artist null, album "B", year "2001" gives "Song (B, 2001)";
                // artist "A", album "B", year empty gives "Song (A, B)".
                title = (((artist != null) && (artist.length() > 0)) ||
                         ((album != null) && (album.length() > 0)) ||
                         ((year != null) && (year.length() > 0))) ?
                    ((title + " (" +
                      (((artist != null) && (artist.length() > 0) ? artist : "") +
                       (((album != null) && (album.length() > 0)) ?
                           (artist != null) && (artist.length() > 0) ? ", " + album : album :
                           "") +
                       (((year != null) && (year.length() > 0)) ?
                           (artist != null) && (artist.length() > 0) ||
                           ((album != null) && (album.length() > 0)) ? ", " + year : year :
                           "")) +
                      ")")) :
                     title;
                // For URL items the uri follows the title after one space; a title cannot be empty
                // here because this branch needs a non-empty title.
                description = (item.hasWebUri()) ?
                    (((title.length() > 0) ? title + " " : title) + item.uri) :
                    title;
            } else {
                // Without a title the item's uri stands in; a null or empty uri leaves the
                // description empty.
                String address = item.uri;
                description = (address != null) && (address.length() > 0) ?
                    item.uri :
                    "";
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; it is reset to null once results are shown.
     */
    MetadataTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is stored as a parcelable on recreation, and
     * onCreate treats its presence as an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * Receives a live stream's metadata result. It clears the task and pending item at once, then
     * posts the dialog work to the handler, which was created with the activity and so runs on the
     * activity's thread.
     */
    void showTrackInfo (final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) { handler.post(new Runnable() {
            @Override public final void run () {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcast;
                // A null info or the shared empty instance means no stream data: the title is the
                // item's own title and the stream section stays hidden. With data and a song
                // title, item "Radio X" and song "Track Y" become "Radio X", a blank line, then
                // "Track Y".
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = (info.getSongTitle().length() > 0) ?
                        item.title + newline + newline + info.getSongTitle() :
                        item.title;
                    // Builds the stream status block line by line: online when status is non-zero,
                    // otherwise offline, then current and unique listeners, peak, maximum and
                    // bitrate.
                    shoutcast = getString(
                                    (info.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared so values left from an earlier file track do
                // not appear in a stream's dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Scroll offset reset so a new dialog opens at the top; onPrepareDialog scrolls to
                // this value.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        }); }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null always gives false, so a
     * live stream with no uri skips the HTTP fetch and shows empty stream info.
     */
    private boolean isNewHtml (String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Handles the per-track menu built in onCreateItemContextMenu, where the item id is the track
     * position. An id of -1 and unknown groups go to the superclass; every known group reports
     * handled even when its guard blocks the action.
     */
    @Override public boolean onContextItemSelected (MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    // The pending item must be stored before showDialog, because onPrepareDialog
                    // for the progress dialog reads it to start the metadata fetch.
                    if (playlist != null) { AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Setting a system sound needs the write-settings grant first. Without it
                // requestWriteSettingsPermission remembers the group and position, and
                // onActivityResult resumes into checkAndSetSound once the grant is there.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(MENU_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkAndSetSound(MENU_GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Play and resume both restart the chosen track through playTrack, which also
                // rebinds the service when needed.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Only cacheable items that are not live streams are downloaded. With the cache
                // service bound the call is direct; otherwise a DOWNLOAD intent with the item's
                // uri and autoplay false starts the service.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download-and-play wraps a PLAY intent for AudioService in a PendingIntent
                // carrying the track index, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist file. That PendingIntent goes to the
                // cache service as the action to fire for autoplay.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if ((currentItem != null) && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent matters because with flags 0
                            // Android returns an existing matching PendingIntent with its old
                            // extras; distinct codes keep each track's index and title.
                            int requestCode = IdGenerator.next();
                            String trackTitle = currentItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev750002.app913480.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, position);
                            autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) { autoPlayIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_ID", playlist.id); }
                            autoPlayIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_MANAGER_PREFIX", Audio481939_PlaylistManager.getPrefix());
                            // The title extra is added only when the track has a non-empty title.
                            if ((trackTitle != null) && !trackTitle.isEmpty()) { autoPlayIntent.putExtra("com.mivorio.dev750002.app913480.extra.TITLE", trackTitle); }
                            Intent loadPlaylistIntent = Audio481939_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);
                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            // If no PendingIntent came back, no download is started and a toast
                            // reports that the audio service could not be started.
                            if (autoPlayPending != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(currentItem.uri, false, true, autoPlayPending);
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", currentItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy directly through the bound service, or by starting the
                // cache service with a DELETE intent carrying the uri.
                case MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(currentItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev750002.app913480.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", currentItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Resets a saved play position. If the row is the service's current track on this
                // playlist, playback seeks to 0 with autoplay off and the stored position is
                // cleared; for other rows only the cache service's stored position is cleared. The
                // list is repainted only when something was reset.
                case MENU_GROUP_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop from the menu apply only when the chosen row is the service's
                // current track on this same playlist; other rows do nothing.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                // Shares the chosen track as plain text through ACTION_SEND. messageId holds an
                // error string id, and 0 means the share started, so no toast appears.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        int messageId = R.string.error_could_not_get_selected_item;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = describeItem(shareItem);
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                shareText = ((shareText.length() == 0) ?
                                             getString(R.string.listening_to, AppName.getName(this, appNameRes)) :
                                             shareText);
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startActivity(shareIntent);
                                messageId = 0;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (messageId != 0) { Toast.makeText(this, messageId, Toast.LENGTH_LONG).show(); }
                    }
                    handled = true;
                    break;
                default: handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * One toast is created and reused, so quick repeated taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private void showToast (String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the repeat mode from the private preferences file, defaulting to OFF. The stored text
     * must be a RepeatMode constant name, since valueOf throws for anything else. The fallback
     * chain of playlist, service, then OFF runs only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode () {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_REPEAT_MODE,
                                                 Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
     * Applies the mode to the service and the activity's playlist, redraws the indicator, then
     * stores the mode name with commit, which writes synchronously. A null or empty toast text, as
     * the options menu passes, skips the toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        updateRepeatIndicator(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) { showToast(toastText); }
    }

    /**
     * Same lookup as loadRepeatMode for shuffle, stored under the PLAYLIST_MODE key with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeName = settings.getString(PREF_SHUFFLE_MODE,
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets shuffle on the activity's playlist and reshuffles it when turning shuffle on. The
     * service's playlist is reshuffled only if it is absent from the activity or ordered
     * differently, so a playlist shared with the service after onServiceConnected is shuffled
     * once, not twice.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) { showToast(toastText); }
    }

    /**
     * Reconciles the cache service's record of each track with the files on disk and the player's
     * state, in the background. With the player bound it also updates queued, playing, streaming
     * and paused states; without it only the downloaded flags are checked. It returns whether
     * anything changed, so onPostExecute repaints the list only then.
     */
    final class CacheSyncTask
        extends AsyncTask {
        @Override protected final Object doInBackground (Object [] arg) {
            boolean changed = false;
            if ((playlist != null) && (cacheService != null)) {
                boolean autoDelete = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isDownloadAllowed();
                if (audioService != null) {
                    // Playing means the service holds this same playlist; otherwise the empty item
                    // is used, so no track matches as current.
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every step, so cancelling from onStop stops
                    // it between tracks.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean current = item.isSameAs(playingItem);
                            // Only tracks the cache service already tracks are reconciled.
                            if (cacheService.isPending(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(id);
                                // A track marked downloaded keeps that mark only when cache
                                // deletion is enabled and its cache file exists. Example:
                                // downloaded true but the file is gone, so the flag is cleared and
                                // changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(autoDelete &&
                                          (cacheService != null) &&
                                          (cacheItem.fileName != null) &&
                                          (cacheItem.fileName.length() > 0) &&
                                          new File(cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        cacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // back if the file exists, otherwise its state drops to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDelete &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            cacheService.setDownloaded(id, true);
                                        } else {
                                            cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is submitted again if it
                                // is cacheable and not a live stream.
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !current) {
                                        cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if (playing && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            if (cacheService.isPending(id)) {
                                CacheItem cacheItem = cacheService.getCacheItem(id);
                                if (cacheItem.downloaded) {
                                    // The same file check as in the bound branch, written in
                                    // negated form: the downloaded flag is cleared unless deletion
                                    // is enabled and the cache file exists.
                                    if ((!autoDelete ||
                                         (cacheService == null) ||
                                         (cacheItem.fileName == null) ||
                                         (cacheItem.fileName.length() <= 0) ||
                                         !new File(cacheService.getCachePath(cacheItem.fileName)).exists())) {
                                        cacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (autoDelete &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            cacheService.setDownloaded(id, true);
                                        } else {
                                            cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled () {
        }

        @Override protected final void onPostExecute (Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task does not repaint, and the list must still exist.
            if (!isCancelled() && changed && (trackList != null)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
    /**
     * The running sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {
        }
    }
 
    /**
     * Handles the player's local broadcasts, registered in onStart. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so events for another playlist never
     * touch this screen.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) { return; }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be an exact PlaybackState constant name, because valueOf
                // throws for a missing or unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blink and resets the position to 0:00.
                    case Preparing: {
                        if (audioService != null) { setTitleText(audioService.getNowPlayingText()); }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");
                    } break;
                    // Stopped looks up the seek bar again, since onStop resets it to null, resets
                    // the time, shows play, and clears the title unless it already shows the
                    // no-track text.
                    case Stopped: {
                        if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText(EMPTY_STRING);
                        }
                    } break;
                    // Playing rebuilds the playback UI, which also restarts the one-second
                    // position polling.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    } break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) { blinker.start(); }
                    } break;
                    default:
                        break;
                }
                // The list is repainted after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String newStatusText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track string. When the service is stopped and the
                // title shows a track rather than no-track, the title is cleared instead. Example:
                // stopped with "Song" shown, any new text gives an empty title.
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    newStatusText = EMPTY_STRING;
                }
                setTitleText(newStatusText);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // A non-null error message replaces the title text.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE); 
                if (error != null) { setTitleText(error); }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts for loaded, not loaded, expanded, saved and
     * error results, registered in onStart.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one, so the service is given the new instance only if it was
                // following this screen.
                boolean inSync = (audioService != null) ?
                                     (audioService.getPlaylist() == null) ||
                                     audioService.getPlaylist().isSamePlaylist(playlist) :
                                     false;
                // The stored repeat and shuffle modes are applied to the new playlist, overriding
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio481939_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The merged playlist, with its modes and synced index, is written back
                    // through the manager.
                    savePlaylist();
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the player controls for the new playlist and resumes the blink when
                    // the service is paused on it.
                    refreshPlaybackUi();
                    if ((audioService != null) &&
                        isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }
                }
            } else if ("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded follows the loaded path, but it saves nothing here because the expand
                // request already asked the manager to save, and it always stops the refresh
                // animation.
                boolean inSync = (audioService != null) ?
                                     (audioService.getPlaylist() == null) ||
                                     audioService.getPlaylist().isSamePlaylist(playlist) :
                                     false;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio481939_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expanding error has
                // visible handling, which stops the refresh animation.
                String status = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS");
                if (status != null) { PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist; when the service has no playlist
        // it is handed the new one directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares with the activity's current playlist field, which callers have just set
                // to the new playlist. Identical contents need no index mapping; a different
                // playlist id returns early without handing the new list to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) { return; }
                    // Keeps the service's current index when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by
                    // equality, then by uri. Example: the playing track was at 3 and a track was
                    // inserted above it, so it is found at 4.
                    int selectedItem = servicePlaylist.getCurrentIndex();
                    if ((selectedItem == -1) || !AudioItem.areSame(servicePlaylist.getItem(selectedItem), audioService.getCurrentItem())) {
                        AudioItem servicePlayingItem = audioService.getCurrentItem();
                        if (servicePlayingItem != null) {
                            selectedItem = newPlaylist.indexOf(servicePlayingItem);
                            if (selectedItem == -1) { selectedItem = newPlaylist.indexOfUri(servicePlayingItem.uri); }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    // Invalid indexes, including -1, leave the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedItem)) { newPlaylist.setCurrentIndex(selectedItem); }
                }
                // The playback state is copied so savePlaybackState records the service's real
                // state for this playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Name of the private preferences file that holds the repeat and shuffle modes; the list
     * index, player state and current track keys below go to the activity's own getPreferences
     * file instead.
     */
    private static final String PREF_APP_NAME = "com.mivorio.dev750002.app913480.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static final String PREF_LIST_INDEX = "listIndex";

    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds; onCreate passes 0 when a track info dialog was open or pending. The result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.action.LOAD", null, this, Audio481939_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Installs an empty playlist, built with the stored modes and this class's name as id, as the
     * manager's current playlist, then asks the manager to expand it from the four track resource
     * arrays and save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist () {
        Intent intent = new Intent(
            "com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio481939_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_PATH;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio481939_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID",
                           R.array.Audio481939_track_files);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio481939_track_titles);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio481939_track_descriptions);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio481939_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter once and reusing it afterwards, and
     * scrolls to the row saved by savePlaybackState. It then consumes a pending autoplay: a launch
     * track index wins over autoPlayPending, which plays track 0, and playback starts only if the
     * service is stopped or paused on another playlist.
     */
    private void refreshTrackList () {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481939));
            } else { PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) { adapter.setPlaylist(playlist); }
            }
            // This reads the activity's own preferences file, where savePlaybackState wrote the
            // row index.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(index); }
            }
            // Autoplay needs both a playlist and a bound service; otherwise the flags stay set for
            // onServiceConnected to handle.
            if ((playlist != null) && (audioService != null)) {
                boolean inSync;
                if (autoPlayTrack >= 0) {
                    inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSync)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    inSync = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !inSync)) {
                        playTrack(0);
                    }
                } else { return; }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Opens the private file named by PREF_APP_NAME, shared by the repeat and shuffle load and
     * save methods.
     */
    private SharedPreferences getAppPreferences () {
        return getSharedPreferences(PREF_APP_NAME, MODE_PRIVATE);
    }

    /**
     * The manager's current playlist is set before the SAVE request starts, so the manager writes
     * this exact instance.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.action.SAVE", null, this, Audio481939_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio481939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index, written synchronously with commit. Called from onPause and before a manual
     * refresh; it does nothing before the layout manager exists.
     */
    private void savePlaybackState () {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) { itemIndex = 0; }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, itemIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service holds the
     * same playlist; most playback UI updates depend on it.
     */
    private boolean isServicePlayingPlaylist () {
        return (audioService != null) &&
               (playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Exactly one of play and pause is visible: pause shows only when playing and the service is
     * on this playlist; the buttons are looked up lazily.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            if (showPause) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            if (showPause) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * SHUFFLE keeps the current icon with the primary tint; SEQUENTIAL resets the shuffle icon
     * with the secondary tint; any other mode gets the secondary tint and returns before the
     * shared tint step.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) { int tint = 0;
            switch (mode) {
                case SHUFFLE:
                    tint = primaryTint;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and the primary tint, ALL_TRACKS the plain repeat
     * icon and the primary tint, OFF the plain icon and the secondary tint; the final color filter
     * applies the chosen tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) { int tint = 0;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread;
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the current time according to blinkOn and then flips it; nothing
     * changes until the time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override public final void run () {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    private boolean blinkOn = false;
    /**
     * Stops the blink timer and leaves the current time visible; it does nothing until
     * currentTimeView has been looked up.
     */
    private void stopBlinking () {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE); }}

    /**
     * Remembers a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation in the instance-state bundle.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * With the refresh item present the animation call is made on it at once and the deferred flag
     * is cleared; before the menu is created refreshItem is null, so the request is only
     * remembered.
     */
    private void startRefreshAnimation () {
        if (refreshItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else { progressPending = true; }
    }
    /**
     * Clears the deferred flag in every case, so a stop that arrives before the menu exists also
     * cancels a pending start.
     */
    private void stopRefreshAnimation () {
        if (refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }
        progressPending = false;
    }

    /**
     * Starts a track: the playlist's current index is set first so the service receives a playlist
     * already pointing at it. The item is read from the adapter to confirm it exists, and nothing
     * is sent without a bound service. If the binding was lost, the same play intent is used to
     * bind again; otherwise the controls are redrawn.
     */
    private void playTrack (int index) {
        if (playlist != null) { playlist.setCurrentIndex(index); }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Resetting titleView makes the next setTitleText look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * From API 23 (Marshmallow) writing system settings needs the user's special grant, checked
     * with Settings.System.canWrite; older versions always report true.
     */
    private boolean canWriteSettings () {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                    Settings.System.canWrite(this) :
                    true;
    }

    /**
     * Remembers the menu group and track, then asks for confirmation. Confirming opens the system
     * write-settings screen for this package and onActivityResult continues from there; declining
     * or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission (int type, int track) {
        pendingPermissionRequest = type;
        pendingPosition = track;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public final void onClick (DialogInterface dialogInterface, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev750002.app913480"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel (DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPosition = -1;
                }
            });
    }

    /**
     * Second permission gate: WRITE_EXTERNAL_STORAGE. The menu group, 1 to 3, doubles as the
     * permission request code, which onRequestPermissionsResult maps back to a sound type. When
     * already granted, the sound is set at once and the pending request is cleared.
     */
    private void checkAndSetSound (int type, final int track) {
        pendingPermissionRequest = type;
        pendingPosition = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirmation dialog explains it first and
            // confirming sends the same permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick (DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored group as the request code, so the result
                                    // comes back under the same menu group.
                                    ActivityCompat.requestPermissions(Audio481939.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel (DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPosition = -1;
        }
    }

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Both time setters look their views up lazily and do nothing when the layout has no such
     * view.
     */
    private void setCurrentTimeText (String text) {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(text); }
    }
    private void setTotalTimeText (String text) {
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(text); }
    }

    /**
     * Redraws the player controls. The seek bar is looked up on every call because onStop resets
     * it to null. When the service is on this playlist, a prepared player sets the bar's maximum,
     * the title, both times and, while playing, schedules the updater one second out. Otherwise
     * everything resets to the no-track state.
     */
    private void refreshPlaybackUi () {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, nothing was
                    // shown yet, or it shows the no-track text, so an error message already shown
                    // is kept.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 means unknown and is shown as 0:00; the same check applies
                    // to the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    String durationText = (duration != -1) ?
                                              TimeFormat.format(duration) :
                                              "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another updater, which then keeps
                        // rescheduling itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // it still plays this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override public void onStartTrackingTouch (SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch (SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
    private SeekBar seekBar;
    /**
     * Polls the service position once a second, updating the bar and the time text, and
     * reschedules itself only while the service reports playing, so pausing or stopping ends the
     * loop. An unknown position of -1 is passed to setProgress, which clamps it to the bar's
     * range.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run () {
            if (audioService != null) {
                if (seekBar != null) { int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
                }
            }
        }
    };

    /**
     * Sets primary and secondary tints and applies them to the controls. A color of -1 means
     * derive the primary from the toolbar theme's primary text color, keeping the previous tint if
     * no theme is set. The secondary comes from the theme's secondary text color for that primary,
     * or equals the primary. Shuffle and repeat get the secondary tint, everything else the
     * primary.
     */
    private void applyThemeColors (int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                primaryTint = color;
            }
        } else {
            primaryTint = color;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme), primaryTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) { playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) { pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) { trackTitleView.setTextColor(primaryTint); }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) { timeCurrentView.setTextColor(primaryTint); }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) { prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) { nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN); }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) { shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN); }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) { repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN); }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) { timeTotalView.setTextColor(primaryTint); }
    }

    /**
     * Sets a track as a system sound through SetRingtoneService, passing the item, the playlist
     * folder and the sound type. It requires mounted external storage, a playlist and a valid
     * index, refuses live streams, and refuses ringtones on devices without a phone radio; each
     * failure shows a toast instead.
     */
    private void setAsSound (int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the phone type is anything but PHONE_TYPE_NONE; when no TelephonyManager is
     * available the device is assumed to be a phone.
     */
    private boolean isCellularPhone () {
        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ?
                   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE :
                   true;
    }

    /**
     * Shows a confirmation dialog with the given message. Callers' click listeners branch on
     * BUTTON_POSITIVE versus the other buttons, and their cancel listeners clear the pending
     * permission request.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener confirmListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, confirmListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The bound player instance, taken from the binder's reference; null until the first
     * connection and set to null again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set when a bind is requested and cleared on unbind, so onStart does not bind twice while a
     * connection is pending.
     */
    private boolean bindPending = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service is read from the binder, the controls are redrawn and a paused
        // service on this playlist starts the blink. Then the playlists are reconciled and any
        // pending autoplay is consumed, with the same precedence as refreshTrackList.
        @Override public final void onServiceConnected (ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isServicePlayingPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) { blinker.start(); }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist with the same identity, the
                // activity adopts the service's instance so both work on one object; a different
                // non-empty playlist is left alone; an empty or missing one is replaced by the
                // activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch track index wins over the generic pending autoplay, and both flags are
                // cleared once one of them has been used; as in refreshTrackList, playback is
                // never interrupted.
                boolean idle = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (idle) { playTrack(autoPlayTrack); }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) { playTrack(0); }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public final void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusSink cacheListener;
    /**
     * When the cache service connects it is told which cache file is current and then preloads
     * this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected (ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.preloadCache("Audio481939_cache.dat");
        }
        @Override public final void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            // A lost connection drops the cache listener as well.
            cacheListener = null;
        }
    };

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu offers and whether the matching
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as a toolbar action or removes it.
     */
    private boolean shareAsAction = true;
    /**
     * The menu group and track position waiting on a permission; -1 means none. Every exit path of
     * the permission flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPosition = -1;
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate fills it from AppName, and share texts use the app
     * name it refers to as a fallback.
     */
    int appNameRes = -1;
    /**
     * Starting tints until applyThemeColors replaces them in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Sets up the screen in a fixed order: inflate the controls, wire the buttons, prepare the
     * list, restore saved state, read the launch extras, pick the playlist source and apply theme
     * colors. The list must exist before refreshTrackList runs at the end of the playlist branch.
     */
    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio481939_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of overriding it.
            musicControls.setInflatedId(View.NO_ID);
            View playPauseLayout = musicControls.inflate();
            if (playPauseLayout == null) { musicControls.setVisibility(View.GONE); }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        final ImageButton prevButton;
        if ((prevButton = (ImageButton)findViewById(R.id.prev)) != null) { prevButton.setOnClickListener(this); }

        final ImageButton nextButton;
        if ((nextButton = (ImageButton)findViewById(R.id.next)) != null) { nextButton.setOnClickListener(this); }

        final ImageButton shuffleIndicator;
        if ((shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle)) != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator;
        if ((repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat)) != null) {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appNameRes == -1) { appNameRes = AppName.getNameRes(this); }
        // True when a track info dialog was showing or its metadata fetch was interrupted by
        // recreation; it makes the playlist load pass a maximum age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
            if (pendingItem != null) { trackInfoPending = true; }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) { setTitleText(statusText); }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent launchIntent = getIntent(); boolean fromNotification = false;
        if (launchIntent != null) {
            // EXTRA_AUTO_PLAY_TRACK names a track to play once the service is ready, -1 for none;
            // launches from a notification do not trigger the generic autoplay.
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Example: after a rotation savedInstanceState is non-null, so autoPlayPending is false
        // and playback is not restarted.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // While the manager is already loading, no second request is sent; expandability is
        // computed only on a fresh start and is otherwise taken from the restored bundle, and the
        // animation starts if an expansion is running.
        if (Audio481939_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio481939_track_types, R.array.Audio481939_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio481939_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else { playlistExpandable = Playlist.isExpandable(this, R.array.Audio481939_track_types, R.array.Audio481939_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // PLAYLIST_MAX_AGE_MILLISECS is 86400000 milliseconds, one day; a pending track
                // info dialog uses 0 instead.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                                  PLAYLIST_MAX_AGE_MILLISECS :
                                  0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = PLAYLIST_PATH;
                playlistBuilder = playlistBuilder.addTracks(this,
                                                    R.array.Audio481939_track_files,
                                                    R.array.Audio481939_track_titles,
                                                    R.array.Audio481939_track_descriptions,
                                                    R.array.Audio481939_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshTrackList();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Called on return from the write-settings screen. If the grant is now present and a request
     * is remembered, it continues into the storage check; otherwise the pending request is
     * cleared.
     */
    @Override protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPosition != -1)) {
                    checkAndSetSound(pendingPermissionRequest, pendingPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm menu groups. A granted first
     * result sets the stored track as that sound; a denial does nothing more. The pending request
     * is cleared after every result.
     */
    @Override public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPosition = -1;
    }

    @Override public void onBackPressed () {
        super.onBackPressed();
    }

    @Override public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds the player, unregisters the three receivers and drops cached views. The
     * receivers are set to null so onStart registers fresh ones.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio481939_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) { cacheTask.cancel(true); cacheTask = null; }

        if (bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) { broadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null; }
        if (ringtoneReceiver != null) { broadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { broadcastManager.unregisterReceiver(playlistReceiver); playlistReceiver = null; }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reloads the player type, binds the player with a START action unless bound or already
     * binding, registers each receiver only if missing, then redraws the controls.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev750002.app913480.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter eventFilter = new IntentFilter(ACTION_STATE_CHANGED);
            eventFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            eventFilter.addAction(ACTION_POSITION_CHANGED);
            eventFilter.addAction(ACTION_TRACK_CHANGED);
            eventFilter.addAction(ACTION_ERROR);
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { broadcastManager.registerReceiver(audioServiceReceiver, eventFilter); }
        }
        if (ringtoneReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET");
            eventFilter.addAction("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, eventFilter); }
        }
        if (playlistReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            eventFilter.addAction("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            eventFilter.addAction("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            eventFilter.addAction("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            eventFilter.addAction("com.mivorio.dev750002.app913480.Audio481939.PlaylistManager.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, eventFilter); }
        }
        refreshPlaybackUi();
    }

    /**
     * For expandable playlists the manager's status picks the reload: EXPANDED expands again from
     * resources, SAVED loads the file with the one-day maximum age, and any other status leaves
     * the playlist as is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio481939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override protected void onResume () {
        super.onResume();
    }

    /**
     * Stores the list position and playback state every time the screen leaves the foreground.
     */
    @Override protected void onPause () {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    /**
     * Saves the track info dialog state and the activity flags. The dialog's scroll offset is read
     * live from its scroll view only while the dialog is showing; otherwise no offset is stored
     * and onCreate restores 0.
     */
    @Override public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) { outState.putParcelable(PENDING_ITEM, pendingItem); }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override protected void onRestoreInstanceState (Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private boolean retaining;
    /**
     * Records that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance () {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata task and drops the pending item and service reference;
     * unbinding already happened in onStop.
     */
    @Override protected void onDestroy () {
        if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch color of -1 means none, leaving the controls' background alone; the text color is
     * passed on to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override protected void onToolbarSwatchReady (int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(textColor);
    }

    @Override protected void onUserLeaveHint () {
    }

    /**
     * Creates the two managed dialogs. The progress dialog can be cancelled, which cancels the
     * running task and removes it. The track info dialog inflates its view once and keeps it in
     * trackInfoView; any button or a cancel clears showingTrackInfo.
     */
    @Override protected Dialog onCreateDialog (int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel (DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
            } break;
            case DIALOG_TRACK_INFO: { trackInfoView = LayoutInflater.from(this).
                                          inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public final void onClick (DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel (DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it fills each section from the stored fields,
     * hiding a section's heading, rule and text when its value is empty. For the progress dialog
     * it starts the metadata fetch for pendingItem.
     */
    @Override protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView;
                    if ((titleView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null) {
                        // A missing or empty title shows the no-title text instead.
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                              trackInfoTitle :
                                              getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastView != null) { shoutcastView.setVisibility(View.GONE); }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override public final void run () {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                    }
                }
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch stream metadata over HTTP unless their uri equals
                // lastBadHtml, in which case empty info is shown at once. Files read tag metadata
                // from an asset or a file task.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            pendingItem = currentItem;
                            ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(new ShoutcastInfoListener(this, currentItem));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(new String[] {currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = currentItem;
                        TrackInfoListener metadataCallback = new TrackInfoListener() {
                            @Override public final void onTrackInfo (TrackInfo trackInfo) {
                                // A null tag result falls back to the playlist item's own fields;
                                // the description always comes from the playlist item.
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = (trackInfo != null) ? trackInfo.title : currentItem.title;
                                trackInfoAlbum = (trackInfo != null) ? trackInfo.album : currentItem.album;
                                trackInfoArtist = (trackInfo != null) ? trackInfo.artist : currentItem.artist;
                                trackInfoYear = (trackInfo != null) ? trackInfo.year : currentItem.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = currentItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (currentItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = currentItem.uri;
                                String folder = playlist.folder;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + filePath : filePath;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // The dialog swap is posted rather than run inline, so the
                                // progress dialog is removed after the current onPrepareDialog
                                // call returns.
                                if (handler != null) { handler.post(new Runnable() {
                                    @Override public final void run () {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = currentItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                }); }
                            }
                        } else {
                            UrlMetadataTask fileTask = new UrlMetadataTask(metadataCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[] {currentItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public final void run () {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            } break;
        }
    }

    /**
     * Supplies the audio_main layout when the base activity asks for content.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Track index from the launch intent, -1 for none; refreshTrackList or onServiceConnected
     * plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflates the options menu: share is either removed or pinned as an always-shown action with
     * its icon. The refresh item is kept only when refreshNeeded, and a deferred refresh animation
     * is replayed once it exists.
     */
    @Override public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareAsAction) {
            menu.removeItem(R.id.share);
        } else { MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) { startRefreshAnimation(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; a repeat mode not listed leaves the off entry checked.
     */
    @Override public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        if (shuffleItem != null) {
            if ((shuffleSubMenu = shuffleItem.getSubMenu()) != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off :
                             R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(id);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu;
        if (repeatItem != null) {
            if ((repeatSubMenu= repeatItem.getSubMenu()) != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(id);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options: refresh saves the list position then expands the playlist again; share
     * builds its text; stop sends the stop action. The shuffle entries leave handled false, so the
     * superclass also sees them, and repeat entries count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The track the service plays or holds paused on this playlist is scrolled into view.
                if (isServicePlayingPlaylist() && !audioService.isStopped() && (layoutManager != null)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareTitle = EMPTY_STRING;
                // A prepared player supplies the share text: its now-playing text unless empty or
                // no-track, plus the current item's URL after a space. Otherwise the playlist's
                // current item is described, and an empty result falls back to the app-name
                // text.
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.hasWebUri()) {
                        if (shareTitle.length() > 0) { shareTitle += " "; }
                        shareTitle += trackItem.uri;
                    }
                } else if ((playlist != null) &&
                           (playlist.getCurrentIndex() != -1)) {
                    shareTitle = describeItem(playlist.getCurrentItem());
                }
                shareTitle = (shareTitle.length() == 0) ?
                                 getString(R.string.listening_to, AppName.getName(this, appNameRes)) :
                                 shareTitle;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    // Context menu group ids; groups 1 to 3 double as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids must stay distinct, because onContextItemSelected dispatches on them alone.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;
    /**
     * Activity-result code for the system write-settings screen, checked in onActivityResult; it
     * is kept apart from the permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds, used as the maximum age for loading the saved playlist file.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * The file the playlist manager loads from and saves to; every load, expand and save request
     * names it.
     */
    private static final String PLAYLIST_FILENAME = "Audio481939_playlist.json";
    /**
     * Path given to the playlist builder for both the resource-built and the expandable playlist.
     */
    private static final String PLAYLIST_PATH = "Audio481939/playlist_913480_750002_481939";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EMPTY_STRING = "";
    /**
     * Local broadcast actions sent by the player service, all registered for AudioServiceReceiver
     * in onStart.
     */
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev750002.app913480.broadcast.ERROR";
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED";
    /**
     * Intent extra keys shared with the player service for track index, player type, state,
     * position, now-playing text and error message.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev750002.app913480.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev750002.app913480.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev750002.app913480.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev750002.app913480.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev750002.app913480.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE";
    /**
     * Preference key for the shuffle mode; the stored values are ShuffleMode constant names.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Launch-intent extras read in onCreate for the autoplay track and the from-notification flag.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
}
