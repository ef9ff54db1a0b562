/*
 * Shows a list of radio tracks and streams from one playlist and drives their playback through a
 * bound AudioService, while downloads and per-item cache state go through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays in onCreate or
 * loaded and expanded by Radio223255_PlaylistManager. That result comes back as a local broadcast,
 * which PlaylistManagerReceiver turns into refreshList, a playlist hand-over to the player and a
 * possible autoplay. onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them, so player updates reach the screen only between those two
 * calls. Track details are fetched by background tasks behind a progress dialog and shown in a
 * managed info dialog whose texts live in fields kept across recreation through the saved state.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio223255 extends MivorioActivity implements View.OnClickListener,
        TrackAdapter.ItemContextMenuListener, TrackAdapter.ItemClickListener {
    private static boolean shouldAutoPlay = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * a parent screen can be reached for the "material" theme.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1, and used as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped handling compares it with the no_track string to decide
     * whether the title should be blanked.
     */
    private String statusText;
    /**
     * Taken from the binder when playerConnection connects and cleared only in onDestroy, so it
     * keeps the old reference across onStop and onStart. Nearly every playback path checks it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, download and delete requests are sent
     * as startService intents to AudioCacheService rather than as direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; its result only
     * redraws the list.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is restored by a posted scrollTo in onPrepareDialog,
     * captured in onSaveInstanceState, and reset to 0 whenever fresh info is about to be shown.
     */
    int trackInfoScrollY;
    /**
     * These texts feed info dialog 2. onPrepareDialog hides a section, heading and divider
     * included, when its text is null or empty, and all of them are saved and restored through the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress. It is set before showDialog(3), so
     * onPrepareDialog knows which track to look up. It is saved as the "GettingTrackInfo"
     * parcelable, and a restored non-null value makes onCreate treat the lookup as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Cancelling progress dialog 3 or destroying the screen calls cancel(true)
     * on it, and every completion path sets it back to null.
     */
    Cancelable trackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by later reads on other threads. isNewUrl
     * compares stream uris against it, and it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track list comes from Radio223255_PlaylistManager rather than straight from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that was not launched from a notification. Whichever
     * of refreshList or onServiceConnected runs first with both a playlist and a service consumes
     * it, starting track 0 if the player allows.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null when the menu has not been created or needsRefresh
     * removed the item. startRefreshSpinner and stopRefreshSpinner act on it only when it is
     * present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
     * it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh item stays in the options menu. It becomes true only for a
     * playlist that is expandable.
     */
    private boolean needsRefresh;
    /**
     * True while info dialog 2 is shown, cleared by its OK button or by cancelling it. A saved
     * true value makes onCreate load the playlist with a max age of 0 rather than one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ItemCallbacks cacheCallbacks;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The buttons and text views are looked up lazily through findViewById. titleView and seekBar
     * are set back to null in onStop, and titleView also in playTrack, so they are found again
     * later.
     */
    private ImageButton stopButton;
    /**
     * -1 means no label resource has been chosen yet; onCreate replaces it with
     * AppLabels.getAppNameRes.
     */
    int appNameRes = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row it applies to. Both are
     * kept across the confirm dialog, the system write-settings screen and the runtime permission
     * callback. Both go back to -1 after every outcome, where -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart each time the screen becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is created on first use and then reused by showToast, which swaps its text
     * for each message.
     */
    private Toast toast = null;
    /**
     * Placeholder colours, replaced by applyToolbarColors once a theme or swatch colour is known.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding is set when bindService is called and is cleared only in onStop. Together
     * they stop onStart and playTrack from binding twice and let onStop unbind a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries in onItemContextMenu and their handling in
     * onContextItemSelected. Nothing in this class changes them after this point.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by every blinkScheduler run; it picks the visibility the time view gets on the next
     * run.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnables the lookup callbacks post through it touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1. When it is set it
     * wins over autoPlayPending, and it is cleared once used, whether or not playback actually
     * started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the player. On connect it refreshes the controls, settles whose Playlist
     * object both sides use, and then carries out any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from a reference held by the binder and may still be null here,
            // which is why the later steps check audioService.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // This runs before the blink check so that the title and time text reflect the player
            // before the time view starts blinking for a paused track.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // There are three cases. If the service holds the same non-empty list, this screen
            // adopts the service's object so both share one current index and state. If the
            // service holds nothing or an empty list, this screen's list is handed to it. If the
            // service holds a different list, neither side is changed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it holds the same tracks.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                }
                // As in refreshList, autoplay fires only if the service is stopped, or paused on a
                // different list; the request is used up either way.
                if (!audioService.isStopped() && !(audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // An explicit track index takes precedence over the generic autoplay. The early
                // return keeps track 0 from also being started through autoPlayPending.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Each connect picks the cache file and then starts a
     * CacheSyncTask so that the list rows show the current download and playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrent runs before mergeAndDelete, so the current cache file is already chosen
            // when the second file name is handed over.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio223255_cache.dat");

            // The list's rows are brought in line with the cache each time it connects.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Radio223255.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };
    /**
     * Each run toggles the time view between visible and invisible, which makes the time blink
     * while paused. The run period is set inside RepeatingTask; stopTimeBlink leaves the view
     * visible.
     */
    private RepeatingTask blinkScheduler = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the player position. It reposts itself one second
     * later only while the service reports playing, so the chain ends by itself after a pause or
     * stop. A position of -1 means there is none: the text becomes "0:00", and ProgressBar clamps
     * the -1 progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar, when present, is used to post the next run; otherwise the
                        // time view is used.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int value = audioService.getCurrentPosition();
                if (value != -1) {
                    setTimeText(TimeFormatter.format(value));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in the listening_to string. The title gets a
     * bracketed suffix from whichever of album, artist and year are non-empty. For example, title
     * "Song", album "A", artist "B", no year gives "Song (A, B)", and title "Song", artist "B",
     * year "1999" gives "Song (B, 1999)". A linkable item also gets its uri after a space. Without
     * a title only the uri is used, and a null item gives an empty description inside the string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title = title + artist;
                        }
                        if (haveYear) {
                            title = title + (haveArtist ? ", " : "") + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request and row first so the dialog listeners and permission callbacks can pick
     * them up later. Without storage permission it either shows a rationale dialog whose OK asks
     * for the permission or asks for it directly. The request code is permissionRequest itself,
     * which onRequestPermissionsResult maps back to a sound type. When permission is already
     * granted it applies the sound at once; codes other than 1, 2 and 3 do nothing here.
     */
    private void setSoundWithPermission(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio223255.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), yesNoClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
            return;
        }
        // Permission already granted.
        switch (permissionRequest) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * maximum age in milliseconds. onCreate passes one day normally and 0 when the info dialog is
     * shown or pending. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.LOAD",
                null, this, Radio223255_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME",
                "Radio223255_playlist.json");
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons and tells them apart through the which argument.
     * The cancel listener covers back-press and outside-touch dismissal, which neither button
     * reports.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, yesNoClickListener).
                setNegativeButton(android.R.string.cancel, yesNoClickListener).
                setOnCancelListener(cancelListener).
                create();
        alert.show();
    }

    /**
     * Clears the lookup fields at once, then posts the UI work to the main-thread handler, so a
     * caller on a worker thread never touches dialogs itself. Progress dialog 3 is removed before
     * the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the pending track-info request.
     */
    void endTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so it is built afresh for the new track.
     */
    void dropTrackInfoDialog() {
        // removeDialog discards the cached managed dialog, so the next showDialog(2) goes through
        // onCreateDialog again.
        removeDialog(2);
    }

    /**
     * Fills the info fields for a live stream. Only the exact AudioResult.empty() instance,
     * compared by reference, counts as having no server data. With a current song "X" the title
     * becomes the item title, two line separators and "X". The status text stacks online or
     * offline, the current and unique listeners, the peak, the maximum and the bitrate, one per
     * line. Artist, album and year are cleared so the dialog hides those sections for streams.
     */
    private void applyTrackInfo(AudioItem item, AudioResult result) {
        String status;
        if (result != null && result != AudioResult.empty()) {
            String systemLineEnd = System.getProperty("line.separator");
            trackInfoTitle = result.getCurrentSong().length() > 0
                    ? item.title + systemLineEnd + systemLineEnd + result.getCurrentSong() : item.title;
            status = getString(result.serverStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + systemLineEnd +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    systemLineEnd + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    systemLineEnd + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    systemLineEnd + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button is shown only when the player is playing and its list is this screen's
     * list; otherwise the play button is shown. Because the two are toggled between VISIBLE and
     * GONE, exactly one of them is visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Compares a stream uri with the last one recorded in lastFailedUrl. Null is never treated
     * as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the answer
     * is whether the service's path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used on API 23 and later when the app may not change system settings. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int itemIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = itemIndex;

        DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev127586.app689033"));
                        Radio223255.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), yesNoClickListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared Toast gets the new text and is
     * shown.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the player while keeping its current track. If the service
     * has a list that does not match this screen's old list and is not the same list as the new
     * one, the function returns without touching the service. Otherwise the index comes from the
     * service's list when its item there is the service's current item. Failing that, the new list
     * is searched for the current item, first by item and then by uri, and the index is applied
     * only when it is valid. The player state is copied before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list matches the old list, the index search is skipped and
                // only the state copy and hand-over run.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then saves its enum name under PLAYLIST_MODE. commit writes synchronously, so
     * getDefaultPlaylistMode sees the new value at once. A non-empty message is then shown as a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The player receives the mode through setRepeatMode, while the local playlist field is set
     * directly. The enum name is saved under REPEAT_MODE, and a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid row, not a live
     * stream, and a telephony radio when the type is a ringtone. Each failing check shows its own
     * toast and stops. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Radio223255.this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without telephony, such as a Wi-Fi-only tablet, cannot take a ringtone,
                // but notification and alarm sounds still go ahead.
                if (!hasCellularService() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio223255.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Radio223255.this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                        show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only while it is not cached. When the view does not exist the text is
     * dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * -1 means the caller has no colour. The primary text colour of the toolbar theme is then
     * used, and if that theme attribute is absent toolbarColor keeps its previous value. The
     * accent defaults to the main colour, or to the theme's secondary text colour when the theme
     * exists. The main colour tints the play, pause and stop icons with SRC_IN and colours the
     * title and time texts.
     */
    private void applyToolbarColors(int matchingColor) {
        if (matchingColor == -1) {
            // Fall back to the text color of the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                matchingColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = matchingColor;
            }
        } else {
            toolbarColor = matchingColor;
        }
        toolbarAccentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarColor);
        }
        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the playlist cursor first, so the service receives a list already pointing at
     * trackIndex. Playback starts only when the adapter has an item at that index and the service
     * is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi rewrite the title from the service's
            // now-playing text.
            titleView = null;
            // startService keeps playback running on its own. The bind only reconnects the UI, and
            // when already bound the controls are refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the text can still be saved and
     * compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the prefix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist built
     * from the builder's folder, mode and name settings is first installed as the manager's
     * current playlist. The EXPAND intent then carries the four array ids, the file name and the
     * flag asking for a save after expanding. The spinner started here is stopped when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio223255_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio223255/radio_playlist_6";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.name = getClass().getName();
        Radio223255_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio223255_track_files);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio223255_track_titles);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio223255_track_descriptions);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio223255_track_types);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Radio223255_playlist.json");
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Autoplay fires only when the service is stopped, or paused on a
     * different list; && binds tighter than ||. For example, a service paused on this same list
     * gets no autoplay, and both requests are still used up. With no service yet, the requests
     * stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio223255));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left alone.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. The list position uses the
     * activity's own preferences through getPreferences instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev127586.app689033.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name takes precedence; valueOf throws if the stored text is not a ShuffleMode name.
     * Without a saved value, the playlist's mode is used, then the service's, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Scrolls to the stored first row, which defaults to 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Also records the playlist's player state name and current track next to the scroll position.
     * The values are written with commit from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns NO_POSITION when no row is fully visible, for example while the list is
            // empty; position 0 is stored then.
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == RecyclerView.NO_POSITION) {
                newIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Nothing happens until the time view is known. Stopping also forces the view visible, so the
     * time never stays hidden in the off phase of a blink.
     */
    private void stopTimeBlink() {
        if (blinkScheduler != null && timeView != null) {
            blinkScheduler.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list as this screen's. Many
     * controls use this to choose between driving the player and only moving the local cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime approval exists for changing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The seek bar is also looked up if needed, then both the bar and the time text go back to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, a device without
     * a phone radio, gives false.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item's action view with the progress layout. Without a menu item yet,
     * it only records the request, and onCreateOptionsMenu starts the spinner once the item
     * exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // Started once the menu item exists.
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    private void startTimeBlink() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * Acts only when the service is playing this list. The title is rewritten only while titleView
     * is unset, meaning first use, after playTrack, or after onStop. A playing track also
     * schedules progressRunnable to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Installs this screen's playlist as the manager's current one before sending SAVE, so the
     * service saves this object. The PLAYLIST_SAVED broadcast it answers with gets no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.SAVE",
                null, this, Radio223255_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME",
                "Radio223255_playlist.json");
        Radio223255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override    // TrackAdapter.ItemClickListener
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio223255");
    }

    /**
     * The menu group id selects the action and the item id carries the row position;
     * onContextItemSelected reads both back. Group 6 is track info; groups 1 to 3 are ringtone,
     * notification and alarm; group 4 is share; groups 11 to 19 are the cache and playback
     * entries.
     */
    @Override    // TrackAdapter.ItemContextMenuListener
    public final void onItemContextMenu(ContextMenu contextMenu, int position) {
        // A null item at a valid row still gets a menu, with the generic title and without the
        // track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The last argument is true only when this row is the service's current track in this
            // list.
            addTrackEntries(contextMenu, item, position, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static themeChecker with the "material" theme name.
        return themeChecker.hasParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. The permission is checked again rather
     * than relying on the result code, and when it is granted with a request still pending,
     * setSoundWithPermission continues and may still ask for storage permission. super runs for
     * every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons go to the player through startService intents built from the service's own
     * action strings and class. Prev and next drive the player only when it is playing this list;
     * otherwise they just move the local cursor and redraw the rows. The shuffle button toggles on
     * the saved or default mode, and the repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override    // View.OnClickListener
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, and the intent names the
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio223255");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onItemContextMenu, and -1 sends the item on to super.
     * Each handled group returns true, even when its conditions skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // pendingTrackItem must be set before showDialog(3), because
                        // onPrepareDialog starts the lookup for that item. Dialog 2 is dropped so
                        // it is rebuilt for the new track.
                        pendingTrackItem = trackItem;
                        dropTrackInfoDialog();
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // Falls back to a listening_to line naming the app.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and play when finished
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes are taken from UniqueIds, one for the play
                        // PendingIntent and one for the load PendingIntent, so the two do not
                        // share a request code.
                        int requestCode = UniqueIds.next();
                        // The play intent names the row, player type 3, the playlist id, the
                        // manager's action prefix and the title when it is non-empty.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio223255_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio223255_PlaylistManager.createLoadIntent(this,
                                "Radio223255_playlist.json");
                        // The play intent also carries a service PendingIntent for loading the
                        // saved playlist file. That PendingIntent gets a fresh request code from
                        // UniqueIds.
                        playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the autoplay PendingIntent directly;
                            // otherwise a DOWNLOAD intent with the AUTOPLAY flag carries it to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio223255");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded. Without a
                    // bound service the request is sent as a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups start the selected row through playTrack and log a play event.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio223255");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    // For the playing row, the player seeks to 0 and the stored cache progress is
                    // reset. For any other row only the stored progress is reset, which needs the
                    // cache service. The rows are redrawn only when one of those happened.
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the request goes out as a DELETE intent
                        // with the item's uri.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio223255_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the ids the layout sets inside the inflated controls.
            stub.setInflatedId(View.NO_ID);
            // A null inflated view hides the stub's area.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppLabels.getAppNameRes(this);
        }
        boolean trackInfoPending;
        if (savedState != null) {
            trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                // A lookup saved as in progress counts as a pending info request, which forces a
                // playlist load with max age 0 below.
                trackInfoPending = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay is wanted only on a fresh start that was not launched from a notification; a
        // recreated screen never autoplays on its own.
        autoPlayPending = savedState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent. Its result is
        // delivered to the receiver that onStart registers.
        if (!Radio223255_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio223255_track_types,
                    R.array.Radio223255_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // For example, a normal launch passes DateUtils.DAY_IN_MILLIS (86 400 000 ms), and
                // a launch with the info dialog showing or pending passes 0.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio223255/radio_playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio223255_track_files,
                        R.array.Radio223255_track_titles,
                        R.array.Radio223255_track_descriptions,
                        R.array.Radio223255_track_types);
                resourceBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.name = getClass().getName();
                // The resource playlist is available at once, so the list is filled here without
                // waiting for any broadcast.
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A recreated screen keeps its restored flags; only a fresh start works the flags out
            // again from the resources.
            if (savedState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio223255_track_types,
                        R.array.Radio223255_track_files);
            }
            if (Radio223255_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: the Activity caches each one by id until removeDialog, and calls
     * onPrepareDialog every time it is shown. Id 3 is the indeterminate progress shown while info
     * loads, and id 2 is the info view. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Progress while track info loads
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(
                        R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does something only while a lookup is running: it cancels the
                        // task, clears the pending item and discards the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both closing paths clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar with its icon, and removed when sharing is off.
     * The refresh item stays only when needsRefresh is set, and a spinner requested earlier starts
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup and dropping the service reference keeps late callbacks from
        // working on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // bring it back afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio223255");
                menuHandled = true;
                break;
            // Each repeat choice counts as handled only when there is a playlist; otherwise the
            // item goes on to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                    break;
                }
                menuHandled = false;
                break;
            case R.id.share: {
                String description = "";
                // When the player has a track, the text is built from its now-playing text,
                // skipping the no_track placeholder, plus the link of its current item. Otherwise
                // the playlist's current item is described. An empty result falls back to a line
                // naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                menuHandled = true;
                break;
            }
            // Both shuffle choices report false, so super also receives the item after the mode is
            // changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                menuHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                menuHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                menuHandled = true;
                break;
            default:
                menuHandled = false;
                break;
        }
        // super runs only for items not handled above.
        return menuHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen pauses, so restoreListPosition can use
        // it after a return or recreation.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For id 3 it starts a lookup on each show. A live stream uses MetadataTask unless its uri
     * equals lastFailedUrl. An asset uses AssetInfoTask, and anything else uses FileInfoLoader.
     * With no pending item it posts the error runnable. For id 2 it fills the dialog from the info
     * fields, hiding empty sections.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream uri equal to lastFailedUrl skips the network request and
                        // shows the dialog without server data.
                        if (isNewUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new RadioAudioCallback(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info result leaves title null, so the item's own title is
                            // used, and the other fields are set to empty strings so their
                            // sections are hidden.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : "";
                            final String artist = info != null ? info.artist : "";
                            final String year = info != null ? info.year : "";
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // The callback may arrive on a worker thread, so the dialog swap
                                // is posted to the main-thread handler.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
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
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // A screen recreated during the lookup may not have its list back yet.
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item uri by a
                            // slash. For example, folder "Radio223255/radio_playlist_6" and uri
                            // "a.mp3" give "Radio223255/radio_playlist_6/a.mp3"; without a folder
                            // the uri is used alone.
                            String assetsFilename = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetsFilename)});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the lookup is dropped and a
                            // runnable for the item's dialog is posted instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new RadioShowDialogRunnable(this, item));
                            }
                        }
                        break;
                    }
                    FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
                    trackInfoTask = fileInfoLoader;
                    fileInfoLoader.execute(new String[] {item.uri});
                } else if (handler != null) {
                    // With nothing pending, the dialog is dismissed with an error toast.
                    handler.post(new RadioTrackInfoErrorRunnable(this));
                }
                break;
            }
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                // The title falls back to track_has_no_title, and each other section hides its
                // heading, divider and text when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    boolean haveArtist = (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0);
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (haveArtist) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }
                    boolean haveAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (haveAlbum) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }
                    boolean haveYear = (trackInfoYear != null && trackInfoYear.length() > 0);
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (haveYear) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }
                    boolean haveShoutcast = (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0);
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (haveShoutcast) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }
                    boolean haveDescription = (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0);
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (haveDescription) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored after layout through post, and only when
                                // there is a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ones setSoundWithPermission requests, and the row comes from
     * pendingTrackIndex. A denied or empty result does nothing. The pending fields are cleared
     * after every code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the ad is refreshed and the manager's status checked. EXPANDED
     * expands again, and the return keeps the load below from also running. SAVED reloads with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio223255_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the dialog is shown; otherwise the
     * last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastFailedUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", needsRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action and player type 3 unless a bind exists or is in
     * progress, then binds the cache service. Each local receiver is registered only while its
     * field is null, and onStop sets the fields back to null. updatePlaybackUi can run at once
     * because audioService keeps its reference from an earlier connection.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev127586.app689033.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev127586.app689033.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter appFilter = new IntentFilter("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED");
            appFilter.addAction("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED");
            appFilter.addAction("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED");
            appFilter.addAction("net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED");
            appFilter.addAction("net.mivorio.dev127586.app689033.broadcast.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, appFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter appFilter = new IntentFilter("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET");
            appFilter.addAction("net.mivorio.dev127586.app689033.SetRingtoneService.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, appFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter appFilter = new IntentFilter(
                    "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            appFilter.addAction("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            appFilter.addAction("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            appFilter.addAction("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            appFilter.addAction("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.ERROR");
            appFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, appFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Radio223255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding does not stop playback that was started with startService. A bind still on its
        // way is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        stopRefreshSpinner();
        // The blink stops with the screen; onServiceConnected starts it again for a paused player.
        stopTimeBlink();
    }

    /**
     * A swatch colour of -1 leaves the controls background unchanged; matchingColor always goes on
     * to applyToolbarColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int matchingColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout topView = findViewById(R.id.music_controls);
            if (topView != null) {
                topView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(matchingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev127586.app689033.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the saved or default shuffle mode, sync it with the player and redraw.
     * NOT_LOADED falls back to expanding from the resources. An ERROR with status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service against
                // the old list. It is true when the service has no list or holds the same one.
                boolean servicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio223255_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only a loaded playlist is saved here; after an expand, the EXPAND request
                    // already carried the save-after-expanding flag.
                    savePlaylist();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A player paused on the newly adopted list gets the blinking time, just as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaying = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();
                Playlist loadedPlaylist = Radio223255_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this list;
     * every other broadcast is dropped at the top. STATE_CHANGED switches buttons, title, time and
     * blink by state and then redraws the rows. POSITION_CHANGED moves the time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.STATE");
                intent.getIntExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, since they show each track's play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the start of the track.
                    int pos = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while the player is stopped is
                // blanked, unless no_track is already displayed.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if (!"net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev127586.app689033.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Radio223255 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean allowDownloads = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the player is on another list, an empty item stands in for the playing
                    // track, so no row matches it.
                    AudioItem playingItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is kept only while storage is ready and the
                                    // file exists; otherwise it is cleared.
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only while the network is connected. A
                                // PLAYING or STREAMING mark on a row that is not the player's
                                // current track becomes STOPPED.
                                if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row is marked STREAMING, PLAYING or PAUSED from
                            // the live player state.
                            if (playingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // whatever state it had.
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player connected, only the downloaded flag is checked against the
                    // files on disk; play states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task finished uncancelled, something changed and
            // the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
