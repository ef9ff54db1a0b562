/*
 * Shows an audio playlist in a RecyclerView with a play, pause, seek, shuffle and repeat bar, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks per-track
 * downloads. onStart binds both services and registers local receivers for playback state,
 * ringtone results and playlist-manager results; onStop saves, cancels and undoes that work. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio213204_PlaylistManager, whose broadcast makes PlaylistManagerReceiver adopt the manager's
 * current list and hand it to the service. A track index passed in the launch intent is played
 * once, either when the service connects or when the list view refreshes. Row context menus route
 * by group id to setting a sound (through write-settings and storage permission steps), sharing,
 * cache downloads, playback commands and a track-info dialog pair.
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
import android.graphics.drawable.Drawable;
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

public class Audio213204 extends MivorioActivity implements View.OnClickListener, TrackAdapter.ItemClickListener, TrackAdapter.ItemContextMenuListener {
    /**
     * Category string passed to every Analytics.trackEvent call in this class and lower-cased into
     * the name built by getEventName.
     */
    private static final String EVENT_CATEGORY = "Audio";

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether this screen has a parent under
     * the "material" key.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 marks the label resource as not yet looked up; onCreate fills it from AppLabels, and the
     * share paths use it for the fallback text when no track can be described.
     */
    int appNameRes = -1;

    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by showTrackInfo or by the tag-reader callback in
     * onPrepareDialog, and saved in instance state so a recreated activity shows the same text. A
     * null or empty string hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * needRefreshAction keeps the refresh item in the options menu; progressPending records a
     * spinner request made before that item existed, and onCreateOptionsMenu starts the spinner
     * once the item is there.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * selects asynchronous loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next auto-play check plays track 0; each check that reads it clears it again.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is reset to -1
     * once a check has used it, so a later reconnect does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Carry a sound request across the rationale dialog, the permission prompt and the system
     * write-settings screen: code 1 is ringtone, 2 notification sound, 3 alarm sound. Both go back
     * to -1 once the request is carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Obtained in onCreate, before onStart registers receivers with it; every broadcast this
     * screen listens to is app-local.
     */
    private LocalBroadcastManager broadcastManager;

    // Data loading
    private MenuItem refreshMenuItem;
    /**
     * Running track-info lookup; cancelling the "getting track info" dialog cancels it, and each
     * completion path sets it back to null.
     */
    Cancelable infoTask;
    /**
     * True while the track-info dialog is up; its OK button and cancel listener clear it, and it
     * is saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. Case 3 of onPrepareDialog reads it to start the lookup,
     * and it is parcelled into saved state so a recreation can resume the request.
     */
    AudioItem pendingItem;

    // Playing
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and not cleared on disconnect, so
     * the code that uses it tests it for null rather than testing audioBound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ItemCallbacks cacheCallbacks;
    private boolean audioBound = false;
    /**
     * bindPending is set as soon as bindService is called and stays set until onStop, so onStart
     * does not bind a second time while the first connection is still on its way.
     */
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache records with the playlist; started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Last text handed to setTrackTitleText; compared with the no_track string to decide whether
     * the title may be replaced, and saved in instance state.
     */
    private String statusText;

    private int swatchColor;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareInActionBar = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so Runnables posted
     * from the lookup callbacks update views there.
     */
    private final Handler handler = new Handler();

    // Context Menu Visibility
    private boolean ringtoneEnabled = true;
    /**
     * Each flag both decides whether onItemContextMenu adds the matching menu group and is checked
     * again in onContextItemSelected before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;

    // Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * activeColor tints the buttons, texts and any shuffle or repeat mode that is on;
     * inactiveColor tints modes that are off. Both start equal and are recomputed by
     * applyThemeColors.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Blinks the current time while playback is paused
    private boolean blinkVisible = false;
    /**
     * Each run shows or hides the current time and flips blinkVisible, so repeated runs make the
     * label blink; the connection, the receivers and stopBlinking start and stop it. Nothing
     * happens while currentTimeView has not been looked up yet.
     */
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position onto the seek bar and time label, then reposts itself one second
     * later while the service reports playing; it stops by itself when playback stops or when
     * onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service knows no position; the label then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // If we're still playing, just keep updating.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Service Connections

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // On connect the service reference is stored, the controls are refreshed, a paused
            // player on this list starts the blink, the playlist is reconciled with the service's
            // and any pending auto-play request is served, then the mode indicators are redrawn.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                // As in refreshPlaylistView, auto-play fires only if the service is stopped, or
                // paused on a different list; the request is used up either way.
                if (!audioService.isStopped() && !(audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // Three cases follow: the service holds a non-empty copy of this list, so this
                // screen adopts the service's instance and its current track; it holds some other
                // list, so playTrack hands ours over; or it holds nothing, so ours is given to it
                // here. Example: launched with AutoPlayTrack=3 and a stopped service holding no
                // list, the last branch sets the list, plays track 3 and resets the request to -1.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        // The service is told this screen's player type, and disabled resume makes
                        // the next play start from the beginning of the track.
                        audioService.playerType = 0;
                        audioService.setResumeEnabled(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }

                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else {
                            if (autoPlayPending) {
                                playTrack(0);
                                autoPlayPending = false;
                            }
                        }
                    } else {
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else {
                            if (autoPlayPending) {
                                playTrack(0);
                                autoPlayPending = false;
                            }
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeEnabled(false);

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {

                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // getShuffleMode and getRepeatMode prefer the saved preference, then this playlist's
            // mode, then the service's.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            updateShuffleIndicator(shuffle);

            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // Before the rows are reconciled, the service is given the shared cache file name and
            // this screen's own file name is passed to mergeAndDelete.
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio213204_cache.dat");

            // The list's rows are brought in line with the cache each time it connects.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio213204.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Binds the playback service unless it is bound or a bind is in flight, binds the cache
     * service, registers the three local receivers and refreshes the controls. onStop nulls each
     * receiver, which is what lets the next onStart register it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev127586.app689033.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 is the same value this screen writes into audioService.playerType
            // wherever it hands over a list.
            intent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }

        // BIND_AUTO_CREATE creates the cache service if it is not running yet.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev127586.app689033.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter i = new IntentFilter(
                    "net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED");
            i.addAction("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED");
            i.addAction("net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED");
            i.addAction("net.mivorio.dev127586.app689033.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter i = new IntentFilter(
                    "net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET");
            i.addAction("net.mivorio.dev127586.app689033.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, i);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter i = new IntentFilter(
                    "net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, i);
            }
        }

        // Before the service connects this shows the idle state, or the last known state if
        // audioService is still set from an earlier connection; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner and the blink.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio213204_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // Cancelling stops the row loop at its next isCancelled check, and onPostExecute does not
        // run for a cancelled AsyncTask.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A connection that is bound, or whose bind is still on its way, is unbound; one that was
        // never bound would throw. bindPending is reset as well, so the next onStart binds again.
        if (audioBound || bindPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar makes progressUpdater stop reposting and makes refreshPlaybackUi look
        // the view up again; setTrackTitleText looks titleView up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blink stops with the screen; onServiceConnected starts it again for a paused player.
        stopBlinking();
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this list, the seek bar
     * gets the duration as its maximum and the current position, the labels get formatted times, a
     * playing service starts progressUpdater and a new seek listener is attached; otherwise
     * everything is reset to 0:00 and no_track and the rows are redrawn. Nothing happens if the
     * layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // With the title view already known, the title is replaced by the service's
                    // now-playing text only when no text is recorded or it still reads no_track,
                    // so an error message already shown stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    String progress = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(progress);

                    // A duration of -1 leaves the total label at 0:00.
                    progress = "0:00";
                    int length = audioService.getDuration();
                    if (length != -1) {
                        progress = TimeFormatter.format(length);
                    }
                    setTotalTimeText(progress);

                    if (audioService.isPlaying()) {
                        // Start updating the progress.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh. Only user drags act: a seek is sent
                // when the service holds this list, and the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String formatted = TimeFormatter.format(progress);
                            setCurrentTimeText(formatted);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Enable or disable the Play and Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Idle branch: the bar is disabled and reset, and the rows are redrawn so they
                // reflect that this list is not loaded in the service.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this list;
     * the play button shows otherwise. Example: a service playing another screen's list gives
     * false here, so this screen offers Play.
     */
    private void updatePlayPauseButtons(boolean checkForPlaying) {
        boolean isPlaying = checkForPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the request, then with storage writing granted starts the sound change at once and
     * clears the request. Otherwise it asks for the permission, first through a rationale dialog
     * when the platform says one should be shown; the request code doubles as the permission
     * request code, so onRequestPermissionsResult knows which sound type to set.
     */
    private void applySoundChoice(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRequestCode) {
                case 1:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

                                        // pendingRequestCode is read when OK is pressed, so it is
                                        // the value stored when the dialog opened.
                                        ActivityCompat.requestPermissions(Audio213204.this, new String[]{permission}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Codes 1 to 3 continue the sound change for the stored track only if the first result is a
     * grant; any other code goes to the parent. The stored request is cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * No super call, so the parent's implementation does not run when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list scroll position, player state and current track are written to preferences on every
     * pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none was found and the player bar keeps its background; the opposite
     * colour still goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int oppositeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(oppositeColor);
    }

    /**
     * With -1 the active colour comes from the toolbar theme's primary text colour, left unchanged
     * if the theme attribute is missing; otherwise the given colour is used. The inactive colour
     * is the theme's secondary text colour derived from the active one, or the active colour
     * itself when there is no toolbar theme.
     */
    private void applyThemeColors(int oppositeColor) {
        if (oppositeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = oppositeColor;
        }

        inactiveColor = activeColor;
        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // A mode that is on shows in the new active colour.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The parcelled track-info request, the last failed url and the track-info dialog
        // fields are saved, so a rotation can reopen or resume the dialog. The scroll offset is
        // read from the live dialog only while the dialog is showing.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh-menu flags are saved so onCreateOptionsMenu rebuilds the same
        // menu after recreation.
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Saved values are read back in onCreate, so nothing is restored here beyond the parent's
     * state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up, in order, the local broadcast manager that onStart needs, the inflated control bar
     * and its listeners, the RecyclerView, saved state, the launch intent's auto-play index, and
     * finally the playlist, which is built at once or requested from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio213204_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout;
        // the stub is hidden if inflation returns null.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppLabels.getAppNameRes(this);
        }

        // True when the track-info dialog was showing or an info request was in progress before
        // recreation; it makes loadPlaylist pass a maximum age of 0 instead of one day.
        boolean showingTrackInfoBeforeRecreate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = showingTrackInfoBeforeRecreate = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoBeforeRecreate = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // After recreation getIntent returns the same launch intent, so the index is read again;
        // refreshPlaylistView and onServiceConnected play it only when the service is stopped, or
        // paused on another list.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable list is loaded asynchronously and arrives through
        // PlaylistManagerReceiver; a fixed list is built here from the four resource arrays with
        // the saved modes and shown at once.
        if (!Audio213204_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio213204_track_types,
                    R.array.Audio213204_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Not loading, try and load the list and expand if needed
                loadPlaylist(showingTrackInfo || showingTrackInfoBeforeRecreate ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Not loading, fixed list playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio213204/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio213204_track_files,
                        R.array.Audio213204_track_titles,
                        R.array.Audio213204_track_descriptions,
                        R.array.Audio213204_track_types);
                trackBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.name = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so this screen waits for its broadcast; the expandable flag is
            // recomputed only on a fresh start because saved state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio213204_track_types,
                        R.array.Audio213204_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio213204_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set the initial colors
        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
     * saved scroll position, then serves a pending auto-play request. Playback starts only if the
     * service is stopped, or paused on a different list; otherwise the request is dropped.
     * Example: AutoPlayTrack=2 while the service plays this same list leaves playback alone and
     * resets the index to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio213204));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a connected service the request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean start = false;
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    start = true;
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        start = true;
                    }
                }

                if (start) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    start = true;
                } else if (audioService.isPaused()) {
                    if (!isPlaying) {
                        start = true;
                    }
                }

                if (start) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves this playlist's cursor first, then, if the adapter has a row at that position and a
     * service is known, hands the list to the service and starts it with a play intent carrying
     * the index. If the connection is not bound it binds again with the same intent and returns,
     * leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes setTrackTitleText look it up again.
            titleView = null;

            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    // Hands the playlist to the service, keeping the service's current track when both lists match
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // When the service's list does not match this playlist, a list with a different
                // identity makes the method return before setPlaylist. For the same list the
                // service's current index is kept if it still points at the item being played;
                // otherwise the playing item is searched in the new list by item, then by URI.
                // Example: the service's index is -1 but it plays item X, which sits at 6 in the
                // new list, so the new list's index becomes 6. An index invalid for the new list
                // is ignored.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(list)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the list before the list replaces
                // the service's.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 0;
        }
    }

    /**
     * Inflates the options menu, removes share unless shareInActionBar, and keeps the refresh item
     * only when needRefreshAction; the kept item is stored so the spinner can be drawn on it, and
     * a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the submenu entry that matches the current mode: SEQUENTIAL ticks off and any other
     * shuffle mode ticks on; repeat maps OFF, ALL_TRACKS and ONE_TRACK to their entries, with off
     * as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeat) {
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
                item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with handled false, including both shuffle entries, are also passed to the
     * parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // Share text, in order of preference: the service's now-playing title plus the URI
                // of a linked item; else this playlist's current track through describeTrack; else
                // the app label. Example: title "Song" on a linked item gives
                // listening_to("Song"), a space and the URI.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {

                    text = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one nothing changes and the parent
                // receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can return
                // to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(EVENT_CATEGORY, "Refresh", "Audio213204");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and sends a play intent with the list's current
     * index, 0 without a list. Prev and next go to the service when it holds this list; otherwise
     * they only move this list's cursor and redraw the rows, or toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex()
                                    : 0));
                    intent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio213204");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not playing anything, just move back in the playlist
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, Audio213204.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Not playing anything, just move forward in the playlist
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                String message = null;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffle, message);
            } else if (id == R.id.indicator_repeat) {
                String message = null;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; an unknown mode
                // returns without changing anything.
                Playlist.RepeatMode repeat = getRepeatMode();

                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(repeat, message);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the URI when
     * the item has a link, and wraps the result in listening_to. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". A track without a title is described
     * by its URI, or by an empty string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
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

                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title = title + year;
                            }
                        }
                    }

                    title = title + ")";
                }

                if (item.hasLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                text = (item.uri != null && item.uri.length() > 0 ? item.uri : "");
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position. The menu groups are added in
        // onItemContextMenu.
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. Where writing
                // system settings is not allowed, the settings screen is offered first and
                // onActivityResult resumes the request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundChoice(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundChoice(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundChoice(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Shares the selected row's description, or toasts when the playlist or item is
                // missing.
                case 4:
                    if (shareEnabled) {
                        int toastId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = describeTrack(track);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                toastId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastId = R.string.error_no_playlist;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        if (toastId != 0) {
                            Toast.makeText(this, toastId,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 11:
                    // Play the track through the cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // A fresh id from UniqueIds gives the PendingIntent its own request
                            // code, because PendingIntents that differ only in extras would
                            // otherwise be treated as the same one.
                            int uniqueId = UniqueIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio213204_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev127586.app689033.extra.TITLE", title);
                            }

                            // The play intent carries a pending intent that reloads the playlist,
                            // so the service can rebuild the list if it starts the track after
                            // this screen is gone. The list is written first, so there is a file to
                            // load.
                            savePlaylistToFile();
                            Intent loadIntent = Audio213204_PlaylistManager.createLoadIntent(this, "Audio213204_playlist.json");
                            playIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            UniqueIds.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);

                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with autoplay on and the pending play
                            // intent starts the cache service.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "net.mivorio.dev127586.app689033.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra(
                                            "net.mivorio.dev127586.app689033.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);

                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio213204");

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off; live streams and tracks that are not cacheable
                // are skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev127586.app689033.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra(
                                        "net.mivorio.dev127586.app689033.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups play the row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio213204");
                    break;
                case 16:
                    // Pause (only valid if this track is the current one of the service's playlist)
                    if (audioService != null && playlist
                            != null) {
                        boolean correctPlaylist = playlist.isSameList(audioService.getPlaylist());

                        boolean correctTrack = correctPlaylist && playlist.isCurrentIndex(index);

                        if (correctTrack) {
                            audioService.playerType = 0;
                            audioService.setResumeEnabled(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, Audio213204.this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop (only valid if this track is the current one of the service's playlist)
                    if (audioService != null && playlist != null) {
                        boolean correctPlaylist = playlist.isSameList(audioService.getPlaylist());

                        boolean correctTrack = correctPlaylist && playlist.isCurrentIndex(index);

                        if (correctTrack) {
                            audioService.playerType = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, Audio213204.this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                // Restart: for the current row of the service's list the service seeks to 0 and
                // the cached progress is reset; for any other row only the cached progress is
                // reset, which needs the cache service. The rows are redrawn after either.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean correctPlaylist = playlist.isSameList(audioService.getPlaylist());

                        boolean correctTrack = correctPlaylist && playlist.isCurrentIndex(index);

                        if (correctTrack) {
                            audioService.playerType = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(index), 0);
                            }

                            correctTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(index), 0);
                            correctTrack = true;
                        }


                        if (correctTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached copy, through the bound service or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev127586.app689033.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "net.mivorio.dev127586.app689033.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the track, drops any old info dialog so it is rebuilt, and shows the
                // progress dialog, whose onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            dropTrackInfoDialog(this);
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Negative positions are ignored; a tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(EVENT_CATEGORY, "Play", "Audio213204");
    }

    /**
     * Each entry's item id is the row position and its group id is the action
     * onContextItemSelected switches on. The track-info entry needs a non-null track, the ringtone
     * entry a phone, and the last argument tells addTrackEntries whether this row is the current
     * track of the list the service holds.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Add the Track Info Group
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            addTrackEntries(menu, track, position, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio213204_activity_title);
    }


    /**
     * Builds "audio_event" from the category.
     */
    private static String getEventName() {
        return EVENT_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasParent(this, "material");
    }

    // Data Loading Support

    private void showTrackInfo(AudioItem item, AudioResult result) {
        // Clears the pending request and posts the dialog update to the main thread, so lookup
        // callbacks may call it from any thread. A null result or the AudioResult.empty() instance
        // shows only the item's title and description; otherwise the server's current song goes
        // under the title after a blank line and the status, listener counts and bitrate fill the
        // status section. Example: title "Radio" with current song "Hit" gives "Radio", two line
        // separators, "Hit".
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (result == null || result == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = result.getCurrentSong().length() > 0
                                ? item.title + eol + eol + result.getCurrentSong()
                                : item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        String status = getString(result.serverStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        String info = status + eol + currentListeners + eol
                                + peakListeners + eol + maxListeners + eol
                                + bitrate;
                        trackInfoShoutcast = info;
                    }

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set, so onPrepareDialog reads the new
                    // text.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info of an item, from a listener of the metadata lookup.
     */
    static void showTrackInfo(Audio213204 audio, AudioItem item, AudioResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Ends the pending track-info request.
     */
    static void endTrackInfoRequest(Audio213204 audio) {
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    static void scrollTrackInfoToTop(Audio213204 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so it is built afresh for the new track.
     */
    static void dropTrackInfoDialog(Audio213204 audio) {
        // removeDialog discards the managed instance, so the next showDialog(2) runs
        // onCreateDialog again and inflates a new view.
        audio.removeDialog(2);
    }

    /**
     * Null URIs and the URI stored in lastFailedUrl count as not new, which makes onPrepareDialog
     * skip the network lookup for them.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Restored in onCreate and saved in onSaveInstanceState.
     */
    volatile String lastFailedUrl;

    /**
     * One Toast is reused, so repeated mode taps replace the shown text instead of queueing new
     * toasts; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Menu Support

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // The same listener serves OK and Cancel and tells them apart by the button argument;
        // dismissing the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        Dialog dlg = builder.setMessage(message).setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler).create();
        dlg.show();
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffle) {
                case SEQUENTIAL: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(d);
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(d);
                    imageButton.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, reshuffling this list and
     * reshuffling the service's list only when sharesOrderWith says it does not share this list's
     * order. The mode is then drawn, committed to preferences under PLAYLIST_MODE, and announced
     * when toast text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentList = (audioService != null ? audioService.getPlaylist()
                : null);

        if (currentList != null) {
            currentList.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !currentList.sharesOrderWith(playlist)) {
                    currentList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint, ALL_TRACKS the plain icon with the active
     * tint, ONE_TRACK the single-track icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeat) {
                case OFF: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
                default: {
                    Drawable d = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Tells the service, updates this playlist, redraws and commits REPEAT_MODE; the service is
     * told even when this list is not the one it holds.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Playlist Management

    private void loadPlaylist(long ageMillisecs) {
        // Asks the playlist manager to load the saved list file with the given maximum age; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
        // expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.action.LOAD", null,
                this, Audio213204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME",
                "Audio213204_playlist.json");
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built with only the folder, modes and name set, passes the
     * resource array ids and asks it to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio213204_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio213204/playlist_0";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio213204_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio213204_track_files);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio213204_track_titles);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio213204_track_descriptions);
        intent.putExtra(
                "net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio213204_track_types);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME",
                "Audio213204_playlist.json");
        intent.putExtra(
                "net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has a phone; each failure
     * toasts a reason. Otherwise SetRingtoneService receives the track, the playlist folder and
     * the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int type) {
        String typeName;
        if (isStorageMounted()) {
            String text = null;
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        typeName = getSoundTypeName(type);
                        text = getString(R.string.unable_to_set_live_stream,
                                typeName);

                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            text = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            } else {
                text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    // Settings state

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds this same list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null
                && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * The manager reads the list from its static slot, so the slot is set before the SAVE intent
     * starts it.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.action.SAVE", null,
                this, Audio213204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME",
                "Audio213204_playlist.json");
        Audio213204_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Scrolls to the stored first row, 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example when the list is empty;
            // position 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Stores the request, then offers the system write-settings screen; its result comes back as
     * request code 50 in onActivityResult. Refusing or dismissing the dialog clears the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // itself.
                                intent.setData(Uri.parse("package:net.mivorio.dev127586.app689033"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returning from the settings screen resumes the stored request through applySoundChoice when
     * writing is now allowed, which may still ask for the storage permission; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundChoice(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to SEQUENTIAL when nothing was saved; Enum.valueOf throws for a stored name that
     * matches no constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    /**
     * The saved preference wins; this playlist's mode and then the service's are used only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            shuffle = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService
                    .getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffle;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            repeat = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService
                    .getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return repeat;
    }

    /**
     * Managed dialogs: 2 shows track info and clears showingTrackInfo on OK or cancel; 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case 3: // "Getting track info..."
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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
     * Runs on every showDialog. For dialog 2 the artist, album, year, status and description
     * sections are each shown only when their text is non-empty, and the saved scroll offset is
     * applied after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem track;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the scroll view has laid out its
                                // new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                track = pendingItem;

                // Live streams are queried for server metadata only when their URI differs from
                // lastFailedUrl; otherwise an empty result is shown at once. Files use tag readers,
                // assets through a file descriptor.
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewUrl(track.uri)) {
                            pendingItem = track;
                            infoTask = new MetadataTask(new TrackLoadListener(this, track));
                            ((MetadataTask) infoTask).execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, AudioResult.empty());
                        }
                    } else {
                        pendingItem = track;
                        // Tag-reader callback: an empty or missing tag title falls back to the
                        // playlist title, and a null info gives empty album, artist and year.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info != null ? info.title : null;
                                String album = info != null ? info.album : "";
                                String artist = info != null ? info.artist : "";
                                String year = info != null ? info.year : "";
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;

                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened relative to the playlist folder. Example: a URI
                        // "a.mp3" in folder "Audio213204/playlist_0" opens
                        // "Audio213204/playlist_0/a.mp3". A failed open posts a fallback runnable
                        // instead of starting the lookup.
                        if (track.isAsset()) {
                            infoTask = new AssetInfoTask(callback);

                            try {
                                String file = track.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(file);
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, track));
                                }
                            }
                        } else {
                            // Other files go to FileInfoLoader by URI.
                            infoTask = new FileInfoLoader(callback);
                            ((FileInfoLoader) infoTask).execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With nothing pending, the dialog is dismissed with an error toast.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * If the refresh item does not exist yet, the request is kept in progressPending for
     * onCreateOptionsMenu; otherwise the spinner layout becomes the item's action view.
     */
    private void startRefreshSpinner() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            pending = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressPending = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Leaves the time visible; while the time view has not been looked up, the blink is not
     * stopped here.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Holds the shuffle and repeat modes in a named file, apart from the getPreferences file used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev127586.app689033.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static boolean isStorageMounted() {
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    /**
     * On return to the screen an expandable list is expanded again if the manager last expanded
     * it, or reloaded with a one-day age if it was last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio213204_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's list with the saved modes, reconcile it with the
     * service and redraw; LOADED also saves the list and EXPANDED stops the spinner. NOT_LOADED
     * falls back to expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list when it
                // holds none or holds a list the same as the old one.
                boolean needToStartPlaying = false;

                if (audioService != null) {
                    needToStartPlaying = audioService.getPlaylist() == null;
                    if (!needToStartPlaying) {
                        needToStartPlaying = audioService.getPlaylist()
                                .isSameList(playlist);
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio213204_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();

                    if (needToStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToStartPlaying = false;

                if (audioService != null) {
                    needToStartPlaying = audioService.getPlaylist() == null;
                    if (!needToStartPlaying) {
                        needToStartPlaying = audioService.getPlaylist()
                                .isSameList(playlist);
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio213204_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needToStartPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Playback broadcasts are dropped unless the service holds this screen's list. A state change
     * updates the buttons, seek bar, title and blink and then redraws the rows; position and text
     * broadcasts update the bar and title; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;


            if ("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("net.mivorio.dev127586.app689033.extra.STATE");

                intent.getIntExtra(
                        "net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused keeps the position shown and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                            blinkController.start();
                        break;
                    // Stopped resets the position and clears the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Preparing already shows the pause button, so it flips before playback
                    // actually starts.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text shows no_track. While stopped, a non-empty text is replaced by an
                // empty title unless the title currently reads no_track.
                String nowPlaying = intent
                        .getStringExtra("net.mivorio.dev127586.app689033.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitleText(nowPlaying);
            } else if ("net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev127586.app689033.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent
                        .getStringExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev127586.app689033.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records with this playlist on a background thread; activity
     * must be set before execute. A record marked downloaded whose file is gone is unmarked, and a
     * DOWNLOADED state becomes downloaded or NONE depending on the file. With a playback service
     * it also starts queued downloads when online, stops stale PLAYING or STREAMING states and
     * marks the service's current track PLAYING, STREAMING or PAUSED. The result says whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio213204 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean isOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean inCurrentList = activity.playlist
                            .isSameList(activity.audioService
                                    .getPlaylist());
                    AudioItem currentTrack = null;
                    if (inCurrentList) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When another list is loaded, every PLAYING or STREAMING record is
                        // stopped below, and this placeholder only gives isSameTrack something to
                        // compare.
                        currentTrack = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean playing = item.isSameTrack(currentTrack);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(cacheKey);
                                // While storage is not ready exists stays false, so downloaded
                                // records are unmarked.
                                if (cachedItem.downloaded) {
                                    boolean exists = false;
                                    if (storageReady && activity.cacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageReady && activity.cacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!inCurrentList || !playing) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked even when it has no cache record yet.
                            if (inCurrentList) {
                                if (playing) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }

                                        activity.cacheService.setItemStatus(cacheKey, state);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run.
                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cachedItem = activity.cacheService.getItem(cacheKey);
                                if (cachedItem.downloaded) {
                                    boolean exists = false;
                                    if (storageReady && activity.cacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (storageReady && activity.cacheService != null &&
                                            cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getFilePath(cachedItem.fileName);
                                        File file = new File(filePath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object results) {
            Boolean changed = (Boolean) results;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
