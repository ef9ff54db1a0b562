/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by an intent action built from getActionPrefix. Each step records a PlaylistStatus both
 * in the status field and in private SharedPreferences under "STATUS", so the static getStatus and
 * is... helpers can read progress without a service instance. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. A successful load or expand replaces the static
 * currentPlaylist, which EXPAND and SAVE then use as their source. A CANCEL intent is acted on in
 * onStartCommand by setting the cancelled flag and cancelling whichever loader or builder is held;
 * the worker checks these after loading or building.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio213204_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of this service. It is set by a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value passed to setStatus. Static callers read the persisted copy instead,
     * because they have no instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy read these from the main thread while
     * onHandleIntent replaces them on the worker thread. Each load or save creates a new loader,
     * and each expand creates a new builder.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio213204_PlaylistManager() {
        super("Audio213204_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev127586.app689033.Audio213204.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check. An intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio213204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the persisted value rather than the field and returns UNKNOWN when the key was never
     * written. valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports whatever status is current at call time, so every caller sets the failure status
     * first. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void putStatus(String key, PlaylistStatus value) {
        // commit writes synchronously, so the status is stored before this method returns and
        // before any broadcast that follows it.
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev127586.app689033.Audio213204.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    /**
     * Replaces the shared playlist that the next EXPAND or SAVE will read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSucceeded = false;
        // A null playlist or a null or empty filename skips the save and goes straight to
        // ERROR_SAVING with an error broadcast. An IOException from save ends the same way, and
        // only success broadcasts PLAYLIST_SAVED.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so that a CANCEL arriving during the save can mark this loader
            // cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saveSucceeded = true;
                }
                catch (IOException e) {
                    saveSucceeded = false;
                    e.printStackTrace();
                }
            }
        }
        if (saveSucceeded) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field and preferences are always updated together, so broadcasts built from status agree
     * with what getStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast below goes through it, so only
        // receivers registered with LocalBroadcastManager in this process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Otherwise a loader that is still reading or writing is
        // marked CANCELLED, and a pending or running builder is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null)
            {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so a request without a
                // filename still passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // which disables the age check.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The result is dropped if a CANCEL was seen, or if the loader or a builder
                    // left from an earlier expand reports cancelled. The status then becomes
                    // CANCELLED_LOADING, overriding whatever loadPlaylist stored.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist carries the status loadPlaylist left behind, such as
                            // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell the reasons
                            // apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // The expanded playlist keeps the current playlist's id, name, folder and modes,
                // and takes its tracks from four string-array resources whose ids come from the
                // intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                if (original != null)
                {
                    final String id = original.id;
                    Playlist playlist = null;
                    // Each missing id falls back to 0, which is not a valid resource id for
                    // getStringArray, so every expand intent must carry all four ids.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check and is then rejected inside savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any builder exists, so a cancel that was already seen stops
                    // the expand with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(original.id, original.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.folder = original.folder;
                                playlistExpander.autoMode = original.autoMode;
                                playlistExpander.shuffleMode = original.shuffleMode;
                                playlistExpander.repeatMode = original.repeatMode;
                                // The builder can be cancelled from onStartCommand while addTracks
                                // or build runs, which is checked just below.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation takes precedence over a finished playlist, so after a
                    // CANCEL the built playlist is dropped and currentPlaylist keeps the original.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told with the expanded playlist, before currentPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after EXPANDED is stored, so the final persisted status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared current playlist; if none is set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns a playlist only when the file opens without failure or cancellation and passes the
     * age check. Every other path returns null and leaves a status giving the reason, except a
     * cancel, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            boolean loadFailed = false;
            boolean fileNotFound = false;
            try {
                // Taken before open, so the time spent reading the file does not add to its
                // computed age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long elapsedMillis = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis at one day (86,400,000) and a timestamp
                    // 90,000,000 ms old, elapsed exceeds the limit and the status is STALE. A
                    // timestamp in the future gives a negative elapsed time and is also STALE,
                    // while a maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (elapsedMillis >= 0 && elapsedMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        // FRESH only when getPlaylist returned a playlist. AudioService is
                        // notified either way, even with null.
                        setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    loadFailed = true;
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass; it maps to NOT_FOUND instead
                // of ERROR_LOADING.
                loadFailed = true;
                fileNotFound = true;
            }
            catch (IOException e) {
                loadFailed = true;
                e.printStackTrace();
            }
            if (loadFailed) {
                setStatus(fileNotFound ? PlaylistStatus.NOT_FOUND : PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}
