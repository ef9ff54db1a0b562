/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused. startTrack releases the
 * old player, picks a source and calls prepareAsync. onPrepared starts playback only while the
 * state is still Preparing, and onCompletion either advances the playlist or stops. Each state
 * change goes through setState, which copies the state into the playlist and broadcasts it with
 * playerType. A bound AudioCacheService supplies downloaded copies, and a static instance plus a
 * main-thread Handler let worker callbacks finish a PLAY that is waiting for its list.
 */
package net.mivorio.dev127586.app689033;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time with a MediaPlayer: assets under the playlist's
 * folder, files and remote addresses. Screens bind to it, hand it their playlist and send it the
 * play, pause, stop, next and previous actions; it reports through local broadcasts and keeps
 * the playlist's current index and player state up to date before each one.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "net.mivorio.dev127586.app689033.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the static hooks the PlaylistManagers call from their workers.
     */
    private static AudioService instance;
    /**
     * Posts worker callbacks to the main thread, where pendingPlaylistId and the player are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Taken from the PLAYER_TYPE extra of a bind or PLAY intent and left as it is when the extra
     * is missing; it goes out with every STATE_CHANGED broadcast.
     */
    public int playerType;

    private final IBinder binder = new ServiceBinder<>(this);
    /**
     * Volatile so that reads from other threads see the latest value.
     */
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem = AudioItem.empty();
    private volatile boolean streaming;
    private String nowPlayingText = "";
    private boolean resumeEnabled;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; calls that need a prepared player
     * check it first.
     */
    private boolean prepared;
    /**
     * A seek asked for before preparation ends, applied in onPrepared; -1 means none.
     */
    private int pendingSeek = -1;
    /**
     * Marks a pause caused by focus loss, so that only such a pause is undone when focus returns.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusManager focusManager;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef. Until this runs, cacheService is null
            // and every track plays from its uri.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A PLAY for a list the service does not hold waits until its PlaylistManager has loaded it.
    private String pendingPlaylistId;
    /**
     * -1 means the current track, or the first one, as in play.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusManager = new AudioFocusManager(this, this);
        // Bound for the whole life of this service and unbound in onDestroy; BIND_AUTO_CREATE
        // creates the cache service if it is not running.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from O on, and this one must exist before
        // startForeground posts its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        releasePlayer();
        focusManager.abandonFocus();
        // The static reference is cleared only when no newer instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent.hasExtra(PREFIX + "extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a screen binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            if (intent.hasExtra(PREFIX + "extra.PLAYER_TYPE")) {
                playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            }
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The service holds another list: the one asked for is loaded first and played
                // in onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will bring no list, so nothing is left waiting.
                    pendingPlaylistId = null;
                }
            } else {
                // Reached when the id or the load intent is missing, or when the list is already
                // held; an earlier pending load is dropped so its arrival cannot restart playback.
                pendingPlaylistId = null;
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            pendingPlaylistId = null;
            stop();
        } else if (getNextAction().equals(action)) {
            // When next returns false, the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // previous returns nothing, so the track at the resulting index is always
                // restarted, even when it is the same track.
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY keeps the system from restarting a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Called on a PlaylistManager worker with the list it loaded, which may be null.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The check runs on the main thread, where pendingPlaylistId is set. A list that arrives
        // after a STOP, after another PLAY, or with another id is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called with the expanded list. It reaches the service through the screen that receives the
     * EXPANDED broadcast, which keeps the track that is playing, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a screen's list. Another list stops what is playing; the same list only replaces the
     * reference, so playback goes on.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // stop also sets the state to Stopped, so a different list starts out Stopped.
        if (playlist != null && !playlist.isSameList(newPlaylist) && state != PlaybackState.Stopped) {
            stop();
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list gets the current state here, because setState updates only the list
            // held at the time of the call.
            newPlaylist.playerState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track comes from a web address rather than an asset or a file.
     */
    public boolean isStreaming() {
        // Combined with the state, so a stopped service never reports streaming.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // Gives -1 when the player is missing or not prepared, when the state is Stopped or
        // Preparing, or when the item is a live stream.
        if (player == null || !prepared || !hasTrack() || currentItem.type.isLiveStream()) {
            return -1;
        }
        return player.getDuration();
    }

    public void seekTo(int milliseconds) {
        if (player != null && prepared) {
            moveTo(milliseconds);
        } else {
            // Kept until onPrepared; a later seek made before then replaces it.
            pendingSeek = milliseconds;
        }
    }

    private void moveTo(int milliseconds) {
        player.seekTo(milliseconds);
        // The broadcast carries the requested position, not one read back from the player.
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds));
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether a track starts again where it was left; off, every track starts from the beginning.
     */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * Plays a track of the list; -1 keeps the current track, or takes the first. The track that
     * is already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // For example, a current index of -1 gives 0, the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Same index and same uri as the loaded track: a paused track resumes, Playing or
        // Preparing goes on untouched, and only a stopped one falls through to startTrack.
        if (player != null && index == playlist.getCurrentIndex() && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the index and item change; this also clears prepared,
        // streaming and any pending seek.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An untitled track is named from its one-based position, so index 2 formats track_n with
        // 3.
        String title = item.title != null && item.title.length() > 0 ? item.title
                : String.format(getString(R.string.track_n), index + 1);
        // The text is broadcast only when it changes, while TRACK_CHANGED is sent every time.
        if (!title.equals(nowPlayingText)) {
            nowPlayingText = title;
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
        }
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        setState(PlaybackState.Preparing);
        // The notification shows the new title because nowPlayingText was set above.
        startForeground(R.id.audio_playback_notification, buildNotification());
        focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder, so folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)
                    && new File(cacheService.getPath(item.uri)).exists()) {
                // A downloaded copy is used only when the cache marks it downloaded and the file
                // still exists; otherwise the uri itself is given to the player.
                player.setDataSource(cacheService.getPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                // A uri that is not http or https, such as a file path, plays directly and does
                // not count as streaming.
                streaming = item.hasLink();
            }
            // The result arrives later, in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure stops the service and reports the track's title.
            fail(title);
        }
    }

    private void resume() {
        // If the player is not yet prepared, going back to Preparing lets onPrepared start it.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // While preparing there is nothing to pause in the player; the Paused state alone
            // keeps onPrepared from starting it.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        focusManager.abandonFocus();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state, but bound screens keep the service alive until they
        // unbind.
        stopSelf();
    }

    private void fail(String title) {
        // stop runs first, so the Stopped broadcast goes out before ERROR.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
        pendingSeek = -1;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Read once into a local because playlist is volatile and could be replaced between the
        // check and the write.
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification reopens the screen that owns the playlist.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.name != null) {
            // playlist.name is used as the class name of the screen to open; when it is null, the
            // notification has no tap action.
            Intent intent = new Intent().setClassName(this, playlist.name)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT keeps one pending intent whose extras follow the latest list,
            // and FLAG_IMMUTABLE is required from Android S on.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A seek asked for during preparation is applied before start, so playback begins at that
        // position.
        if (pendingSeek >= 0) {
            moveTo(pendingSeek);
            pendingSeek = -1;
        }
        // A pause during preparation left the state at Paused, so the player stays prepared but
        // silent until resume.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next with COMPLETED decides whether to move on and where to; false ends playback and the
        // service.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(nowPlayingText);
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            // Full volume undoes any ducking done in onFocusLost.
            player.setVolume(1f, 1f);
        }
        if (pausedByFocusLoss && state == PlaybackState.Paused) {
            resume();
        }
        // Cleared in every case so that a later focus gain does not resume a pause the user made.
        pausedByFocusLoss = false;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // A loss that allows ducking lowers the volume to 20% and keeps playing; a full loss
        // pauses only a track that is playing.
        if (canDuck) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedByFocusLoss = true;
        }
    }
}
