/*
 * Shows a track list with playback controls, a seek bar, and shuffle and repeat indicators, and
 * drives playback by binding to AudioService and sending it action intents. The track list is
 * either built straight from resource arrays or loaded and expanded by
 * Audio378439_PlaylistManager, whose results come back as local broadcasts. Broadcasts from the
 * audio service keep the controls, title and times current, but only while the service is playing
 * this screen's list. Binding to AudioCacheService starts a CacheSyncTask that brings each row's
 * cache record in line with storage and playback. onStart binds both services and registers the
 * receivers; onStop undoes all of it, and the two must stay paired.
 */
package net.mivorio.dev127586.app689033;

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

import net.mivorio.dev127586.app689033.AudioService.PlaybackState;
import net.mivorio.dev127586.app689033.Playlist.AdvanceReason;
import net.mivorio.dev127586.app689033.Playlist.PlaylistAutoMode;
import net.mivorio.dev127586.app689033.Playlist.PlaylistBuilder;
import net.mivorio.dev127586.app689033.Playlist.RepeatMode;
import net.mivorio.dev127586.app689033.Playlist.ShuffleMode;

/**
 * Receives clicks from the control buttons in onClick, and row taps and row context menus from
 * TrackAdapter through the two adapter listener interfaces.
 */
public class Audio378439 extends MivorioActivity 
	implements View.OnClickListener, TrackAdapter.ItemContextMenuListener, TrackAdapter.ItemClickListener {
    //---------------------------------------------------------------------
    // CONSTANTS

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key is used for
	 * one field and nowhere else, so renaming a key only loses state saved before the change.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * SP_CURRENT_TRACK goes into the activity's own preferences in saveListPosition. The two mode
	 * keys go into the named file returned by getPrefs and hold enum names that are later parsed
	 * with valueOf.
	 */
	private static final String SP_CURRENT_TRACK = "currentTrack";
	private static final String SP_REPEAT_MODE = "REPEAT_MODE";
	private static final String SP_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Name of the shared-preferences file that getPrefs opens for the saved repeat and shuffle
	 * modes.
	 */
	private static final String PREF_FILE_NAME = "net.mivorio.dev127586.app689033.AudioActivity";

	/**
	 * Keys in the activity's private preferences for the first fully visible row and the
	 * playlist's player state name.
	 */
	private static final String PROPERTY_LIST_POSITION = "listIndex";
	private static final String PROPERTY_PLAYER_STATE = "playerState";
	
	/**
	 * HOUR is 60 * 60 * 1000 = 3,600,000 ms, so ONE_DAY is 86,400,000 ms. ONE_DAY is the maximum
	 * age that loadPlaylist sends to the playlist manager in the usual case.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private static final long ONE_DAY = 24 * HOUR;

	/**
	 * Ringtone kinds passed to SetRingtoneService as its type extra and turned into display names
	 * by getRingtoneTypeName, which throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context-menu group ids; each menu entry's item id carries the track index. The ringtone,
	 * notification and alarm ids are also used as permission request codes and come back in
	 * onRequestPermissionsResult.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Groups for per-track cache and playback entries, dispatched in onContextItemSelected; the
	 * item id is again the track index.
	 */
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_DELETE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_PAUSE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	private static boolean isFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen exists for the
     * given theme name.
     */
    private static final MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    //---------------------------------------------------------------------
    // MEMBERS

    int appNameRes = -1;
    /**
     * Background colour from the toolbar palette, applied to the music-controls layout in
     * onToolbarSwatchReady.
     */
    private int swatchColor;
	/**
	 * Menu group and track index held across the permission and write-settings flows; -1 in both
	 * means no request is pending, and each path that ends or refuses a request resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a service title
     * may replace it.
     */
    private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
    /**
     * Tints for the controls until applyThemeColors replaces them with theme or palette colours;
     * the mode icons use secondaryColor when their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding covers the gap between
	 * bindService and that callback. onStart checks both to avoid binding twice, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

    /**
     * Gate both the context-menu entries and their handling; shareActionEnabled decides whether
     * the toolbar share item is shown as an action or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;

	/**
	 * Set from the binder in onServiceConnected. onStop keeps it and onDestroy clears it, so it
	 * can outlive the binding while the activity is stopped.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainedForConfig;
	/**
	 * True when the list is loaded and expanded by the playlist manager rather than built
	 * directly; decides whether refresh, save and reload happen, and is restored from the bundle
	 * when the manager is busy.
	 */
	private boolean playlistExpandable;
    private Playlist playlist;
	/**
	 * Cache reconciliation task started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Refresh toolbar item, or null when needsRefresh removed it; the spinner methods attach a
	 * progress view to it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is found; also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the toolbar keeps its refresh item; set when the list is expandable.
	 */
	private boolean needsRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Visibility the blinker applies next to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the info lookups use
	 * it to return to the UI.
	 */
	private final Handler handler = new Handler();
    /**
     * True while the info dialog should be up; both dialog buttons clear it, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts for the info dialog, saved and restored so a recreated dialog shows the same values;
     * an empty or null value hides that section.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read from the live view on save and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read when
     * that dialog is prepared, and cleared when the lookup ends or is cancelled. Being non-null on
     * restore also makes onCreate load the list with a zero maximum age.
     */
    AudioItem pendingTrackItem;
	/**
	 * Running info lookup; cancelling the progress dialog or destroying the activity cancels it.
	 */
	Cancelable loadTask;
	/**
	 * Cached title view; nulled in onStop and playTrack so the next setTrackTitle looks it up
	 * again.
	 */
	private TextView titleView;
	/**
	 * Volatile so a write made on another thread is seen by isNewUrl on the main thread; a
	 * live-stream URL equal to it gets an empty result instead of a new fetch.
	 */
	volatile String lastFailedUrl;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ItemCallbacks cacheCallbacks;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
	 * once, either when the service connects or when the list view is refreshed, and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 is played at the next service connection or list refresh.
	 */
	private boolean autoPlayPending;

    //---------------------------------------------------------------------
    // ACTION RECEIVERS

	//=====================================================================
	// Handles messages from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every action is ignored unless the service is playing this screen's list, so
			// playback of another list never changes these controls.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			// The state name is parsed with PlaybackState.valueOf, which throws if the extra is
			// missing or names no constant.
			if ("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.STATE");
				intent.getIntExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
				
				switch (PlaybackState.valueOf(stateStr)) {
				case Stopped:
					// onStop nulls seekBar, so a broadcast arriving before refreshPlaybackUi runs
					// again has to look the view up.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopBlinking();
	            	// The title is blanked only when it does not already say no_track, so a
	            	// stopped player keeps that message.
	            	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle("");
	            	}
    				break;
    				
				// Preparing shows the pause button before audio starts, and resets the position to
				// zero so the previous track's time is not shown.
				case Preparing:
				    if (audioService != null) {
				        setTrackTitle(audioService.getNowPlayingText());
				    }
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
 
				// refreshPlaybackUi reads the duration and position and starts the one-second
				// progress updater.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
					
				// A paused player shows the play button and blinks the current time until a later
				// state stops it.
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Rows are redrawn after each state change so the current row's marker follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
    				// The service sends the position directly, so the seek bar and text move
    				// without waiting for the progress updater's next tick.
    				int position = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to no_track. With a stopped service, a real title is
				// blanked unless the screen already says no_track, matching the Stopped branch.
				if (nowPlaying == null || nowPlaying.length() == 0) {
				    nowPlaying = getString(R.string.no_track);
				} else {
				    if ((audioService != null) && 
		                (audioService.getState() == PlaybackState.Stopped)) {
				        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
				            nowPlaying = "";
						}
			        }
				}
				setTrackTitle(nowPlaying);
				
			} else if ("net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev127586.app689033.broadcast.ERROR".equals(action)) {
				// The error text replaces the title and stays in statusText until the next title
				// change.
				String errMsg = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

    //=====================================================================
    // Handles messages from the audio cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	//=====================================================================
	// Handles messages from the ringtone creator.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev127586.app689033.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	//=====================================================================
	// Handles messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A finished load replaces the shown list. Whether to hand it to the service, and the
			// current modes, are worked out before the swap, while playlist still refers to the
			// old list.
			if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // True when the service has no list or is playing the old version of this list, so
			    // another list's playback is not replaced.
			    boolean startService = (audioService != null) && 
			        ((audioService.getPlaylist() == null) || 
			         audioService.getPlaylist().isSameList(playlist));
			        
				// Read before the swap so the loaded list inherits the modes the user chose,
				// instead of whatever the file stored.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
			    // The loaded list is passed through a static holder on the manager rather than in
			    // the intent; null means nothing to apply.
			    Playlist tempList = Audio378439_PlaylistManager.getLoadedPlaylist();
			    
				if (tempList != null) {
					playlist = tempList;
					// Apply settings from the old list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after the swap, so playlist and the argument are the same list. The
					// method keeps the service's current track, and it hands the list over only
					// when the service's list matches or is the same list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Writes the merged list back through the manager.
					savePlaylist();
				
    				if (startService) {
    					audioService.setPlaylist(playlist);
    					audioService.playerType = 0;
    				}
    
    				// Redraws the controls against the new list object; a paused player starts
    				// blinking again because the redraw does not do that.
    				refreshPlaybackUi();
    
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
				}
			} else if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no stored list could be loaded, a full expansion from the resource arrays is
				// started instead.
				expandPlaylist();
			} else if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a load, but with no save here: the expand request already
                // asked the manager to save after expanding.
                boolean startService = (audioService != null) && 
                        ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSameList(playlist));
                        
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempList = Audio378439_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    // Apply settings from the old list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

                    if (startService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
				}
				// The spinner stops even when no list came back, so a failed or empty expansion
				// does not leave it turning.
				stopRefreshSpinner();
			} else if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
					// action, stopping the spinner that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

    //--------------------------------------------------------------------------------------------
	// OVERRIDDEN ACTIVITY METHODS
    //--------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);			
		setToolbarTitle(R.string.Audio378439_activity_title);

		// Inflate the music controls.
		ViewStub stub = findViewById(R.id.music_controls);
		// The controls stub is inflated once; on recreation findViewById no longer finds a stub
		// and this block is skipped.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id written in its own root instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			
			View v = stub.inflate();
			if (v == null) {
				// Did not inflate view.
				stub.setVisibility(View.GONE);
			}
		}
		
        // Each control goes to this activity's onClick; any button missing from the layout is
        // skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

		button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
		    button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
            button.setOnClickListener(this);
        }

        // The adapter is attached later by refreshPlaylistView, once a list exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
		// -1 means the app label has not been looked up yet.
		if (appNameRes == -1) {
			appNameRes = AppLabels.getAppNameRes(this);
		}
		
		// Becomes true when a lookup was in progress at recreation; it makes the list reload with
		// a zero maximum age, the same as an open info dialog does.
		boolean getInfo = false;
		
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            // The managed progress dialog is shown again after recreation, and onPrepareDialog
            // uses this item to restart the lookup.
            pendingTrackItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
            		getInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

			// The saved title goes back on screen before any service broadcast can overwrite it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Refresh state comes back so onCreateOptionsMenu can rebuild the refresh item and its
			// spinner.
			refreshSpinning = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
			needsRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		} 

		Intent intent = getIntent();

		if (intent != null) {
			// An index of 0 or more asks for that track to start once both the list and the
			// service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// When the manager is idle, the screen decides the list source itself. When the manager is
		// busy, the running job's broadcast will deliver the list.
		if (!Audio378439_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio378439_track_types, R.array.Audio378439_track_files);
			
			if (playlistExpandable) {
				needsRefresh = true;
				// A maximum age of 0 is sent rather than ONE_DAY when the info dialog is showing
				// or a lookup was pending.
				loadPlaylist(showingTrackInfo || getInfo ? 0 : ONE_DAY);
			} else {
				// Non-expandable lists are built directly from four parallel resource arrays:
				// files, titles, descriptions and types.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// Asset folder for these tracks. The info lookup prefixes it to an item's uri, and
				// it is sent to the ringtone service.
				builder.folder = "Audio378439/playlist_3";
				PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio378439_track_files, 
					R.array.Audio378439_track_titles, 
					R.array.Audio378439_track_descriptions, 
					R.array.Audio378439_track_types);

				filledBuilder.autoMode = PlaylistAutoMode.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.name = getClass().getName();

				// Building and attaching here gives the adapter a list at once, with no broadcast
				// round-trip.
				playlist = filledBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The expandable flag is recomputed only on a fresh start; after recreation the value
			// restored from the bundle stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio378439_track_types, R.array.Audio378439_track_files);
				needsRefresh = playlistExpandable;
			}
			// Only expansion shows the spinner; a load in progress shows none.
			if (Audio378439_PlaylistManager.isExpanding(this)) {
				// Expanding.
				startRefreshSpinner();
			}
		} 
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad into the content ad layout; onDelayedAdLoad repeats the same call.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		// The display can be missing, in which case the recorded rotation stays -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadAd(Audio378439.this, findViewById(R.id.contentAdLayout));	
	}
	
	//=====================================================================
	@Override
	public void onStart() {
		super.onStart();
		
		// Re-read on every start so a change made elsewhere takes effect when the screen returns.
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// Binding is skipped while a bind is already pending or held, so onStart after onRestart
		// does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			// The START action and player type 0 go in the binding intent.
			Intent serviceIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service's connection callback sets cacheBound and starts the cache sync.
		if (!cacheBound) {
			bindService(new Intent("net.mivorio.dev127586.app689033.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has nulled it, keeping
		// registration and unregistration in pairs.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev127586.app689033.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
        		broadcastManager.registerReceiver(audioReceiver, filter);
        	}
		}
        
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev127586.app689033.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		// Manager broadcasts carry action names prefixed for this screen.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}


		// Draws the controls with the service reference still held from earlier, or the idle
		// no-track state when there is none yet; onServiceConnected redraws once binding
		// completes.
		refreshPlaybackUi();
	}

	//=====================================================================
	@Override
	public void onResume() {
		super.onResume();

	}
	
	//=====================================================================
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and current track are saved on every pause, so they survive a
		// process that is stopped and later killed.
		saveListPosition();
		retainedForConfig = false;
	}
	
	//=====================================================================
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// When the screen returns from stopped, a list saved or expanded by the manager meanwhile
		// is picked up: EXPANDED starts a new expansion, SAVED reloads the file with a one-day
		// maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio378439_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}
	
	//=====================================================================
	@Override
	public void onStop() {
		super.onStop();
		
		// The list is saved on stop unless the manager is already saving or expanding, so two
		// writes to the same file cannot overlap.
		if (playlistExpandable) {
			if (!Audio378439_PlaylistManager.isSavingOrExpanding(this)) {
   				savePlaylist();
			}
		}
		
		// The cache task reads activity fields from a background thread, so it is cancelled before
		// the services it uses are unbound.
		if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
		}
		// unbindService is called only when a bind was made, and both flags are cleared so onStart
		// binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Receivers are unregistered and nulled so the next onStart registers fresh ones.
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

		// Cleared views are looked up again on the next use.
		titleView = null;
		seekBar = null;
        
        stopRefreshSpinner();
        // The blink stops with the screen; onServiceConnected starts it again for a paused player.
        stopBlinking();
	}

	//=====================================================================
	@Override
	public void onDestroy() {
        // Cancels an info lookup still running so it does not report to a destroyed activity.
        if (this.loadTask != null) {
            loadTask.cancel(true);
            this.loadTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}
	
	//=====================================================================
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

        // A lookup in progress is saved so the restored progress dialog can restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
    	outState.putString(SAVED_STATE_LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is up; otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
            	outState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
        	}
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS, refreshSpinning);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}
	
    //=====================================================================
	@Override
	protected void onUserLeaveHint() {
	}
	
	//=====================================================================
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	//=====================================================================
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	//=====================================================================
	@Override
	protected void onToolbarSwatchReady(int swatch, int primary) {
		// -1 means the palette gave no swatch, so the controls keep their background and only the
		// tint colours are refreshed.
		if (swatch != -1) {
			swatchColor = swatch;
			// Now apply this to the various parts of the UI.
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		// Retints the buttons and texts with the palette's primary colour, or with the theme
		// colour when primary is -1.
		applyThemeColors(primary);	
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio378439_activity_title);
    }
 
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the theme name material.
		return parentChecker.hasParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private static String getActivityTypeStatic() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return Audio378439.getActivityTypeStatic();
	}
	
	/**
	 * Returns audio_event; callers invoke it and the title getter before each Analytics call
	 * without using the results.
	 */
	private static String getAnalyticsEventName() {
		return getActivityTypeStatic().toLowerCase() + "_event";
	}
	
    //--------------------------------------------------------------------------------------------
	// MENUS
    //--------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shareActionEnabled is false the share item is removed from the menu; otherwise it
		// is forced into the toolbar with its icon.
		if (shareActionEnabled) {
			// We really do want this to appear as an action.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
		} else {
		    menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. A spinner requested before the menu
		// was built starts here, once the item can be found.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Passes the inflater to the superclass overload that takes one.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked radio entries are set from the current modes each time the menu opens, so
		// they follow changes made with the indicator buttons.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu submenu = shuffleMode.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
				int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem shuffleModeItem = submenu.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu submenu = repeatMode.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Modes without their own case leave repeat_mode_off checked.
				switch (mode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}
				
				MenuItem repeatModeitem = submenu.findItem(itemId);
				if (repeatModeitem != null) {
					repeatModeitem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		
		switch (id) {
        // The go-to-current item only shows the no-current-track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
            
        case R.id.refresh:
        	// The scroll position is saved before the expansion replaces the list, so
        	// refreshPlaylistView can restore it afterwards.
        	saveListPosition();

        	expandPlaylist();
        	
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
        	Analytics.trackEvent("Audio", "Refresh", "Audio378439");
			handled = true;
			break;
				
		case R.id.stop:
			if (audioService != null) {
				// The stop intent uses the service's own action and class.
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
			
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.share:
		    // Get the title from the service in case it decided to pick
		    // it up from somewhere else.
		    String nowPlaying = "";
		    // When the service has a track, the share text comes from the service's now-playing
		    // title plus the current item's uri if it has a link. Otherwise it comes from the
		    // list's current item through describeNowPlaying.
		    if (audioService != null && audioService.hasTrack()) {
		        String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && 
                    !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
		        AudioItem currentItem = audioService.getCurrentItem();
		        if (currentItem != null && currentItem.hasLink()) {
		            if (nowPlaying.length() > 0) {
		                nowPlaying += " ";
		            }
                    nowPlaying += currentItem.uri;
		        }
		    } else {
    	        if (playlist != null) {
        		    // If the app was not started.
        		    int selectedItem = playlist.getCurrentIndex();
        		    // -1 means the list has no current track, so the share text stays empty here.
        		    if (selectedItem != -1) {
        		        AudioItem selection = playlist.getCurrentItem();
        		        nowPlaying = describeNowPlaying(selection);
        		    }
    	        }
		    }
			
			// An empty share text becomes listening_to filled with the app's label.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, 
						AppLabels.getLabel(Audio378439.this, appNameRes));
			}
			
			// Plain-text ACTION_SEND lets the user pick the app to share with.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			
			handled = true;
			break;

		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    //--------------------------------------------------------------------------------------------
	// LIFECYCLE
    //--------------------------------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		// Built once and kept by the activity until removeDialog(DIALOG_TRACK_INFO);
		// onPrepareDialog fills its views each time it is shown.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					//=====================================================================
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on both OK and cancel keeps a closed dialog from being
						// filled or reopened after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					//=====================================================================
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		// Indeterminate because the lookups report no progress.
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and forgets the item, so a recreated screen does not
			// restart it. Nothing happens when no lookup is running.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				//=====================================================================
				@Override
				public void onCancel(DialogInterface dialog) {
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView targetTextView = null;
		View targetHeaderView = null;
		View targetSeparatorView = null;
		String targetText = null;
		boolean okay = true;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Fills each section only while the dialog is meant to be up and its view exists.
			okay = showingTrackInfo && trackInfoView != null;
			if (okay) {
				targetTextView = trackInfoView.findViewById(R.id.title_text);
				if (targetTextView != null) {
					targetText = trackInfoTitle;
					if (targetText == null || targetText.length() == 0) {
						targetText = getString(R.string.track_has_no_title);
					}
					targetTextView.setText(targetText);
				}

				targetText = null;
				// Artist, album, year, stream status and description each follow one pattern: a
				// non-empty value shows its heading, separator line and text, and an empty or null
				// value hides all three.
				targetHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				targetSeparatorView= trackInfoView.findViewById(R.id.artist_line);
				targetTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					targetText = trackInfoArtist;
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.VISIBLE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.VISIBLE);
					}
					if (targetTextView != null) {
						targetTextView.setText(targetText);
						targetTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.GONE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.GONE);
					}
					if (targetTextView != null) {
						targetTextView.setVisibility(View.GONE);
					}
				}
				
				targetText = null;
				targetHeaderView = trackInfoView.findViewById(R.id.album_heading);
				targetSeparatorView= trackInfoView.findViewById(R.id.album_line);
				targetTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					targetText = trackInfoAlbum;
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.VISIBLE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.VISIBLE);
					}
					if (targetTextView != null) {
						targetTextView.setText(targetText);
						targetTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.GONE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.GONE);
					}
					if (targetTextView != null) {
						targetTextView.setVisibility(View.GONE);
					}
				}
				
				targetText = null;
				targetHeaderView = trackInfoView.findViewById(R.id.year_heading);
				targetSeparatorView= trackInfoView.findViewById(R.id.year_line);
				targetTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					targetText = trackInfoYear;
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.VISIBLE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.VISIBLE);
					}
					if (targetTextView != null) {
						targetTextView.setText(targetText);
						targetTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.GONE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.GONE);
					}
					if (targetTextView != null) {
						targetTextView.setVisibility(View.GONE);
					}
				}

				targetText = null;
				targetHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				targetSeparatorView= trackInfoView.findViewById(R.id.shoutcast_line);
				targetTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					targetText = trackInfoShoutcast;
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.VISIBLE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.VISIBLE);
					}
					if (targetTextView != null) {
						targetTextView.setText(targetText);
						targetTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.GONE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.GONE);
					}
					if (targetTextView != null) {
						targetTextView.setVisibility(View.GONE);
					}
				}

				targetText = null;
				targetHeaderView = trackInfoView.findViewById(R.id.description_heading);
				targetSeparatorView= trackInfoView.findViewById(R.id.description_line);
				targetTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					targetText = trackInfoDescription;
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.VISIBLE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.VISIBLE);
					}
					if (targetTextView != null) {
						targetTextView.setText(targetText);
						targetTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable because the
						// text's new height is known only after layout.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
					if (targetHeaderView != null) {
						targetHeaderView.setVisibility(View.GONE);
					}
					if (targetSeparatorView != null) {
						targetSeparatorView.setVisibility(View.GONE);
					}
					if (targetTextView != null) {
						targetTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Preparing the progress dialog is what starts the lookup, so re-showing the managed
		// dialog after recreation restarts it with the restored item.
		case DIALOG_PROGRESS:
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched again only if its URL differs from the last failed
					// one; a repeat shows the dialog with an empty result and no network call.
					if (isNewUrl(item.uri)) {
		            	pendingTrackItem = item;
		                AudioItemCallback cb = new AudioItemCallback(this, item);
		                MetadataTask task = new MetadataTask(cb);
		                loadTask = task;
		                task.execute(item.uri);
					} else {
		                showTrackInfoDialog(item, AudioResult.empty());
					}
				} else {
	            	pendingTrackItem = item;
	                AudioInfoDialogCallback cb = new AudioInfoDialogCallback(this, item);
	                // Non-stream items are read from an asset descriptor when they are assets, and
	                // from the uri otherwise.
	                if (item.isAsset()) {
	                    // It's an asset.
	                    AssetInfoTask task = new AssetInfoTask(cb);
	                    loadTask = task;
	                    try {
	                        String filename = item.uri;
	                        // The folder is read only for asset items. A screen recreated during the
	                        // lookup may not have its list back yet.
	                        String folder = playlist != null ? playlist.folder : null;
	                        
	                        if (folder != null && !"".equals(folder)) {
	                            filename = folder + "/" + filename;
	                        }
	                        // The asset path is the list folder plus the uri: folder
	                        // Audio378439/playlist_3 and uri a.mp3 give
	                        // Audio378439/playlist_3/a.mp3. A null or empty folder leaves the uri
	                        // unchanged.
	                        AssetFileDescriptor assetFd = getAssets().openFd(filename);
	                        task.execute(assetFd);
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                        loadTask = null;
	                		pendingTrackItem = null;
	                    	if (handler != null) {
	                    		handler.post(new AudioResetRunnable(this, item));
	                    	}
	                    }
	                } else {
	                    FileInfoLoader task = new FileInfoLoader(cb);
	                    loadTask = task;
	                    task.execute(item.uri);
	                }
				}
			} else {
            	// With no pending item, for example after a cancel followed by recreation, an
            	// error runnable is posted instead of a lookup.
            	if (handler != null) {
            		handler.post(new TrackInfoErrorRunnable(this));
            	}
			}
			break;
		}
	}
	
    //--------------------------------------------------------------------------------------------
	// LIST AND LIST ADAPTER(S)
    //--------------------------------------------------------------------------------------------

	private void restoreListPosition() {
		// Scrolls to the row saved by saveListPosition; 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PROPERTY_LIST_POSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// This returns NO_POSITION when no row is fully visible, which is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION becomes 0, so an unlaid-out or empty list restores to the top.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor= prefs.edit();
				if (editor != null) {
					editor.putInt(PROPERTY_LIST_POSITION, index);
					// Player state and current index are stored only when a list exists; the
					// scroll position is stored either way.
					if (playlist != null) {
                    editor.putString(PROPERTY_PLAYER_STATE, playlist.playerState.name());
           				editor.putInt(SP_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

    //--------------------------------------------------------------------------------------------
	// CALLBACKS FROM OTHER CLASSES
    //--------------------------------------------------------------------------------------------

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio378439");
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int menuIndex) {
		// The menu is built only for a valid index; each entry's item id is that index, which
		// onContextItemSelected reads back.
		if (playlist != null) {
			if (playlist.isValidIndex(menuIndex)) {
				AudioItem item = playlist.getItem(menuIndex);
				
				if (item != null) {
					menu.setHeaderTitle(item.title);
	                // Only a real item gets the track-info entry; a null item gets the generic
	                // header.
	                menu.add(MENU_GROUP_TRACK_INFO, menuIndex, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
	
				// The ringtone entry also requires phone hardware, because a ringtone cannot be
				// set without it.
				if (ringtoneEnabled && hasPhoneService()) {
		            menu.add(MENU_GROUP_RINGTONE, menuIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
	            if (notificationEnabled) {
		            menu.add(MENU_GROUP_NOTIFICATION, menuIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
	            }
	            if (alarmEnabled) {
		            menu.add(MENU_GROUP_ALARM, menuIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	            }
	            if (shareEnabled) {
		            menu.add(MENU_GROUP_SHARE, menuIndex, Menu.NONE, R.string.audio_context_menu_share);
	            }

	            // The flag tells the row entries whether this row is the track the service is
	            // currently on, which decides what the added entries offer.
	            addTrackEntries(menu, item, menuIndex, isPlayingThisPlaylist() && playlist.isCurrentIndex(menuIndex));
			}
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// The item id is the track index, so -1 means no track and falls through to the
		// superclass.
		if (itemId != -1) {
			Intent intent = null;
			boolean played = false;

	        switch(item.getGroupId()) {
	        // Ringtone-type actions check write-settings access first. Without it the
	        // write-settings flow runs, and onActivityResult resumes into the storage-permission
	        // step.
	        case MENU_GROUP_RINGTONE:
	            if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_RINGTONE, itemId);
					}
	            }
	            break;
	        case MENU_GROUP_NOTIFICATION:
	            if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, itemId);
					}
	            }
	            break;
	        case MENU_GROUP_ALARM:
	            if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(MENU_GROUP_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(MENU_GROUP_ALARM, itemId);
					}
	            }
	            break;
	        // The share text for a row is built from that row's item, not from the player's
	        // current track.
	        case MENU_GROUP_SHARE:
	            if (shareEnabled) {
                    Intent shareIntent = null;
                    
                    if (playlist != null) {
                    	AudioItem selection = playlist.getItem(itemId);
                    	if (selection != null) {
                			String nowPlaying = describeNowPlaying(selection);
                    	
	                		if (nowPlaying.length() == 0) {
	                			nowPlaying = getString(R.string.listening_to, 
	                					AppLabels.getLabel(Audio378439.this, appNameRes));
	                		}

	                        shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, 
                            	R.string.error_could_not_get_selected_item, 
                            	Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, 
                        	R.string.error_no_playlist, 
                        	Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
	            }
	            break;
			// The old info dialog is removed so the next one is built for this track. Showing the
			// progress dialog then starts the lookup in onPrepareDialog.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						dropTrackInfoDialog();
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// For a cacheable, non-live item, a download is requested whose completion fires a
			// PendingIntent that plays this track.
			case MENU_GROUP_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from UniqueIds so an
						// earlier request's intent is not reused or overwritten.
						int requestCode = UniqueIds.next();
						Playlist whatToPlay = playlist;
						
						String title = selectedItem.title;
						
						Intent requestIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.PLAY", null, this, AudioService.class);
						requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", itemId);
						requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);

					    if (whatToPlay != null) {
	                        requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_ID", whatToPlay.id);
					    }
						requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_MANAGER_PREFIX", Audio378439_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.TITLE", title);
						}
						
						// The load intent goes along so the service can reload this list from its
						// file if it lacks it when the play request arrives.
						Intent intentLoad =
							Audio378439_PlaylistManager.createLoadIntent(this, "Audio378439_playlist.json");
						
						requestIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, UniqueIds.next(), intentLoad, 0));
	
						PendingIntent intentRespond =
						    PendingIntent.getService(this, requestCode, requestIntent, 0);
						
				        // With the cache service bound the download is requested directly;
				        // otherwise a DOWNLOAD intent carrying the same autoplay PendingIntent
				        // starts the service.
				        if (intentRespond != null) {
				        	// Request the download.
				        	if (cacheService != null) {
				        		cacheService.download(selectedItem.uri, false, true, intentRespond);
				        	} else {
								Intent downloadIntent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT", intentRespond);
								startService(downloadIntent);
				        	}
				        	played = true;
				        } else {
							Toast.makeText(this, 
								R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
				        }
					}
				}
				break;
				
			// Without a bound cache service the download intent is only built here; it is started
			// after the switch.
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false);
		                } else {
		                	cacheService.downloadItem(selectedItem.uri);
		                }
					}
				}
				break;
				
			// Cancelling needs the bound cache service; when it is unbound nothing happens.
			case MENU_GROUP_DELETE:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
	                	cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
				
			// Both entries call playTrack, which starts the selected track on the service.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_PAUSE:
				// Need to play.
				playTrack(itemId);
				played = true;
				break;
				
			// Pause and stop act only when the service is playing this list and the selected row
			// is its current track; otherwise no intent is built.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSameList(audioService.getPlaylist());
					
					if (isPlaying) {
						isPlaying = playlist.isCurrentIndex(itemId);
						if (isPlaying) {
							audioService.playerType = 0;
							audioService.setResumeEnabled(false);
						
			                intent = new Intent(audioService.getPauseAction(), null, 
			                    this, audioService.getClass());
						}
					}
				}
				break;
				
			case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
    				boolean isPlaying = playlist.isSameList(audioService.getPlaylist());
    				
    				if (isPlaying) {
    					isPlaying = playlist.isCurrentIndex(itemId);
    					if (isPlaying) {
    						audioService.playerType = 0;
    						audioService.setResumeEnabled(false);
    					
        	                intent = new Intent(audioService.getStopAction(), null, 
        	                    this, audioService.getClass());
    					}
    				}
                }
                break;
                
			// On the service's current track the player is also moved back to the start. For any
			// other row only the stored progress is reset, which needs the cache service.
			case MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
						    cacheService.setProgress(playlist.getCacheKey(itemId), 0);
						}
						
						changed = true;
						
                    } else {
                        // With no cache service, progress for a row that is not playing cannot be
                        // reset, and the rows are left as they are.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
      			break;
            
            // Deletion goes through the bound cache service, or through a DELETE intent started
            // after the switch.
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DELETE", null, 
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", selectedItem.uri);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
            	return super.onContextItemSelected(item);
	        }
	        
	        // One startService call serves every branch that left an intent instead of calling a
	        // bound service.
	        if (intent != null) {
				startService(intent);
	        }

	        if (played) {
	        	getAnalyticsEventName();
	        	getActivityTitleForAnalytics();
	        	Analytics.trackEvent("Audio", "Play", "Audio378439");
	        }
	        // Every group handled above reports true, even if its guards did nothing.
	        return true;
		}
		
		return super.onContextItemSelected(item);
	}
    //--------------------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the MENU_GROUP values passed to requestPermissions.
		// pendingTrackIndex holds the selected track index.
		switch(requestCode) {
		// Only the first result is checked, because each request asks for a single permission.
		case MENU_GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
			}
		break;
			
		case MENU_GROUP_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
			}
		break;
			
		case MENU_GROUP_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
			}
		break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot reuse it.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

    //--------------------------------------------------------------------------------------------
	// INTERNAL METHODS
    //--------------------------------------------------------------------------------------------

	private static boolean isStorageMounted() {
        // Ringtone setting needs external storage in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Stores the request, then asks the user before opening the system write-settings screen;
	 * declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		
		String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
					// Okay, launch the permission set activity.
                	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          	        // The settings screen is opened for this app's package so the user can grant
          	        // access to it.
          	        intent.setData(Uri.parse("package:net.mivorio.dev127586.app689033"));
					// onActivityResult recognises request code 50 and continues the pending
					// request if access was granted.
					startActivityForResult(intent, 50);
					break;
					
                case DialogInterface.BUTTON_NEGATIVE:
                default: 
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
                }
            }
        };

        // Back or a tap outside also clears the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
        };
        showPermissionRationale(rationale, listener, cancelListener);
	}

	/**
	 * Shared by both flows; OK and Cancel share one listener, which tells them apart by the which
	 * argument.
	 */
	private void showPermissionRationale(
		String rationale, 
		DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener) {
		
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
				.show();
	}
	
	private boolean canWriteSettings() {
		// Below Android M there is no runtime write-settings check, so access is treated as
		// granted.
		boolean set = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (!set) {
			set = Settings.System.canWrite(this);
		}
		return set;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int res;
		// Any type other than the three constants throws IllegalArgumentException.
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			res = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			res = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(res);
	}
	
	private boolean hasPhoneService() {
		// Defaults to true when the telephony service is not available. A device whose phone type
		// is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, reports false.
		boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
        	hasPhoneService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
	}
	
	/**
	 * Ensures storage write permission before setting the sound. When permission is missing, the
	 * method asks for it and returns, and onRequestPermissionsResult continues with the stored
	 * index.
	 */
	private void requestRingtonePermission(final int requestCode, final int selectedIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;
		
        if (ContextCompat.checkSelfPermission(this,
        	Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	// For the request below, use the same request code for finding
        	// out the result.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	// The rationale's OK requests the permission with pendingRequestCode, which still
            	// holds requestCode because it was stored just above.
            	String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        	// Okay, request the permission.
                            ActivityCompat.requestPermissions(Audio378439.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingRequestCode);
                			break;
                			
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: 
        					pendingRequestCode = -1;
        					pendingTrackIndex = -1;
                			break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
                };
                showPermissionRationale(rationale, listener, cancelListener);
            } else {
                // Request the permission. 
            	// The result will be handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, 
                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                		requestCode);
            }
			// The flow continues asynchronously, so the pending fields stay set here.
			return;
        }
		// With permission already granted the sound is set at once and the pending request
		// cleared.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE:
			startSetRingtone(selectedIndex, RINGTONE_TYPE_RINGTONE);
			break;
		case MENU_GROUP_NOTIFICATION:
			startSetRingtone(selectedIndex, RINGTONE_TYPE_NOTIFICATION);
			break;
		case MENU_GROUP_ALARM:
			startSetRingtone(selectedIndex, RINGTONE_TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private void startSetRingtone(int selectedIndex, int ringtoneType) {
		String errorMsg = "";
		
		// Checks run in order: storage mounted, list present, valid index, not a live stream, and
		// phone hardware for the ringtone type only. Each failure shows its own message.
		if (isStorageMounted()) {
	        if (playlist != null) {
	        		// An invalid index gives a null selection and the could-not-get-item message.
	        		AudioItem selection = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
	        		
				if (selection != null) {
					if (selection.type.isLiveStream()) {
			    		errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
	    	    		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhoneService = hasPhoneService();
						// Only the ringtone type needs phone hardware; notification and alarm
						// sounds go ahead without it.
						if (!hasPhoneService && ringtoneType == RINGTONE_TYPE_RINGTONE) {
				    		errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
		    	    		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the list folder for resolving assets,
							// and the type.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_ITEM", selection);
							serviceIntent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
		    		errorMsg = getString(R.string.error_could_not_get_selected_item);
		    		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
	        } else {
	        		errorMsg = getString(R.string.error_no_playlist);
	    		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
	        }
		} else {
    		errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
    		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Continues only if a request is still pending, since the dialog listeners may
				// have cleared it.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isNewUrl(String url) {
		// A null URL counts as not new, so a stream without a URL is never fetched.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Ends the pending track-info request.
	 */
	void endTrackInfoRequest() {
		// Clearing both fields leaves nothing to resume if the screen is recreated.
		loadTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void scrollTrackInfoToTop() {
		// The next info dialog starts at the top instead of the previous dialog's scroll position.
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog, so it is built afresh for the new track.
	 */
	void dropTrackInfoDialog() {
		// removeDialog discards the built dialog, so the next showDialog calls onCreateDialog
		// again.
		removeDialog(DIALOG_TRACK_INFO);
	}

	// Checks whether the cached file at the given path exists on storage.
	boolean isCachedFileAvailable(String path) {
		// False when the cache service is unbound or the path is empty; otherwise the cache
		// service turns the stored name into a file path, which is checked on storage.
		// CacheSyncTask calls this from its background thread.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}
	
	void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
		// Remove our pointer to the task.
		loadTask = null;
		// Task references are dropped at once; the dialog work is posted to the main-thread
		// handler.
		pendingTrackItem = null;
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				// Remove the dialog.
    				removeDialog(DIALOG_PROGRESS);
    				
    				String shoutcast;
    				// A null or empty result shows just the item's title and no stream status.
    				if (result == null || result == AudioResult.empty()) {
    					trackInfoTitle = item.title;
    					shoutcast = "";
    				} else {
    	                String lineSep = System.getProperty("line.separator");
    					String desc = result.getCurrentSong();
    					
    					String title = item.title;
    					
    					// The current song is added under the title after two line breaks, for
    					// example Station, blank line, Song.
    					if (desc.length() > 0) {
    						title = title + lineSep + lineSep + result.getCurrentSong();
    					}
    					trackInfoTitle = title;
    					
						// A serverStatus of 0 reads as offline, anything else as online; listener
						// counts and bitrate follow on separate lines.
						int resId = result.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
						
						shoutcast = getString(resId);
						shoutcast =
		    					shoutcast + 
		    					lineSep + 
		    					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + 
		    					lineSep + 
		    					getString(R.string.metadata_peak_listeners, result.peakListeners) + 
		    					lineSep + 
		    					getString(R.string.metadata_max_listeners, result.maxListeners) + 
		    					lineSep + 
		    					getString(R.string.metadata_bitrate, result.bitrate);
    				}
    				trackInfoShoutcast = shoutcast;
    				// These lookups provide no artist, album or year, so those sections are
    				// emptied and onPrepareDialog hides them.
    				trackInfoArtist = "";
    				trackInfoAlbum = "";
    				trackInfoYear = "";
    				trackInfoDescription = item.description;
    				trackInfoScrollY = 0;
    				showingTrackInfo = true;
    				showDialog(DIALOG_TRACK_INFO);
    				isNewUrl(item.uri);
    			}
    		});
    	}
	}
	
	private void updatePlayPauseVisibility(boolean playing) {
        // The pause button shows only when the caller says playing and the service is on this
        // list; exactly one of play and pause is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
    private void showToast(String text) {
        // Null or empty text shows nothing.
        boolean playToast = text != null && text.length() > 0;
        
        if (playToast) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		
		if (audioService != null) {
			// Same list is decided by Playlist.isSameList; false when the service or the list is
			// missing.
			playing = playlist != null && playlist.isSameList(audioService.getPlaylist());
		}
		return playing;
	}
	
	private void playTrack(int selectedItem) {
        if (playlist != null) {
            // The list's current index moves even when the service is not bound, so the row
            // highlight follows the tap.
            playlist.setCurrentIndex(selectedItem);
        }
        
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; a missing adapter or item starts nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedItem) : null;
        if (item != null) {
            // Playback needs the bound service: the list is handed over first, then the PLAY
            // intent names the track index.
            if (audioService != null) {
                // Need to start the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumeEnabled(false);
                
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", selectedItem);
                startService(serviceIntent);

        	    // The title view is looked up again on the next title change.
        	    titleView = null;
                // If the binding was lost, the same play intent is used to bind again, and
                // onServiceConnected redraws the controls. Otherwise they are redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                        serviceIntent, 
                        playbackConnection, 
                        Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        } 
    }
    
    private void setTotalTimeText(String totalTimeText) {
    	if (totalTimeView == null) {
    		totalTimeView = findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
        	totalTimeView.setText(totalTimeText);
        }
    }
    
    private void setCurrentTimeText(String currentTimeText) {
    	if (currentTimeView == null) {
    		currentTimeView = findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
        	currentTimeView.setText(currentTimeText);
        }
    }
    
	private void setTrackTitle(String title) {
		// Stored first, so the text survives even when the view cannot be found.
		statusText = title;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
    /**
     * Toggles the current-time view's visibility on each tick while paused; stopBlinking makes it
     * visible again.
     */
    private RepeatingTask blinker = new RepeatingTask(
        new Runnable() {
        	//=============================================================
            @Override
            public void run() {
            	// Blink the current time view.
            	if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                	blinkVisible = !blinkVisible;
            	}
            }
        });
    
    /**
     * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service reports playing. The chain ends when playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        //=================================================================
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition shows as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Only a playing service reschedules, so a paused or stopped player ends the
                    // chain.
                    if (audioService.isPlaying()) {
                        // Repeat in one second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi() {
    	// The seek bar is always looked up again because onStop nulls it.
    	seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service is playing this list; otherwise everything
			// resets to the idle no-track state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The duration becomes the bar's maximum, so positions from the service map
					// onto it directly.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the screen has none or shows
					// no_track, so an error or status text is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
	            // A new listener replaces the old one on each redraw. Only user drags act, and
	            // they seek the service only while it plays this list.
	            seekBar.setOnSeekBarChangeListener(
	            new SeekBar.OnSeekBarChangeListener() {
					//=========================================================
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					//=========================================================
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					//=========================================================
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
						    if (isPlayingThisPlaylist()) {
						        audioService.seekTo(progress);
						    }
						    setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Pause or play is chosen from the service's live playing flag.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =
				    recyclerView.getAdapter();
				if (adapter != null) {
			        adapter.notifyDataSetChanged();
				}
			}
		} 
    }

	/**
	 * Builds the share text as title (artist, album, year), skipping missing parts. For example,
	 * title Intro, artist Band and album Live give Intro (Band, Live), then the uri if the item
	 * has a link, all wrapped in listening_to.
	 */
	private String describeNowPlaying(AudioItem item) {
		String playingTitle = "";
		
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				// Empty strings count as missing, just like null.
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				playingTitle = title;
				
				// With no artist, album or year, the title stands alone with no parentheses.
				if (hasArtist || hasAlbum || hasYear) {
					playingTitle = title + " (";
					
					if (hasArtist) {
						playingTitle += artist;
						
						if (hasAlbum) {
							playingTitle += ", " + album;
						}
						
						if (hasYear) {
							playingTitle += ", " + year;
						}
					} else {
						if (hasAlbum) {
							playingTitle += album;

							if (hasYear) {
								playingTitle += ", " + year;
							}
						} else if (hasYear) {
							playingTitle += year;
						} 
					}
					playingTitle += ")";
				} 
				
				if (item.hasLink()) {
					if (playingTitle.length() > 0) {
						playingTitle += " ";
					}
					playingTitle += item.uri;
				}
			} else {
				// An item without a title falls back to its uri; with neither, listening_to is
				// filled with an empty string.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					playingTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, playingTitle);
	}

    /**
     * Bound with BIND_AUTO_CREATE in onStart and playTrack; the connection callbacks adopt the
     * service and redraw.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        //=====================================================================
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference the service can clear, so audioService may still be
            // null, and every use below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
	                if (audioService.getState() == PlaybackState.Paused) {
	                    startBlinking();
	                }
                }
            }
            
            // If the service has no list or an empty one, it is given this screen's list. If it
            // already plays the same list, its object is adopted so the screen and service share
            // one list.
            if (playlist != null && audioService != null) {
                Playlist tempList = audioService.getPlaylist();
                if (tempList == null || tempList.size() == 0) {
                	// Need to start the list.
                	audioService.setPlaylist(playlist);
    				audioService.playerType = 0;
    				audioService.setResumeEnabled(false);
                } else {
                	if (playlist.isSameList(tempList)) {
                		playlist = tempList;
        				audioService.playerType = 0;
        				audioService.setResumeEnabled(false);
                    	// Give the adapter a reference to the currently
                		// playing list.
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempList);
                        }
                	}
                }
                
                // Autoplay runs here only when the list exists; it consumes the intent's track
                // first, else a pending start of track 0.
                if (autoPlayTrack >= 0) {
            		playTrack(autoPlayTrack);
                	autoPlayTrack = -1;
                	autoPlayPending = false;
                } else if (autoPlayPending) {
                	playTrack(0);
                	autoPlayPending = false;
                }
            }
            
            updateModeIcons();
        }

        //=====================================================================
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache data is set up and a sync task reconciles every row with storage and
     * playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        //=====================================================================
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // Selects audio_cache.dat as the current cache data and merges the screen's own cache
            // file into it.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio378439_cache.dat");

            // The list's rows are brought in line with the cache each time it connects.
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly; onStop cancels it.
            cacheTask.activity = Audio378439.this;
            cacheTask.execute();
        }

        //=====================================================================
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache callbacks are cleared when the cache service goes away.
            cacheCallbacks = null;
        }
    };
    
    /**
     * The view is made visible again so stopping mid-blink cannot leave the time hidden; nothing
     * happens when the view is not yet found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
	
	/**
	 * Hands newList to the service. When the service already has a list, its current track is
	 * carried into the new one and the player state is copied.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			// A service with no list just receives the new one.
			if (currentList != null) {
				Playlist.isDebugEnabled();
				// A list that matches the screen's needs no index mapping. A list that is not even
				// the same list is left alone, and the method returns without handing over.
				if (!currentList.matches(playlist)) {
					if (!currentList.isSameList(newList)) {
						return;
					}
					// Keep the track that the service is currently on.
					int track = currentList.getCurrentIndex();
					// The service's own index is kept if it still points at the item the service
					// is playing. Otherwise the item is searched in the new list, first as an item
					// and then by uri. For example, a current item that moved from index 3 to 5
					// sets the new list's index to 5.
					if (track == -1 || !AudioItem.areSame(currentList.getItem(track), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							track = newList.indexOf(current);
							if (track == -1) {
								track = newList.indexOfUri(current.uri);
							}
						} else {
							track = -1;
						}
					}
					// A track that cannot be found (-1) leaves the new list's index unchanged.
					if (newList.isValidIndex(track)) {
						newList.setCurrentIndex(track);
					}
				}
				// The new list takes the service's playback state so rows draw the right status.
				newList.playerState = audioService.getState();
			}
			// The new list is handed over even when no track was carried, and the player type is
			// reset to 0.
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	//=====================================================================
	private void setRepeatMode(RepeatMode newMode, String description) {
    	// The mode goes to the service, the local list, the icon and preferences, so every place
    	// that reads it agrees.
    	if (audioService != null) {
    	    audioService.setRepeatMode(newMode);
    	}
	    if (playlist != null) {
    	    playlist.repeatMode = newMode;
	    }
    	updateRepeatIcon(newMode);

    	// Stored as the enum name, which loadSavedRepeatMode parses back with valueOf.
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(SP_REPEAT_MODE, newMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (description != null) {
    		showToast(description);
    	}
	}

	//=====================================================================
	private void setShuffleMode(ShuffleMode newMode, String description) {
	    // Turning shuffle on reshuffles the local list; turning it off only records the mode.
	    if (playlist != null) {
    		playlist.shuffleMode = newMode;
    		if (newMode == ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
	    }
	    // The service's list gets the mode too. It is shuffled separately only when
	    // sharesOrderWith(playlist) is false, so a list sharing the local order is not shuffled a
	    // second time.
	    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	    if (servicePlaylist != null) {
	    	servicePlaylist.shuffleMode = newMode;
	    	if (newMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
	    		servicePlaylist.shuffle();
	    	}
	    }
    	updateShuffleIcon(newMode);

    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(SP_PLAYLIST_MODE, newMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (description != null) {
    		showToast(description);
    	}
	}
	
    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and unknown modes reset
     * the drawable and tint it secondary.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
        	int tint;
        	switch (shuffleMode) {
        	case SEQUENTIAL:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		tint = secondaryColor;
        		break;
        	case SHUFFLE:
        		tint = primaryColor;
        		break;
        	default:
        		shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        		return;
        	}
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
        	int tint;
            
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain
            // repeat drawable. The tint applied after the switch marks the mode as on (primary) or
            // off (secondary).
            switch (repeatMode) {
            case OFF:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryColor;
                break;

            case ONE_TRACK:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               	tint = primaryColor;
                break;
                
            case ALL_TRACKS:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               	tint = primaryColor;
                break;
                
            default:
            	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        	repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The saved preference wins; because loadSavedShuffleMode defaults to SEQUENTIAL, the list,
     * service and SEQUENTIAL fallbacks are used only if getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	} else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle mode: the saved preference, then the list, the service, and
     * finally OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode = null;
        if (prefs != null) {
	        // Parses the stored name with valueOf, which throws for a name that is no longer a
	        // RepeatMode constant.
	        String storedName = prefs.getString(SP_REPEAT_MODE, RepeatMode.OFF.name());
	        repeatMode = RepeatMode.valueOf(storedName);
        }
        return repeatMode;
    }

	private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode = null;
        if (prefs != null) {
	        String storedName = prefs.getString(SP_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
	        shuffleMode = ShuffleMode.valueOf(storedName);
        }
        return shuffleMode;
    }

    /**
     * A named private file, separate from the per-activity preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
        	PREF_FILE_NAME, 
        	MODE_PRIVATE);
    }

	//=====================================================================
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set before execute; the task reaches the playlist, services and views through it.
         */
        Audio378439 activity;
        
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// A cancelled task skips the adapter refresh; doInBackground always returns a non-null
    		// Boolean.
    		if (!isCancelled()) {
    			if (result.booleanValue() && activity.recyclerView != null) {
    				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    		}
    	}
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
        /**
         * Walks every track, correcting cache records against storage and playback, and reports
         * whether anything changed so rows are redrawn once.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            
            // Nothing happens until both the list and the cache service are available.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean online = NetworkState.isConnected();
        
                if (activity.audioService != null) {
                    // Without this list on the service, every row counts as not playing, and
                    // AudioItem.empty() serves as a selection that matches none.
                    boolean isPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem selection = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                
                    int trackCount = activity.playlist.size();
                
                    // The loop checks cancellation on each track so onStop can end it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
			                String url = item.uri;
			                boolean alive = item.isSameTrack(selection);

			                if (activity.cacheService.hasItem(url)) {
		                        CacheItem cacheItem = activity.cacheService.getItem(url); 
		                        
		                        // A record marked downloaded whose file is gone, or whose storage
		                        // is not ready, is marked not downloaded.
		                        if (cacheItem.downloaded) {
		                        	// Keep track of it being deleted.
		                            if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
		                                activity.cacheService.setItemDownloaded(url, false);
		                                changed = true;
		                            }
		                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    	                    // A DOWNLOADED state without the downloaded flag is resolved
		    	                    // both ways: the flag is set if the file exists, otherwise the
		    	                    // state goes back to NONE.
		    	                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
		    	                        activity.cacheService.setItemDownloaded(url, true);
		    	                    } else {
		    	                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
		    	                    }
		    	                    changed = true;
		                        }
		                        
		                        CacheItem.CacheState state = cacheItem.state;
		                        // Queued downloads resume only when online and only for cacheable
		                        // tracks that are not live streams.
		                        if (online && state == CacheItem.CacheState.QUEUED) {
		                            // Queued downloads resume only when online, and only for
		                            // cacheable tracks that are not live streams.
		                            if (item.isCacheable() && !item.type.isLiveStream()) {
		                                activity.cacheService.downloadItem(item.uri);
		                            }
		                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
		                        		&& (!isPlaying || !alive)) {
	                                // A row still showing playing or streaming, when it is not the
	                                // service's current track, is marked STOPPED.
	                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
	                                changed = true;
		                        } 
		                    }
		                    // The service's current track gets STREAMING, PLAYING or PAUSED from
		                    // the live player; a stopped player leaves its state alone.
		                    if (isPlaying && alive) {
		                        if (activity.audioService.isPlaying()) {
		                            if (activity.audioService.isStreaming()) {
		                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
		                            } else {
		                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
		                            }
		                            changed = true;
		                        } else if (activity.audioService.isPaused()) {
		                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
		                            changed = true;
		                        }
		                    }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded flag and file checks run, with no
                    // playback states.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded record with its file present is left untouched and
                                // does not count as a change.
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    // Records that are neither downloaded nor DOWNLOADED are
                                    // skipped; every other record reaching this point counts as a
                                    // change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed for onPostExecute, which refreshes the rows only when true.
            return Boolean.valueOf(changed);
        }
    }

    @Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the list to the service and plays its current index, or 0 without a list;
			// it needs the bound service.
			if (id == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
					audioService.playerType = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
	            serviceIntent.putExtra(
	            	"net.mivorio.dev127586.app689033.extra.TRACK_INDEX", 
	            	playlist != null ? playlist.getCurrentIndex() : 0);
	            serviceIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
	            
				startService(serviceIntent);
	        	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio378439");
	        }
			} else if (id == R.id.pause) {
		        if (audioService != null) {
	                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, 
	                    this, audioService.getClass());
	                startService(serviceIntent);
		        }
			} else if (id == R.id.stop) {
                if (audioService != null) {
		            Intent serviceIntent = new Intent(audioService.getStopAction(), null, 
		                this, audioService.getClass());
		            startService(serviceIntent);
                }
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this list. Otherwise they
				// move only the list's current index and redraw the rows, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
	                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, 
	                    this, audioService.getClass());
	                startService(serviceIntent);
                } else {
			        if (playlist != null) {
			        	playlist.previous();
                        
        				RecyclerView.Adapter adapter =
        				    recyclerView.getAdapter();
        				if (adapter != null) {
        			        adapter.notifyDataSetChanged();
        				}
			        } else {
		            	Toast.makeText(
		                    Audio378439.this, 
		                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
                }
			} else if (id == R.id.next) {
    			if (isPlayingThisPlaylist()) {
	                Intent serviceIntent = new Intent(audioService.getNextAction(), null, 
	                    this, audioService.getClass());
	                startService(serviceIntent);
                } else {
			        if (playlist != null) {
                        // MANUAL is passed as the reason when the user steps the list forward.
                        playlist.next(AdvanceReason.MANUAL);
                        
        				RecyclerView.Adapter adapter =
        				    recyclerView.getAdapter();
        				if (adapter != null) {
        			        adapter.notifyDataSetChanged();
        				}
			        } else {
		            	Toast.makeText(
		                    Audio378439.this, 
		                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
                }
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles between sequential and shuffle and shows a toast for the
				// new mode.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	        } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each.
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                        
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
			}
		}
	}

    //--------------------------------------------------------------------------------------------
	// OTHER INTERNAL METHODS
    //--------------------------------------------------------------------------------------------

	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays; the result arrives as
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio378439_PlaylistManager.class);

		// Build a template list and hand it to the playlist manager.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// The template carries the folder, modes and name that the expanded list should keep.
		builder.folder = "Audio378439/playlist_3";
		builder.autoMode = PlaylistAutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.name = getClass().getName();
		
		// The template goes in the static holder before the service starts, because the manager
		// reads it from there rather than from the intent.
		Audio378439_PlaylistManager.setLoadedPlaylist(builder.build());
		
		// Resource ids for the four parallel arrays go as extras, with the file the expanded list
		// is saved to.
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378439_track_files);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378439_track_titles);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378439_track_descriptions);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378439_track_types);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Audio378439_playlist.json");

		// Save the updated playlist once expanded to the same filename as when we
		// first read it in.
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// The spinner starts with the request; the PLAYLIST_EXPANDED and ERROR_EXPANDING handlers
		// stop it.
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or swaps in the new list, restores the scroll position,
	 * then runs a pending autoplay if the service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		// The adapter gets this activity as its row-click and context-menu listener.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio378439));
		} else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
    			adapter.setPlaylist(playlist);
			}
		}
		
		// Restore list position.
		restoreListPosition();
		
		// Autoplay waits for both the list and the service. Without the service it stays pending
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				// Plays when the service is stopped, or paused on another list: && binds tighter
				// than ||, so a paused service on this same list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returns early so autoPlayPending keeps its value when nothing was pending.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
        	// The request is consumed whether or not a track started.
        	autoPlayPending = false;
		}
	}
	
	/**
	 * The maximum age goes to the manager with the list file name; the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxCacheTime) {
		Intent intent = new Intent(
			"net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.action.LOAD", null, this, Audio378439_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Audio378439_playlist.json");
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTime);
		startService(intent);
	}
	
	/**
	 * The current list is placed in the static holder, which the manager reads, before the save
	 * request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.action.SAVE", null, this, Audio378439_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Audio378439_playlist.json");
		Audio378439_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 takes the primary colour from the toolbar theme and keeps the old value if there is no
	 * theme. The secondary colour is derived from the primary, and then every control is tinted.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int themeStyle = ThemeUtils.getAttrResourceId(this,  R.attr.toolbar_theme);
			if (themeStyle != 0) {
				primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeStyle));
	            primaryColor = primary;
			}
		} else {
            primaryColor = primary;
		}
        // Starts equal to primary, so without a toolbar theme the off-mode icons match the active
        // ones.
        secondaryColor = primaryColor;
        int themeStyle = ThemeUtils.getAttrResourceId(this,  R.attr.toolbar_theme);
        if (themeStyle != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyle), primaryColor);
        }
        
    	// Play, pause, previous, next and the texts use primaryColor; the two mode indicators use
    	// secondaryColor until updateModeIcons sets their mode tint.
    	ImageView imageView = findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = findViewById(R.id.pause);
    	if (imageView != null) {
    		imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView textView = findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(primaryColor);
    	}
    	textView = findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(primaryColor);
    	}
    	imageView = findViewById(R.id.prev);
    	if (imageView != null) {
    		imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = findViewById(R.id.next);
    	if (imageView != null) {
    		imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = findViewById(R.id.indicator_shuffle);
    	if (imageView != null) {
    		imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	imageView = findViewById(R.id.indicator_repeat);
    	if (imageView != null) {
    		imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    	}
    	textView = findViewById(R.id.time_total);
    	if (textView != null) {
    		textView.setTextColor(primaryColor);
    	}
	}

	/**
	 * With the menu item present, a progress view replaces its icon. Without it the request is
	 * remembered in refreshSpinning, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		refreshSpinning = false;
		if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
            refreshSpinning = true;
		}
	}
	
	/**
	 * Removing the action view brings back the normal icon, and clearing the flag stops a deferred
	 * start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}
}
