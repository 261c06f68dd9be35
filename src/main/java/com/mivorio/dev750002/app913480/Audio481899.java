/*
 * Shows one audio playlist as a list with playback controls and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when expandable,
 * loaded and expanded by Audio481899_PlaylistManager, whose answers arrive as local broadcasts.
 * AudioServiceReceiver copies playback state into the seek bar, the times and the title. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them, so the
 * receivers act only between those calls. Shuffle and repeat modes are kept in a named preferences
 * file and pushed into both the activity's and the service's playlist. Row context menus lead to
 * track info, caching, sharing and sound settings.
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, which is why refreshList passes this three times
 * when it creates the adapter.
 */
public class Audio481899 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * One checker is shared by every instance of this activity, because it is static;
	 * isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The receiver fields are null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so each start and stop pair
	 * registers each receiver once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set when the refresh spinner is requested before the options menu exists, that is while
	 * refreshItem is still null. onCreateOptionsMenu replays the request once the menu is built,
	 * and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the playlist is
	 * expandable and restored from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Computed by Playlist.isExpandable from the track types and track files arrays. It gates the
	 * manager-based load in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The last text passed to setTrackTitle, recorded even when the title view is missing.
	 * updatePlaybackUi overwrites the title with the service's now-playing text only while this is
	 * null or equals the "no track" string.
	 */
	private String statusText;
	/**
	 * True only for a fresh creation that did not come from the notification. refreshList or the
	 * service connection plays the first track once and then clears it.
	 */
	private boolean autoPlay;

	/**
	 * Ids of the two managed dialogs passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_GETTING_DIALOG = 3;
	/**
	 * Each of these codes names a pending sound operation in mPendingPermissionCode and is also
	 * the request code given to requestPermissions, so onRequestPermissionsResult can map the
	 * answer back to a RingtoneManager type.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";

	/**
	 * Background color of the music controls, taken from onToolbarSwatchReady when the swatch is
	 * not -1.
	 */
	private int toolbarSwatch;

	/**
	 * Starts at -1 so that onCreate looks up the app's label resource. The share actions pass it
	 * to AppName.getName when no track text can be built.
	 */
	int appNameRes = 0xffffffff;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set in onCreate before onStart runs, which is where it registers the receivers; these only
	 * see broadcasts sent through the same in-process manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A running background cache reconciliation, cancelled and dropped in onStop.
	 */
	private Audio481899.CacheSyncTask cacheSyncTask;

	/**
	 * Null until cacheConnection has connected. Several context-menu cache actions fall back to
	 * starting AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusSink cacheListener;

	/**
	 * Contents of the track info dialog, kept in fields so that onSaveInstanceState can store them
	 * and onPrepareDialog can refill the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. A non-null value means the progress dialog is
	 * pending; it is saved as a Parcelable and makes onCreate treat track info as pending.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata task. onDestroy and the progress dialog's cancel listener cancel it.
	 */
	MetadataTask trackInfoLoader;
	/**
	 * A URL that isNewHtml treats as already tried, so the live-stream info fetch is skipped for
	 * it. The field is volatile, so a write from another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;


	/**
	 * Connection for the cache service. On connect it takes the service from the binder's
	 * reference, marks it bound and selects its cache files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose reference holds an AudioCacheService, or
			// the casts throw ClassCastException.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.preloadCache("Audio481899_cache.dat");
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and the listener are cleared here; cacheService keeps pointing
			// at the disconnected instance.
			cacheBound = false;
			cacheListener = null;
		}


	};


	/**
	 * Builds the "listening to" text in the form "title (album, artist, year)" based on the information
	 * in the given AudioItem.
	 */
	private String getListeningText(AudioItem item) {
		// Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
		// With no title the item's URI alone is used, and a null item gives an empty string; in
		// every case the result is passed through the listening_to format.
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of album, artist or year
				// is non-empty; otherwise the title stands alone. Album leads when present, then
				// artist, then year, each separated by a comma and a space.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}
				// A web URI is appended after the title text, separated by a space, so a shared
				// text carries a link to the stream or file.
				if (item.hasWebUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// Without a title, the URI stands in for the whole text, and no web URI is
				// appended because it would repeat it.
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}


	/**
	 * For the specified operation, makes sure permissions are obtained, then starts the operation.
	 */
	private void requestStoragePermission(int permissionRequest, int trackIndex) {
		// Save info needed when the request completes.
		mPendingPermissionCode = permissionRequest;
		// The operation and track are stored before any dialog or request, because the dialog
		// buttons and onRequestPermissionsResult read them back from these fields and not from the
		// arguments.
		mPendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;
		// There are three paths: permission already granted runs the operation at once, a needed
		// rationale shows a dialog first, and otherwise the system request is made directly.
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// The positive button requests the permission with the stored code. The negative
				// button, any other button and cancelling the dialog all clear the pending
				// operation, so a later result cannot run it.
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Ask for permission to write on storage.
								ActivityCompat.requestPermissions(Audio481899.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												mPendingPermissionCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								mPendingPermissionCode = -1;
								mPendingTrackIndex = -1;
								break;
							}

						}
					}


				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingPermissionCode = -1;
						mPendingTrackIndex = -1;
					}


				});
			} else {
				// The request code is the operation code itself, so onRequestPermissionsResult
				// picks the sound type from it.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionRequest);
			}
		} else {
			// We already have the appropriate permission, so perform the operation.
			switch (permissionRequest) {
				case PERMISSION_RINGTONE: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_NOTIFICATION: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_ALARM: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The operation ran synchronously here, so nothing stays pending.
			mPendingPermissionCode = -1;
			mPendingTrackIndex = -1;
		}
	}


	/**
	 * -1 means nothing is pending. onActivityResult resumes an operation only when both fields
	 * differ from -1.
	 */
	private int mPendingPermissionCode = -1;
	private int mPendingTrackIndex = -1;

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. onCreate passes one day, or 0 while track info is shown or pending, and
	 * onRestart passes one day. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.LOAD", null, this,
						Audio481899_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481899_playlist.json");
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Clears the loader and the pending item at once, then posts the dialog work to the handler,
	 * which runs it on the thread that created the activity, so UI calls stay on that thread
	 * whatever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoLoader = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(TRACK_INFO_GETTING_DIALOG);

					String shoutcastInfo;
					// A null result or the ShoutcastInfo.empty() instance, compared by reference,
					// gives just the item title and no stream section. Otherwise a non-empty song
					// title is placed two line breaks below the item title.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
						// Five lines: offline when status is 0 and online otherwise, then current
						// and unique listeners, peak, maximum and bitrate.
						shoutcastInfo = getString(
										result.status == 0 ? R.string.metadata_status_offline
														: R.string.metadata_status_online) + newline +
										getString(R.string.metadata_current_listeners,
														result.currentListeners, result.uniqueListeners
										) + newline +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
										getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// the description comes from the item and the scroll position restarts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Must be set before showDialog, because onPrepareDialog fills the views only
					// while this flag is true.
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					// Check whether we have already tried this URI before.
					isNewHtml(item.uri);
				}
			});
		}
	}


	/**
	 * False for a null URL or one equal to lastBadHtml. For example, with lastBadHtml null any
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}


	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
						&& new File(cacheService.getCachePath(fileName)).exists();
	}


	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track when the
	 * service is playing an equivalent playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// The playlist field already points at newPlaylist when the receivers call this, so the
		// equality check passes for the same instance and only the service state is copied. A
		// different but equivalent playlist takes over the service's current position, and a
		// non-equivalent one makes the method return without handing anything to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the current item is looked up in the new playlist, first as
					// an item and then by URI. Example: service index 3, but the item now sits at
					// 5, so index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the list shows playing or
				// paused correctly.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The position is reset so the next play starts at the beginning of the track.
			audioService.startPosition = 0;
		}
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio481899_activity_title);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * The playlist shown in the list. When the service connects with an equivalent playlist, this
	 * is replaced by the service's instance so both share one object.
	 */
	private Playlist playlist;

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row stored under "listIndex" by savePreferences, and last runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
		if (recyclerViewAdapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481899));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerViewAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// This reads the activity-private preferences, not the named file from getPrefs; a
			// missing key scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play track, if desired.
		if (playlist != null && audioService != null) {
			// An explicit track from the intent wins over autoPlay. A track is played only when
			// the service is stopped, or paused on another playlist, so playback already running
			// is never replaced.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// Play selected track.
					playTrack(autoPlayTrack);
				}
				// The explicit request is consumed even when nothing was played, so it fires at
				// most once.
				autoPlayTrack = -1;
			} else if (autoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					// Play first track.
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, autoPlay stays as it is. Without a service the whole
				// block is skipped, and audioConnection handles auto-play once the service
				// connects.
				return;
			}
			autoPlay = false;
		}
	}


	private SharedPreferences getPrefs() {
		// A named file shared by every instance, holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev750002.app913480.AudioActivity", Context.MODE_PRIVATE);
	}


	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}


	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		// The stored mode name defaults to SEQUENTIAL. valueOf throws IllegalArgumentException for
		// a name that is not a constant, and the fallback chain below is reached only when the
		// preferences object is null.
		Playlist.ShuffleMode shuffleMode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Update playlists.
		if (playlist != null) {
			// The activity's playlist is shuffled first; the service's playlist is handled below.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only if its order differs from this one's, so
				// the shared instance, shuffled just above, is not shuffled twice.
				boolean servicePlaylistDiffers = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (servicePlaylistDiffers) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Make sure UI reflects new state.
		updateShuffleIndicator(shuffleMode);

		// Save state for later.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Alert user, if desired.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * The same click listener serves both buttons and tells them apart by the button constant; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create().show();
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL resets the
	 * drawable and tints it inactive. Any other value resets and tints inactive, then returns
	 * early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch (shuffleMode) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}

				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		// Same pattern as getShuffleMode, with OFF as the default; an unknown stored name makes
		// valueOf throw.
		Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update playlists.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Make sure UI reflects new state.
		updateRepeatIndicator(repeatMode);

		// Save state for later.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Alert user, if desired.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * A single Toast is reused so that each new message replaces the text of the same toast.
	 */
	private Toast toast = null;

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}


	/**
	 * Picks the icon and tint for a repeat mode. ONE_TRACK shows the repeat-one icon, ALL_TRACKS
	 * and OFF show the plain repeat icon, and any other value shows it inactive and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}

				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is replaced by the setColorFilter call after the
					// switch, so ALL_TRACKS ends up tinted with the active color.
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,
									R.attr.colorPrimary));
					color = activeColor;
					break;
				}

				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}

				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both flags stay false unless the saved state or the intent sets them below.
		boolean fromNotification = false;
		boolean trackInfoPending = false;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio481899_activity_title);

		// The stub is inflated into the music controls layout. setInflatedId with NO_ID lets the
		// inflated view keep its own id, and the stub is hidden when inflation yields no view.
		ViewStub section = (ViewStub)findViewById(R.id.music_controls);
		if (section != null) {
			section.setLayoutResource(R.layout.music_controls);
			section.setInflatedId(View.NO_ID);
			final View inflated = section.inflate();
			if (inflated == null) {
				section.setVisibility(View.GONE);
			}
		}

		//store button references
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setOnClickListener(this);
		}
		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list uses a vertical LinearLayoutManager that is kept in a field for scroll
		// restoring, savePreferences and the go-to-current-track action.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// 0xffffffff (-1) marks "not yet set", so the app name is only looked up on first creation.
		if (appNameRes == 0xffffffff) {
			appNameRes = AppName.getNameRes(this);
		}

		// Restores dialog and refresh state after recreation. trackInfoPending becomes true when
		// the info dialog was open or a fetch was pending.
		if (savedInstanceState != null) {
			// restore playlist data and update the list view
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// A saved title is shown again at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The track to auto-play comes from the intent, with -1 meaning none.
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		// Example: first launch from the launcher gives true; recreation after a rotation (saved
		// state present) gives false; a launch from the notification gives false.
		autoPlay = savedInstanceState == null && !fromNotification;

		// While the manager is still loading or expanding, no new load is started; a fresh
		// creation recomputes the flags, and the spinner is shown only during expansion.
		if (Audio481899_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio481899_track_types, R.array.Audio481899_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio481899_PlaylistManager.isExpanding(this)) {
				// Show spinner.
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio481899_track_types, R.array.Audio481899_track_files);
			if (playlistExpandable) {
				// Show refresh action and kick off an initial load.
				needRefreshAction = true;
				// The maximum age is one day, or 0 while track info is shown or pending, which
				// makes the loaded file count as too old at any age.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? MILLISECONDS_PER_DAY : 0);
			} else {
				// Build the playlist from the resources right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio481899/playlist_913480_750002_481899";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio481899_track_files, R.array.Audio481899_track_titles, R.array.Audio481899_track_descriptions, R.array.Audio481899_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				this.playlist = trackBuilder.build();
				refreshList();
			}
		}

		// Intercept volume controls and direct them to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad is loaded into the ad layout of the screen.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Remember the display rotation.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the colors from the toolbar theme.
		applyToolbarColors(0xffffffff);
	}


	/**
	 * -1 means take the text color of the toolbar theme. When that theme attribute is missing,
	 * activeColor keeps its previous value. inactiveColor is the theme's secondary text color, or
	 * the active color without a theme.
	 */
	private void applyToolbarColors(int color) {
		if (color == 0xffffffff) {
			int resID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resID != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, resID));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int resID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resID != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, resID), activeColor);
		}

		ImageView buttonPlay = (ImageView)findViewById(R.id.play);
		if (buttonPlay != null) {
			buttonPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonPause = (ImageView)findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView buttonPrev = (ImageView)findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = (ImageView)findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators start inactive; updateShuffleIndicator and updateRepeatIndicator apply
		// the real state once the service connects.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}


	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		// A swatch of -1 leaves the controls' background unchanged, but the colors are applied
		// either way.
		if (swatch != 0xffffffff) {
			toolbarSwatch = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}
		applyToolbarColors(color);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onPause() {
		// The list position and playback state are saved on every pause, and the config-change
		// mark is cleared.
		super.onPause();

		// Persist list position and playback state.
		savePreferences();

		configChanging = false;
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Hang on to data.
		if (gettingTrackItem != null) {
			// The pending item is stored only when a fetch is in progress, so a restored null
			// means no progress dialog.
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The dialog's scroll offset is read from its view only while it is showing; otherwise the
		// last stored offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	private boolean configChanging;
	private MenuItem refreshItem;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked, so a bind already requested but not yet connected is not
		// requested again; onStop resets them.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev750002.app913480.audio.action.START", null, this, AudioService.class);
			// The start intent always asks for player type 0.
			intent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev750002.app913480.broadcast.ERROR");
			// All filters take the default category, so the intents sent to them must match it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once; until the connection completes, audioService may be null
		// and the no-track state is shown.
		updatePlaybackUi();
	}


	/**
	 * Repeats every second through seekBar.postDelayed while the service is playing, and stops
	 * rescheduling once playback ends or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 still goes to the seek bar, which clamps progress to its
					// minimum, and the time shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}


	};

	/**
	 * View references are looked up lazily and reused. onStop clears titleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * On connection the controls are refreshed, the playlists are reconciled with the service and
	 * pending auto-play runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioBound = true;
			updatePlaybackUi();
			// A paused track from this playlist makes the current time blink.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				// If there's a Playlist associated with AudioService, and it has music, and the new
				// playlist is the same as or equivalent to the one currently in use, sync the Activity's
				// Playlist with it. Otherwise hand the Activity's Playlist to the service.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service's instance replaces the activity's, so changes through either
					// reference apply to both, and the adapter is given the same object.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service without a playlist, or with an empty one, receives the activity's
					// playlist, with auto-play off and a zero start position.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play track, if desired; as in refreshList, never over running playback.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service paused on another playlist counts as idle and can be taken
				// over; paused on this playlist does not.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					// Play selected track.
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlay = false;
				} else if (autoPlay) {
					// Play first track.
					if (idle) {
						playTrack(0);
					}
					autoPlay = false;
				}
			}

			// Indicators are set from the stored modes after the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}


		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps the old reference until
			// onDestroy.
			audioBound = false;
		}


	};

	/**
	 * Both colors start equal, so the indicators look active until applyToolbarColors replaces
	 * them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * When the service is missing or plays another playlist, the controls are reset to "no track"
	 * and the method returns. Otherwise the seek bar is set up from the loaded track and the play
	 * buttons follow the service state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The list is redrawn so that no row keeps a playing or paused mark.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title has been shown yet or it shows "no
				// track", so an error or status message is not overwritten.
				if (titleView == null || statusText == null ||
								statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				// A duration of -1 shows as "0:00".
				String totalString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
				setTotalTime(totalString);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each call. User drags seek the service only while it plays
			// this playlist, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}


				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}


				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}


			});
			updatePlayButtons(audioService.isPlaying());
		}
	}


	/**
	 * True only when the service's playlist is equivalent to the one shown; most controls and
	 * receivers use this as their gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}


	private void setTrackTitle(String text) {
		// The text is recorded before the view lookup, so saved state keeps it even without a
		// title view.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}


	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	private void updatePlayButtons(boolean showPause) {
		// The pause button is shown only when playing and the service is on this playlist; when
		// both buttons exist, exactly one of them is visible.
		showPause = showPause && isPlayingCurrentPlaylist();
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


	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the playlist goes to the service, so the service starts from
			// the selected track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		// Nothing is sent when the adapter has no item at this index or the service is not
		// connected.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);

			// Clear title status.
			titleView = null;
			// titleView is nulled so the next setTrackTitle looks the view up again. An unbound
			// service is bound with the same intent, and a bound one refreshes the controls at
			// once.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Reconciles the cache service's per-track state with the files on disk and with what is
	 * playing, off the main thread. It returns whether the list needs a redraw, and onPostExecute
	 * redraws unless cancelled. The activity field must be set before execute, because
	 * doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio481899 activity;


		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateAdapter = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {
				// The cache settings are read once per run, before the loop.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					// Make sure current item's state is correct.
					boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist the current item is the empty item,
					// so no track counts as current.
					AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						// Cancellation is checked on each pass, so the cancel from onStop ends the
						// loop at the next item.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isPending(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								// A track marked downloaded whose file is missing, or with caching
								// disabled, loses the mark.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(trackUri, false);
										updateAdapter = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check whether a cached item has been added.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									updateAdapter = true;
								}
								CacheItem.CacheState oldState = cacheItem.state;
								// The old state is taken from the cache item read before the
								// updates above. A QUEUED track is downloaded when auto-download
								// is on and the track is cacheable and not a live stream.
								if (autoDownloadEnabled && oldState == CacheItem.CacheState.QUEUED) {
									// Handle auto-download, if needed.
									boolean cacheable = item.isCacheable();
									boolean isLive = item.type.isLiveStream();
									if (cacheable && !isLive) {
										activity.cacheService.download(item.uri);
									}
								} else if ((oldState == CacheItem.CacheState.PLAYING ||
												oldState == CacheItem.CacheState.STREAMING) &&
												(!isPlayingCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									updateAdapter = true;
								}
							}
							if (isPlayingCurrentPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								// The current track takes STREAMING or PLAYING while playing and
								// PAUSED while paused; any other service state leaves its cache
								// status alone.
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ?
													CacheItem.CacheState.STREAMING :
													CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setStatus(trackUri, newState);
								updateAdapter = true;
							}
						}
					}
				} else {
					// Make sure the cached flags match the files on disk.
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.cacheService.isPending(trackUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setDownloaded(trackUri, false);
								} else {
									// Without a service only two mismatches are fixed: a
									// downloaded mark without its file, and a DOWNLOADED state
									// without the mark.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Check whether a cached item has been added.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(trackUri, true);
									} else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								updateAdapter = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}

			// The Boolean result is unboxed in onPostExecute.
			return new Boolean(updateAdapter);
		}


		@Override
		protected final void onPostExecute(Object result) {
			Boolean update = (Boolean)result;
			if (!isCancelled() && update) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
			}
		}


		@Override
		protected final void onCancelled() {

		}


	}


	/**
	 * Each tick flips the current time between visible and invisible; it is started while paused
	 * and stopped through stopBlinking.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}


	});
	private boolean blinkOn = false;

	private void stopBlinking() {
		// The time view is forced visible after stopping, so a blink cannot leave it hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Play hands the activity's playlist to the service and starts from its
						// current index, or from track 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent audioIntent = new Intent(audioService.getPlayAction(), null,
										this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						audioIntent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
						startService(audioIntent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause: {
					if (audioService != null) {
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
						startService(audioIntent);
					}
					break;
				}

				case R.id.stop: {
					if (audioService != null) {
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
						startService(audioIntent);
					}
					break;
				}

				case R.id.prev: {
					// Previous and next go to the service when it plays this playlist; otherwise
					// only the selected index in the shown list moves and the list is redrawn.
					if (isPlayingCurrentPlaylist()) {
						Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
										audioService.getClass());
						startService(audioIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
							if (recyclerViewAdapter != null) {
								recyclerViewAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next: {
					if (isPlayingCurrentPlaylist()) {
						Intent audioIntent = new Intent(audioService.getNextAction(), null, this,
										audioService.getClass());
						startService(audioIntent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
							if (recyclerViewAdapter != null) {
								recyclerViewAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Shuffle toggles between SEQUENTIAL and SHUFFLE starting from the stored mode.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					} else {
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// for each step.
					switch (repeatMode) {
						case OFF: {
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK: {
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS: {
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
						}

						default: {
							break;
						}
					}
					break;
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so it cannot show a dialog after destruction; the service
		// binding itself was already released in onStop.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}


	/**
	 * -1 means no track was asked for; onCreate reads it from the intent.
	 */
	private int autoPlayTrack = -1;
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int before widening to long.
	 */
	private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is deferred through startProgressWhenReady and
		// replayed in onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshAnimation() {
		// The deferred request is dropped as well, so a later menu creation does not start the
		// spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}


	private void savePlaylist() {
		// The playlist goes to the manager through its static setLoadedPlaylist before the SAVE
		// intent is sent; the intent carries only the file name.
		Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.SAVE", null, this,
						Audio481899_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481899_playlist.json");
		Audio481899_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}


	private void expandPlaylist() {
		// Hands the manager an empty playlist with this playlist's path, modes and id, plus the
		// resource array ids from which to build the tracks. The manager is asked to save after
		// expanding, and the result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.action.EXPAND", null, getApplicationContext(),
						Audio481899_PlaylistManager.class);

		// Expand playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio481899/playlist_913480_750002_481899";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio481899_PlaylistManager.setLoadedPlaylist(builder.build());

		// Include resource IDs so the playlist manager can build the track list.
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481899_track_files);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481899_track_titles);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481899_track_descriptions);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481899_track_types);
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.FILENAME", "Audio481899_playlist.json");
		intent.putExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show spinner while expanding.
		startRefreshAnimation();
	}

	/**
	 * -1 means the rotation has not been read.
	 */
	private int displayRotation = -1;

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. An EXPANDED status expands again, SAVED loads
		// with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {

			AdHelper.refresh();

			// See if playlist should be loaded.
			PlaylistStatus status = Audio481899_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MILLISECONDS_PER_DAY);
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist, if needed.
		if (playlistExpandable && !Audio481899_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop listening for playback events.
		if (audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// The spinner is stopped; expansion still in progress is shown again by onCreate.
		stopRefreshAnimation();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is shown in the toolbar with its icon, or removed from the menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Delete share action.
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only when needRefreshAction is set, and a deferred spinner
		// request is replayed here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again when the base class reports a delayed ad load.
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolling needs the service on this playlist, not stopped, and a valid current
				// index; otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Preferences are saved first, so the list position survives the rebuild that
				// follows the expansion.
				savePreferences();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				// Repeat menu items count as handled only when a playlist exists; otherwise they
				// go to the superclass.
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}

			case R.id.repeat_mode_off: {
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}

			case R.id.repeat_mode_single: {
				handled = playlist != null;
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.share: {
				String shareText = "";
				// With a loaded track the text comes from the service's now-playing text, unless
				// it is empty or "no track", with a web URI appended; otherwise it comes from the
				// playlist's current item.
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
									&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(playlist.getCurrentItem());
				}
				// If no text could be built, the share text falls back to the app name passed to
				// listening_to.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items change the mode but report unhandled, so the superclass also
				// receives them.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	/**
	 * True while the info dialog is open; both its OK button and cancelling clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Kept so onPrepareDialog can fill the views and onSaveInstanceState can read the scroll
	 * offset.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id; TRACK_INFO_DIALOG inflates its own view, and
		// the progress dialog cancels the running fetch when dismissed.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}


								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}


								})
								.create();
			}

			case TRACK_INFO_GETTING_DIALOG: {
				ProgressDialog dialog = new ProgressDialog(Audio481899.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// The dialog is removed, not just dismissed, so the next showDialog
						// creates and prepares a new one.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							gettingTrackItem = null;
							removeDialog(TRACK_INFO_GETTING_DIALOG);
						}
					}


				});
				return dialog;
			}


			default: {
				return super.onCreateDialog(id);
			}

		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on each showDialog. The info dialog fills its sections from the track info fields,
		// and the progress dialog starts the fetch for gettingTrackItem.
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (showingTrackInfo && trackInfoView != null) {

					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
										getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section, made of heading, divider and text, is shown only when its
					// value is non-empty and hidden entirely otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling at once would be limited by the old height.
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
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}


			case TRACK_INFO_GETTING_DIALOG: {
				final AudioItem item = gettingTrackItem;
				if (item != null) {
					// A live stream fetches stream info unless its URL matches lastBadHtml, in
					// which case the dialog opens with empty info. Other tracks read file
					// metadata, from the asset file or from the URL.
					if (item.type.isLiveStream()) {
						boolean newHtml = isNewHtml(item.uri);
						if (newHtml) {
							gettingTrackItem = item;
							ShoutcastInfoTask.ResultCallback callback = new Audio481899_HttpInfoCallback(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							trackInfoLoader = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						gettingTrackItem = item;
						TrackInfoListener callback = new Audio481899_FileInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetInfoTask = new AssetMetadataTask(callback);
							trackInfoLoader = assetInfoTask;
							try {
								String fileName = item.uri;
								String path = playlist != null ? playlist.folder : null;
								// An empty or null playlist folder (or no playlist yet, as in a
								// restored dialog) means the URI is the asset path itself. For
								// example, folder "music" and file "a.mp3" give "music/a.mp3".
								String assetPath = (path == null || "".equals(path)) ? fileName : path + "/" + fileName;
								// If opening the asset fails, the loader and the item are cleared
								// and an error runnable is posted instead of running the task.
								AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
								assetInfoTask.execute(fileDescriptor);
							} catch (IOException e) {
								// Not a local file, or file does not exist.
								e.printStackTrace();
								trackInfoLoader = null;
								gettingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio481899_FileErrorRunnable(this, item));
								}
							}
						} else {
							UrlMetadataTask remoteInfoTask = new UrlMetadataTask(callback);
							trackInfoLoader = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				} else {
					// Without an item, for example after the loader was cleared, the progress
					// dialog is removed on a later message rather than while it is being prepared,
					// and the track info is said to be unavailable.
					if (handler != null) {
						handler.post(new Audio481899_NoPendingItemRunnable(this));
					}
				}
				break;

			}
		}
	}


	/**
	 * Created when the activity is constructed, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev750002.app913480.SetRingtoneService.ERROR".equals(action)) {
			}
		}


	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {
		}


	}


	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle response for specific broadcast.
			String action = intent.getAction();
			// A loaded playlist replaces the shown one, takes the stored modes, is reconciled with
			// the service, shown and saved back, and handed to the service when the service was
			// using the old one.
			if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Check whether the service is using this activity's playlist.
				boolean playingAlready = audioService != null &&
								(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));

				// Grab user-selected shuffle & repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Grab loaded playlist and set user-selected modes.
				Playlist newPlaylist = Audio481899_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// Hand the playlist to the service.
					if (playingAlready) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist() &&
									audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built by expansion instead.
				expandPlaylist();
			} else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check whether the service is using this activity's playlist.
				boolean playingAlready = audioService != null &&
								(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(playlist));

				// Grab user-selected shuffle & repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Grab loaded playlist and set user-selected modes.
				Playlist newPlaylist = Audio481899_PlaylistManager.getLoadedPlaylist();
				// Same as the loaded case, without the save and the controls refresh; the spinner
				// stops even when no playlist was returned.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hand the playlist to the service.
					if (playingAlready) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop spinner, if needed.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev750002.app913480.Audio481899.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev750002.app913480.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws;
					// only an expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							// Stop spinner.
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING:
						default:
					}
				}
			}
		}


	}


	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handle response for specific broadcast.
			String action = intent.getAction();
			// Every broadcast is ignored while the service is missing or playing another playlist.
			if (!isPlayingCurrentPlaylist()) {
				// This is not the AudioService broadcast we're looking for.
				return;
			}

			if ("com.mivorio.dev750002.app913480.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.STATE");
				intent.getIntExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					// On stop, the progress and time are reset and the title is blanked unless it
					// already shows "no track".
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}

					default: {
						break;
					}
				}

				// The list is redrawn after every state change so row marks follow the service.
				RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev750002.app913480.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is missing.
					int progress = intent.getIntExtra("com.mivorio.dev750002.app913480.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev750002.app913480.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; while stopped, new text is blanked unless the title
				// currently shows "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Clear the title while stopped.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev750002.app913480.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev750002.app913480.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev750002.app913480.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Error messages replace the title and stay there until the next state change
					// or title update.
					setTrackTitle(errorMessage);
				}
			}
		}


	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				boolean shuffleOn = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				int preferredItemId = shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				item = subMenu.findItem(preferredItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Update repeat mode menu.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Off is checked unless the stored mode is ONE_TRACK or ALL_TRACKS.
				int preferredItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						preferredItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						preferredItemId = R.id.repeat_mode_all;
						break;
					}

					default: {
						break;
					}
				}
				item = subMenu.findItem(preferredItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Create the context menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone.
			if (ringtoneEnabled && hasPhone()) {
				menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Menu group ids, compared in onContextItemSelected.
	 */
	private static final int SHARE_MENU_GROUP = 4;
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int CACHE_TRACK_MENU_GROUP = 11;
	private static final int CACHE_TRACK_WITHOUT_PLAYING_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int CLEAR_CACHE_MENU_GROUP = 19;

	/**
	 * These flags gate both adding the context menu items and handling them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private void setAsSound(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and a phone for ringtones; each failure shows its own toast.
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState)) {
			if (playlist != null){
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// It's a stream URL. Pop up an error and bail.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Ringtone is not available. Pop up an error and bail.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service receives the item, the playlist folder and the RingtoneManager
					// type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev750002.app913480.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Only the three RingtoneManager types have a name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resourceID;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: {
				resourceID = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE: {
				resourceID = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceID = R.string.notification_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}

		}
		return getString(resourceID);
	}


	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1, for example with an empty list or no fully visible row, is stored as row 0.
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Player state and current track are written only when a playlist exists;
						// commit writes them synchronously.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index; an id of -1 goes to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupID = item.getGroupId();
			switch (groupID) {
				case CACHE_TRACK_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean cacheable = audioItem.isCacheable();
							boolean isLive = audioItem.type.isLiveStream();
							if (cacheable && !isLive) {
								// Fresh ids keep each PendingIntent distinct, so a new download
								// does not replace the play request of an earlier one.
								int id = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent actionIntent = new Intent("com.mivorio.dev750002.app913480.audio.action.PLAY", null, Audio481899.this, AudioService.class);
								actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.TRACK_INDEX", index);
								actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_MANAGER_PREFIX", Audio481899_PlaylistManager.getPrefix());
								if (title != null && !title.isEmpty()) {
									actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.TITLE", title);
								}

								// Provide info to recreate playlist, just in case.
								Intent loadIntent = Audio481899_PlaylistManager.createLoadIntent(this, "Audio481899_playlist.json");
								// The load intent is wrapped so the playlist can be loaded again
								// by the receiver of the play request.
								actionIntent.putExtra("com.mivorio.dev750002.app913480.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

								PendingIntent intent = PendingIntent.getService(this, id, actionIntent, 0);
								if (intent != null) {
									// With a connected cache service the download gets the play
									// intent directly; otherwise a DOWNLOAD intent with auto-play
									// and the same PendingIntent is sent.
									if (cacheService != null) {
										cacheService.downloadFile(audioItem.uri, false, true, intent);
									} else {
										Intent cacheIntent = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY_INTENT", intent);
										startService(cacheIntent);
									}

									getAnalyticsEvent();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}

				case CACHE_TRACK_WITHOUT_PLAYING_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean cacheable = audioItem.isCacheable();
							boolean isLive = audioItem.type.isLiveStream();
							if (cacheable && !isLive) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
									// The same download, without playing afterwards.
									cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}

				case CANCEL_DOWNLOAD_MENU_GROUP: {
					// Cancelling needs the connected cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case CLEAR_CACHE_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev750002.app913480.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev750002.app913480.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}

				case TRACK_INFO_MENU_GROUP: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item must be stored before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							gettingTrackItem = audioItem;
							showDialog(TRACK_INFO_GETTING_DIALOG);
						}
					}
					break;
				}

				case RINGTONE_MENU_GROUP: {
					if (ringtoneEnabled) {
						// Writing system settings is checked first; storage permission is asked
						// only once that is allowed, here or later in onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
						}
					}
					break;
				}

				case NOTIFICATION_SOUND_MENU_GROUP: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
						}
					}
					break;
				}

				case ALARM_SOUND_MENU_GROUP: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_ALARM, index);
						}
					}
					break;
				}

				case SHARE_MENU_GROUP: {
					if (shareEnabled) {
						Intent sharingIntent = null;
						int toastResID = 0;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = getListeningText(audioItem);
								// An empty text falls back to the app name inside listening_to.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppName.getName(this, appNameRes));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								toastResID = R.string.error_could_not_get_selected_item;
							}
						} else {
							toastResID = R.string.error_no_playlist;
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						} else {
							Toast.makeText(this, toastResID, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				// Play the selected track.
				case 14:
				case 15: {
					playTrack(index);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause the selected track.
				case 16: {
					// Pause acts only on the row that is the current track of the playlist the
					// service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Stop the selected track.
				case 17: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// Rewind the selected track to its start.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean handled = false;
						// The current track seeks to 0 and its cached position is reset; for
						// another track only the cached position is reset, which needs the cache
						// service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
							if (recyclerViewAdapter != null) {
								recyclerViewAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}

			}
			// Every group handled above reports the item as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/**
	 * Stores the pending operation and asks for consent. The positive button opens the system
	 * write-settings screen for this package, and its result comes back to onActivityResult with
	 * request code 50.
	 */
	private void requestWriteSettingsPermission(int fromPermissionId, int trackIndex) {
		mPendingPermissionCode = fromPermissionId;
		mPendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Ask for permission to change settings.
						int permissionCode = REQUEST_WRITE_SETTINGS_PERMISSION;
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev750002.app913480"));
						startActivityForResult(intent, permissionCode);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						mPendingPermissionCode = -1;
						mPendingTrackIndex = -1;
						break;
					}
				}
			}


		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingPermissionCode = -1;
				mPendingTrackIndex = -1;
			}


		});
	}


	@Override
	protected void onUserLeaveHint() {
	}


	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below Android 6.0 the write-settings permission is granted at install time, so it counts
		// as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No telephony service counts as having a phone; only PHONE_TYPE_NONE counts as having
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	@Override
	protected void onActivityResult(int requestCode,
																	int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				boolean canWrite = canWriteSettings();
				if (canWrite) {
					// After the settings screen, a stored operation moves on to the storage
					// permission step; a refusal clears it.
					if (mPendingPermissionCode != -1 && mPendingTrackIndex != -1) {
						requestStoragePermission(mPendingPermissionCode, mPendingTrackIndex);
					}
				} else {
					mPendingPermissionCode = -1;
					mPendingTrackIndex = -1;
				}
				break;
			}

			default: {
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Set in onCreate and read by most list operations.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared after any result, including codes handed to the superclass.
		mPendingPermissionCode = -1;
		mPendingTrackIndex = -1;
	}
 }
