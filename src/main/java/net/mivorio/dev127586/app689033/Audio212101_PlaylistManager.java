/*
 * Runs playlist loading, expansion and saving as queued background work, handling one intent at a
 * time on a worker thread and reporting each outcome through in-process local broadcasts. Progress
 * is tracked as a PlaylistStatus that lives both in a volatile field and in private
 * SharedPreferences, so the static is...() helpers can query it from any ContextWrapper. A loaded
 * or expanded playlist is kept in a static field shared by every instance, and expand and save
 * read it back, so they act on whatever an earlier load or expand left there. A cancel request is
 * handled in onStartCommand on the main thread, where it sets the flags that the worker thread
 * checks.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio212101_PlaylistManager extends IntentService {

    /**
     * Each action string picks a branch in onHandleIntent; the cancel action takes effect in
     * onStartCommand before it is queued.
     */
    public static final String ACTION_LOAD = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or less turns the staleness check off, which is what createLoadIntent asks for; when
     * the extra is missing, onHandleIntent uses 86,400,000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.broadcast.ERROR";

    /**
     * Holds only the last status, under PREF_STATUS, so status survives between intents and can be
     * read without a service instance.
     */
    public static final String PREFS_NAME = "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set by a cancel request on the main thread and read by the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so onDestroy and a cancel request reach whichever loader ran
     * most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance, which the platform may destroy once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio212101_PlaylistManager() {
        super("Audio212101_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio212101_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev127586.app689033.Audio212101.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader was cancelled or
     * failed; the status is set for every outcome except cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecsBeforeStale) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now is read before open, so time spent reading the file is not counted in its
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long effectiveAge = now - loader.timestamp;
                    // Example with the one-day default: a timestamp one hour old gives 3,600,000,
                    // which is under 86,400,000, so the file is used; a timestamp in the future
                    // gives a negative age and is treated as stale.
                    if (maxAgeMillisecsBeforeStale > 0 && (effectiveAge < 0 || effectiveAge > maxAgeMillisecsBeforeStale)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
                    // AudioService hears about the result before onHandleIntent stores it as the
                    // current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    // A cancelled loader that has not failed leaves the status at LOADING;
                    // onHandleIntent then sees the cancellation and records CANCELLED_LOADING.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Names written by writeStatus come from name(), so valueOf turns them back into the same
     * constant; UNKNOWN stands for a status that was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(
            String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra carries the current status name, so receivers can tell the cause apart, for
     * example ERROR_SAVING from CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so other components reading the
     * preferences see the new status before the next step runs.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor;
        if (prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString(key, value.name());
            prefsEditor.commit();
        }
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist, so save writes that playlist rather
            // than reading a file.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status, so it answers from any context, even when no service instance
     * exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save already under way is not cut short.
        if (status != PlaylistStatus.SAVING) {
            // Ask any active loader to cancel, except while in the middle of saving.
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of one day; pass 0 to accept any age.
                long maxAgeMillisecsBeforeStale = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecsBeforeStale);
                    // Cancellation is checked before the result, so a playlist loaded just as a
                    // cancel arrived is still reported as cancelled and is not made current.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells which
                        // one applied.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks from four
                // string-array resources whose ids come in the intent; the arrays are passed to
                // addTracks in the same order.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Kept so error broadcasts can name the playlist that was meant to be
                    // expanded.
                    String oldPlaylistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing (null) filename is left for
                    // savePlaylist's own check, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current id and name and copies folder and
                            // playback modes from the current playlist, so only the track list
                            // changes.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = currentPlaylist.folder;
                                expander.autoMode = currentPlaylist.autoMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled while build() ran wins over any result, matching the
                    // load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded playlist becomes current and after the expanded
                        // broadcast, so receivers may get PLAYLIST_EXPANDED and then
                        // PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this point; if none is set, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so the volatile flag, the
        // loader state and the builder's cancel reach work that is already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // After requesting the stop, the intent is still passed to super, which queues it; the
            // empty cancel branch in onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
