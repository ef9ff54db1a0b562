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

/**
 * Acts as the TrackAdapter row click and row context-menu listener, and as the click listener for
 * the play, pause and stop buttons wired in onCreate; onClick also handles the prev, next, shuffle
 * and repeat ids.
 */
@SuppressWarnings("deprecation")
public class Radio223254 extends MivorioActivity
        implements View.OnClickListener, TrackAdapter.ItemContextMenuListener, TrackAdapter.ItemClickListener {
    private static boolean initialized = true;
    /**
     * Used as the folder of the playlists built in expandPlaylist and onCreate; onPrepareDialog
     * prefixes asset paths with the playlist's folder and setAsRingtone hands it to
     * SetRingtoneService, so changing it changes where asset files are looked up.
     */
    private static final String PLAYLIST_KEY = "Radio223254/radio_playlist_5";

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    /**
     * Filled in by audioServiceConnection from the binder and cleared only in onDestroy, so it can
     * outlive the unbind in onStop; every use checks it for null because it stays null until the
     * first connection.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; actions that need it while it is still null fall back
     * to starting AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from a cache connection until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;
    /**
     * serviceBound is set only once the connection is up, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a bind still in progress is not repeated, and
     * onStop unbinds if either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each receiver is non-null only between onStart, which creates and registers it, and onStop,
     * which unregisters it and clears the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;
    /**
     * A one-shot request to play track 0, set in onCreate for a fresh launch that did not come
     * from a notification, and consumed by setupAdapter or onServiceConnected, whichever first
     * finds both the playlist and the service ready.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean retainedInstance;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for playlists that
     * Playlist.isExpandable reports as expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between loading the list through the playlist manager and building it from
     * resources, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Holds the menu's refresh item only when needRefreshAction is true; showRefreshAction and
     * hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;

    private ItemCallbacks cacheCallbacks;

    /**
     * The reconciliation task started on each cache-service connection; onStop cancels it and
     * drops the reference.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Starts at -1 and is resolved in onCreate; it names the string used as fallback share text
     * when no track text is available.
     */
    int appNameRes = -1;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and the row it targets,
     * held while the write-settings screen or the permission dialog is open; -1 in either means
     * nothing is pending. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The list this screen shows; onServiceConnected may swap it for the service's own instance of
     * the same list, so both sides then share current index and state.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the same toast
     * instead of queuing another.
     */
    private Toast toast = null;
    private int themeColor;

    /**
     * Defaults that applyThemeColors replaces; colorPrimary tints the control icons and texts.
     */
    private int colorPrimary = 0xDFFFFFFF;
    private int colorSecondary = 0xDFFFFFFF;

    /**
     * With ringtone, notification and alarm off, onItemContextMenu adds none of those entries and
     * onContextItemSelected ignores their groups; sharing is on by default, and showShareItem
     * keeps the share action in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    /**
     * Phase flag flipped by blinkTask on each run to alternate the time view between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the looper of the thread that creates the activity, so Runnables posted from loader
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the layout in onCreate and used without null checks in several places, so the
     * layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it takes priority
     * over autoPlayPending and is consumed the same way.
     */
    private int autoPlayTrack = -1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index that onItemContextMenu put there; rows get entries
        // only for a valid index, so -1 marks an item not built for a row and it goes to the base
        // class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id is the track index. The groups must
        // match those used in onItemContextMenu.
        switch (item.getGroupId()) {
            case 1: {
                // ringtone
                if (ringtoneAllowed) {
                    // On API 23 and later, changing system sounds needs the write-settings grant
                    // first; without it the request goes to the settings screen and resumes from
                    // onActivityResult, otherwise it goes straight to the storage permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                // share
                if (shareAllowed) {
                    // Left null when the playlist or row is missing, so only a toast is shown and
                    // no chooser starts.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // getListeningText wraps its text in the listening_to string; an empty
                            // result falls back to the same string filled with the application
                            // label.
                            String message = getListeningText(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // DIALOG_PROGRESS reads it to start loading; removing DIALOG_TRACK_INFO
                        // first makes the next info dialog be created again with a fresh view.
                        pendingTrack = track;
                        removeDialog(DIALOG_TRACK_INFO);
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Live streams and rows that are not cacheable are skipped without any
                    // message.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // A unique request code keeps this PendingIntent from matching an earlier
                        // one, since flags 0 return an existing PendingIntent for an equal intent
                        // with the same request code.
                        int requestId = UniqueIds.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;
                        // The play intent is not sent now; it is wrapped in a PendingIntent that
                        // travels with the download request, carrying the track index, player type
                        // 3, the playlist id and the manager's action prefix.
                        Intent trackIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.PLAY", null, this, AudioService.class);
                        trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", index);
                        trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_ID", playlist.id);
                        }
                        trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_MANAGER_PREFIX", Radio223254_PlaylistManager.getPlaylistActionPrefix());
                        if (title != null && title.isEmpty() == false) {
                            trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.TITLE", title);
                        }
                        // A second PendingIntent lets whoever fires the play intent reload this
                        // screen's playlist file through Radio223254_PlaylistManager; it too gets
                        // its own request code.
                        Intent loadIntent = Radio223254_PlaylistManager.createLoadIntent(this, "Radio223254_playlist.json");
                        trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, trackIntent, 0);
                        if (pendingIntent != null) {
                            // Called directly when bound; otherwise the same download is requested
                            // by starting the cache service with the URI, the autoplay flag and
                            // the play PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio223254");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Same bound or unbound split as download-and-play, but with autoplay off
                        // and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Both groups start the row through playTrack, the same path as a plain row tap, and
            // log the same analytics event.
            case 14:
            case 15: {
                // play
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio223254");
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    // Acts only when the service is on this list and the row is its current item;
                    // a pause or stop chosen on any other row is consumed with no effect.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // As in the other hand-offs here, player type 3 is set and resume is
                        // disabled before the service gets the action intent.
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(trackIntent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(trackIntent);
                    }
                }
                break;
            }
            case 18: {
                // rewind
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    // For the current row, playback seeks to the start and the saved progress is
                    // reset; for any other row only the saved progress is reset, which needs the
                    // cache service. Rows are redrawn whenever either happened so their progress
                    // display updates.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getCacheKey(index), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Same bound or unbound split: a direct delete call, or a DELETE intent
                        // with the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev127586.app689033.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Any other group goes to the base class, which reports whether it handled the item.
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        // RecyclerView reports RecyclerView.NO_POSITION (-1) for a row no longer in the adapter;
        // negative indices are dropped before they reach playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio223254");
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // No menu is built for an index outside the playlist, which onContextItemSelected relies
        // on when it treats -1 as not a row.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                // The track info entry needs an item to show, so it is added only when the row has
                // one; the header falls back to a generic title otherwise.
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so it is hidden on devices without a phone
            // radio even when allowed.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The base class adds the cache and playback entries; the flag tells it whether this
            // row is the service's current track on this same list.
            addTrackEntries(menu, track, index, isPlayingOurPlaylist() && playlist.isCurrentIndex(index));
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223254_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared themeChecker with the "material" key; the result decides whether the
     * parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and unregistered in onStop.
     */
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
     * Receives the playlist manager's results; the loaded or expanded list is read from
     * Radio223254_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous version of this screen's list: true when the service has no list or
                // is on the same one, meaning the new list may take its place.
                boolean playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // Installed lists start with repeat off and with the shuffle mode from
                // getPlaylistMode, so a stored shuffle choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio223254_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio223254.this.playlist = playlist;
                    Radio223254.this.playlist.repeatMode = repeatMode;
                    Radio223254.this.playlist.shuffleMode = shuffleMode;
                    // Runs after the field is set because syncServicePlaylist compares against
                    // this.playlist, and before setupAdapter so a pending auto-play compares
                    // against the list the service now holds.
                    syncServicePlaylist(Radio223254.this.playlist);

                    setupAdapter();
                    // The loaded list is written back through the manager; savePlaylist publishes
                    // it as the manager's current playlist first.
                    savePlaylist();

                    if (playlistUpdated) {
                        audioService.setPlaylist(Radio223254.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the time and buttons now, and restarts the blink if the service is
                    // paused on this list.
                    updateProgress();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio223254.this.blinkTask != null) {
                                Radio223254.this.blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored list to load, the list is rebuilt from the resource arrays
                // through the manager; its result is handled below as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as a load, without the save: expandPlaylist already asked the
                // manager to save after expanding.
                boolean playlistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio223254_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio223254.this.playlist = playlist;
                    Radio223254.this.playlist.repeatMode = repeatMode;
                    Radio223254.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio223254.this.playlist);

                    setupAdapter();

                    if (playlistUpdated) {
                        audioService.setPlaylist(Radio223254.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if (!"net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows playback broadcasts from the audio service and mirrors them in the title, time, seek
     * bar, buttons and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list's playback are ignored, so playing something from
            // another screen leaves this screen's controls untouched.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("net.mivorio.dev127586.app689033.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.STATE");
                intent.getIntExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the clock to 0:00; the blink is
                    // stopped and the time forced visible because blinkTask can stop during its
                    // hidden phase.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (Radio223254.this.blinkTask != null) {
                            if (Radio223254.this.timeCurrentView != null) {
                                Radio223254.this.blinkTask.stop();
                                Radio223254.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Radio223254.this.seekBar != null) {
                            Radio223254.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateProgress posts progressRunnable, which keeps the time moving once
                        // a second for as long as the service reports playing.
                        updateProgress();
                        updatePlayButtons(true);
                        if (Radio223254.this.blinkTask != null) {
                            if (Radio223254.this.timeCurrentView != null) {
                                Radio223254.this.blinkTask.stop();
                                Radio223254.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    // A paused player makes the time blink until a later state stops it.
                    case Paused: {
                        updatePlayButtons(false);
                        if (Radio223254.this.blinkTask != null) {
                            Radio223254.this.blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (Radio223254.this.seekBar == null) {
                            Radio223254.this.seekBar = findViewById(R.id.seekbar);
                        }
                        if (Radio223254.this.seekBar != null) {
                            Radio223254.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (Radio223254.this.blinkTask != null) {
                            if (Radio223254.this.timeCurrentView != null) {
                                Radio223254.this.blinkTask.stop();
                                Radio223254.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title after a stop unless it already shows the no-track text,
                        // which is then left in place.
                        if (Radio223254.this.statusText != null && !Radio223254.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so their play indicators match the
                // service.
                RecyclerView.Adapter adapter = Radio223254.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio223254.this.seekBar != null) {
                    // The same position value moves the bar and is formatted for the time text; a
                    // missing extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);
                    Radio223254.this.seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev127586.app689033.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev127586.app689033.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track; non-empty text arriving while the player
                // is stopped and the title shows something other than no_track is blanked, so a
                // late update does not bring back a finished track's title.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio223254.this.statusText != null && !Radio223254.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev127586.app689033.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev127586.app689033.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Each run flips the time view between visible and invisible while the service is paused;
     * every caller of stop() also makes the view visible again.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (Radio223254.this.timeCurrentView != null) {
                Radio223254.this.timeCurrentView.setVisibility(Radio223254.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio223254.this.blinkVisible = !Radio223254.this.blinkVisible;
            }
        }
    });

    private void updatePlayButtons(boolean playing) {
        // The pause button replaces the play button only when playing and the service is on this
        // list; views are looked up on first use if the fields are still null.
        boolean showPause = playing && isPlayingOurPlaylist();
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

    /**
     * Builds share text from a row's metadata. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", and a row with a link gets a space and its URI appended. A
     * row with no title uses its URI alone, and the result is always passed through the
     * listening_to format string, even when the text is empty.
     */
    private String getListeningText(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present,
                // and fields are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear) {
                    message = title + " (";
                    if (haveArtist) {
                        message = message + artist;
                        if (haveAlbum) {
                            message = message + ", " + album;
                        }
                        if (haveYear) {
                            message = message + ", " + year;
                        }
                    } else if (haveAlbum) {
                        message = message + album;
                        if (haveYear) {
                            message = message + ", " + year;
                        }
                    } else if (haveYear) {
                        message = message + year;
                    }
                    message = message + ")";
                } else {
                    message = title;
                }
                if (track.hasLink()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + track.uri;
                }
            } else {
                title = track.uri;
                if (title != null && title.length() > 0) {
                    message = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings right is granted at install time, so no runtime check
        // is needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then either asks for storage write permission or, if it is already
     * granted, sets the sound at once and clears the pending fields.
     */
    private void requestRingtonePermission(int type, int item) {
        pendingPermissionType = type;
        pendingTrackIndex = item;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a dialog explains the request first; OK
            // asks for the permission, while cancel, any other button or dismissing clears the
            // pending request.
            final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The type doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by codes 1 to 3.
                                ActivityCompat.requestPermissions(Radio223254.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types other than 1, 2 or 3 set nothing here but still clear the pending fields.
            switch (type) {
                case 1: {
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the request pending and asks the user to open the system write-settings screen; the
     * answer comes back in onActivityResult under request code 50, which resumes with the storage
     * step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int item) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = item;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS expects a package: URI naming the app whose
                        // setting is shown.
                        intent.setData(Uri.parse("package:net.mivorio.dev127586.app689033"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * without a button reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony for ringtones. The first failure shows its own toast, and only when all pass is
     * SetRingtoneService started with the item, folder and type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev127586.app689033.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value;
     * every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(res);
    }

    /**
     * True only when the service is bound and its list is the same list as this screen's, as
     * Playlist.isSameList decides; most UI updates and service commands here depend on it.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Stores the text in statusText first, so it is kept even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be a different
     * object, then stores it under PLAYLIST_MODE so getPlaylistMode and later loads pick it up;
     * commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat is set through the service and on this list, and stored under REPEAT_MODE; lists
     * installed from the manager are reset to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works only while the service plays this list. A position of -1 shows 0:00, and while playing
     * progressRunnable is posted to run after 1000 ms.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (isPlayingOurPlaylist()) {
                if (audioService.hasTrack()) {
                    // playTrack and onStop clear trackTitleView, so the next update fetches the
                    // title from the service and finds the view again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service reports playing, on the seek bar if present
     * and otherwise on the time view, and ends by not posting once playback stops. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Radio223254.this.seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Radio223254.this.seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        Radio223254.this.seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio223254.this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio223254.this.timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's primary text color; if that theme attribute is missing,
        // colorPrimary keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.colorPrimary = color;
            }
        } else {
            this.colorPrimary = color;
        }
        // The secondary color defaults to the primary one and is derived from the toolbar theme
        // when there is one.
        this.colorSecondary = this.colorPrimary;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.colorSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.colorPrimary);
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolors the icon's opaque pixels with colorPrimary while keeping its shape.
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatchColor of -1 means there is no swatch color, and the controls background is
        // then left as it is.
        if (swatchColor != -1) {
            this.themeColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.themeColor);
            }
        }
        // textColor may also be -1, in which case applyThemeColors takes the color from the
        // toolbar theme.
        applyThemeColors(textColor);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position and consumes any auto-play request.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_radio223254));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins over the default play of track 0. Either one plays
            // only when the service is stopped, or paused on another list, and is cleared in both
            // cases. Example: launched with AutoPlayTrack 4 while the service is paused on this
            // same list, nothing starts and the request is dropped. With the service still
            // unbound, the request waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSame == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSame == false)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the row current on this list, takes the item from the adapter and, when both the item
     * and the service exist, hands the list to the service and starts it with a play intent for
     * that index. Without an adapter item or a service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, but an adapter exists only after setupAdapter has run.
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeEnabled(false);
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", index);
            startService(trackIntent);
            // Cleared so updateProgress re-reads the now-playing text.
            trackTitleView = null;
            // If the connection is not up yet, the same intent is used to bind and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // Nothing is re-pointed when the service's list already matches this one; when it
                // is a different list altogether, the method returns and the service keeps its own
                // list.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise that item is searched in the new list by equality and then by URI,
                    // giving -1 when nothing is playing. Example: if index 3 of the service's list
                    // no longer holds the playing item X and X sits at 5 in the new list, index 5
                    // becomes current there.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The intent carries only the file name, so the list to write is handed over through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.action.SAVE", null, this, Radio223254_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Radio223254_playlist.json");
        Radio223254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for null and for the URL whose metadata last failed with -1 or -3, so that URL is not
     * fetched again; any other URL gives true.
     */
    private boolean isNewUrl(String url) {
        return url != null && url.equals(lastFailedUrl) == false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at its cache
     * path exists on disk; PlaylistCacheTask calls it from its background thread.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * For streams: with a usable result the title gets the current song after a blank line, and a
     * status block lists online state, current and unique listeners, peak, maximum and bitrate,
     * one per line using the platform line separator. A null or empty result leaves only the title
     * and no status text. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem track, AudioResult result) {
        String shoutcast;
        if (result != null && result != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getCurrentSong().length() > 0 ? track.title + newline + newline + result.getCurrentSong() : track.title;
            // A serverStatus of 0 reads as offline, any other value as online.
            shoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Clears the task and pending track at once, then posts the dialog switch to the handler so it
     * runs on the UI thread even when called from a loader callback.
     */
    private void showTrackInfo(final AudioItem track, final AudioResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * Publishes an empty list shell with this screen's folder, modes and name as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save
     * the result to the shared file; the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio223254_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.name = getClass().getName();
        Radio223254_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223254_track_files);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223254_track_titles);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223254_track_descriptions);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223254_track_types);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Radio223254_playlist.json");
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences file used by saveScroll and restoreScroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev127586.app689033.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored mode wins; otherwise this list's mode, then the service's, then SEQUENTIAL.
     * Example: nothing stored, no playlist yet and a bound service in SHUFFLE give SHUFFLE. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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
     * Asks the manager to load the list from the shared file with the given maximum age; onCreate
     * passes one day normally and 0 while track info is being restored, and onRestart passes one
     * day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.action.LOAD", null, this, Radio223254_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", "Radio223254_playlist.json");
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Without the menu item yet, the request is remembered in progressWhenReady, and
     * onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshAction() {
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Scrolls to the row saved by saveScroll, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION, when no row is fully visible, is stored as 0; the list's player state and
     * current index go into the same preferences.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Brings the cache records of this list's rows in line with the files on disk and with the
     * player, off the UI thread, and redraws the rows afterwards if anything changed. The radio
     * field must be set before execute, as cacheServiceConnection does.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio223254 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                int size;
                // Storage and network state are read once per run and applied to every row.
                boolean storageReady = NetworkState.isStorageReady();
                boolean online = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean isOurPlaylist = radio.playlist.isSameList(radio.audioService.getPlaylist());
                    // When the service is on another list a placeholder stands in for the current
                    // track; isOurPlaylist is false then, so no row is treated as the playing one.
                    AudioItem currentTrack = isOurPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    size = radio.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A record marked saved is demoted unless storage is ready and its
                                // file exists.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && radio.hasCachedFile(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resumed when online, for cacheable non-live
                                // rows only.
                                if (online && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (isOurPlaylist == false || isCurrentTrack == false) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track on this list gets STREAMING or PLAYING
                            // while the service plays, or PAUSED while paused; a stopped player
                            // leaves its record as it is.
                            if (isOurPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and playback states are
                    // left alone.
                    size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && radio.hasCachedFile(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && radio.hasCachedFile(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds; rows are redrawn
            // only for a change and a task that was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The share item is forced into the toolbar with its icon or removed altogether, and the
     * refresh item is kept only when needRefreshAction; a spinner requested earlier is shown now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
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
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Repeat choices need a playlist and count as handled only then; the shuffle choices apply
        // without one and leave handled false, so the base class also sees them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt through the manager.
                saveScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio223254");
                handled = true;
                break;
            }
            case R.id.share: {
                String message = "";

                // Prefers the service's now-playing text, ignoring the no-track placeholder, plus
                // the current item's link; without a service track it uses this list's current
                // row, and if the text is still empty, the application label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasLink()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appNameRes));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(trackIntent);
                }
                handled = true;
                break;
            }
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and starts its current row, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.TRACK_INDEX", index);
                    trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
                    startService(trackIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio223254");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(trackIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(trackIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this list, prev and next go to it as actions; otherwise
                // only this list's current row moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingOurPlaylist()) {
                    Intent trackIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(trackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent trackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(trackIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode, with a toast naming the new mode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * On connection the service reference is taken from the binder, the UI is refreshed, the blink
     * resumes for a paused player on this list, and the service and this screen settle on one list
     * object before any deferred auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, so the service must return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio223254.this.blinkTask != null) {
                        Radio223254.this.blinkTask.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is replaced by this screen's list without
                // starting playback. setResumeEnabled(false) keeps the service from playing on its
                // own.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSameList(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumeEnabled(false);
                    TrackAdapter adapter = (TrackAdapter) Radio223254.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play is retried here because setupAdapter may have run before the service
                // was bound. In that case it skipped auto-play, since audioService was null. As
                // there, it fires only if the service is stopped, or paused on a different list;
                // the request is used up either way.
                if (!audioService.isStopped() && !(audioService.isPaused() && !playlist.isSameList(audioService.getPlaylist()))) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder cast as for the audio service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // These two calls run on every connection, the shared cache file being made current
            // before the per-screen file name is passed to mergeAndDelete.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio223254_cache.dat");

            // The list's rows are brought in line with the cache each time it connects.
            cacheTask = new PlaylistCacheTask();
            cacheTask.radio = Radio223254.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * pendingTrack is saved while a track info fetch is in progress, and onCreate treats its
     * presence like an open info dialog when choosing the load age.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The dialog's current scroll offset is read from its view here, since
                // trackInfoScrollY itself is only reset when a dialog opens.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen; the result code is not used, the grant
        // is rechecked instead. With it granted and a request pending, the flow continues to the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types, and only the first result is checked because
        // one permission is asked for. The pending fields are cleared afterwards for any code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; showing DIALOG_PROGRESS also starts the
     * track info load.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Inflated with each new DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, reset to 0 for each new dialog and restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the info dialog, filled by fillTrackInfo or the file info callback and
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being loaded; set before DIALOG_PROGRESS is shown and cleared
     * once loading ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * Volatile, as it is written from the metadata load callback and read on the UI thread; saved
     * under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is open; OK or cancel clears it, and onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view per dialog creation; removeDialog before the next showDialog makes
                // the dialog be created again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                result = builder.setTitle(R.string.audio_context_menu_track_info)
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
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the loader and forgets the
                        // pending track, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section, artist, album, year, status and description, shows its heading,
                // separator and text only when its text is non-empty and is hidden otherwise; an
                // empty title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String toShow = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(toShow);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View sep = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view; this happens only when a description is shown.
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
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Chooses the loader by track kind: live streams fetch server metadata unless the
                // URL failed before, while assets and other files read their tags through
                // AssetInfoTask or FileInfoLoader.
                AudioItem track = pendingTrack;
                if (track != null) {
                    final AudioItem item = track;
                    if (track.type.isLiveStream()) {
                        // A URL that failed before skips the fetch and shows the title and
                        // description at once.
                        if (isNewUrl(track.uri)) {
                            pendingTrack = track;
                            MetadataTask.LoadListener callback = new MetadataTask.LoadListener() {
                                @Override
                                public void onLoadError(String url, int errorCode) {
                                    // A status page that is missing or unreadable is not asked for
                                    // again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastFailedUrl = url;
                                    }
                                }

                                @Override
                                public void onLoadComplete(AudioResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, AudioResult.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info keeps the row's own title and empty artist, album
                                // and year.
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            // The file's tag title wins over the row title when
                                            // present, and the status section stays hidden for
                                            // files.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when one is set;
                                // a folder F and uri a.mp3 open F/a.mp3.
                                String path = track.uri;
                                String folder = playlist.folder;
                                if (folder != null && "".equals(folder) == false) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoLoader task = new FileInfoLoader(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track there is nothing to load, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For lists from the manager, the list is refreshed on return: expanded again when the
        // stored status is EXPANDED, reloaded with a one-day maximum age when SAVED, and left
        // alone for any other status.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio223254_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreScroll finds it after a reload or
        // recreation.
        saveScroll();
        retainedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is written back unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            boolean savingOrExpanding = Radio223254_PlaylistManager.isSavingOrExpanding(this);
            if (savingOrExpanding == false) {
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the background loop stops at its next row check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens if bound or still binding, and bindRequested is reset so that onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The blink stops with the screen; onServiceConnected starts it again for a paused player.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropped so the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        // progressWhenReady is cleared along with the spinner.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled and the pending track forgotten; audioService is cleared
        // so nothing uses the service after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        // Binds with the START action and player type 3 unless a connection exists or is being
        // made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent trackIntent = new Intent("net.mivorio.dev127586.app689033.audio.action.START", null, this, AudioService.class);
            trackIntent.putExtra("net.mivorio.dev127586.app689033.extra.PLAYER_TYPE", 3);
            bindService(trackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever no connection is up.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev127586.app689033.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track-change and error
        // broadcasts on the local broadcast manager.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev127586.app689033.Radio223254.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when a service reference is still held from before the
        // stop, since onStop leaves audioService set.
        updateProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio223254_activity_title);

        // The controls layout replaces the stub; NO_ID as inflated id lets the inflated view keep
        // the id from its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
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

        // Restores the track info state; a fetch that was in progress counts as a showing dialog
        // when choosing the load age below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // An explicit AutoPlayTrack comes from the intent, while the default play of track 0
            // is requested only on a fresh start not opened from a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded through it, with a one-day
        // maximum age or 0 while track info is being restored, and a fixed list is built from the
        // resource arrays and shown at once. When the manager is busy, this screen waits for its
        // broadcast, computing the expandable flags only on a fresh start and showing the spinner
        // while it expands.
        if (!Radio223254_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio223254_track_types, R.array.Radio223254_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio223254_track_files, R.array.Radio223254_track_titles, R.array.Radio223254_track_descriptions, R.array.Radio223254_track_types);
                resourceBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.name = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio223254_track_types, R.array.Radio223254_track_files);
            }
            if (Radio223254_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the control colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

}
