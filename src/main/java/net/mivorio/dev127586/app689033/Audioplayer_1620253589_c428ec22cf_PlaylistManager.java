/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, with
 * the intent's action choosing the job. Each job records its progress as a status, both in a field
 * and in private shared preferences, which the static query methods read back through any context.
 * Each job reports its outcome to the app with local broadcasts. A single static playlist is
 * shared by all jobs: a successful load or expansion replaces it, and expansion and saving read
 * it, so they need a prior load. A cancel intent takes effect as soon as it arrives, by flagging
 * the service and the running loader or builder.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1620253589_c428ec22cf_PlaylistManager extends IntentService {
    /**
     * Held statically so it outlives each short-lived service instance; it is set on a successful
     * load or expansion, or from outside through setLoadedPlaylist, and read by the expand and
     * save jobs.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The loader of the current load or save, replaced for each job; it is volatile because
     * onStartCommand and onDestroy read it on the main thread to cancel it while the worker thread
     * uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * The builder of the current expansion, kept so that cancellation from the main thread can
     * reach it; it stays set after the job ends.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Mirrors the value last written to preferences; the error and not-loaded broadcasts send its
     * name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and read by the load and expand jobs on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    static boolean isExpanding(ContextWrapper readerContextWrapper) {
        return readStatus(readerContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper readerContextWrapper) {
        final PlaylistStatus status = readStatus(readerContextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here because an expand request can save its result once it is
     * built.
     */
    static boolean isSavingOrExpanding(ContextWrapper readerContextWrapper) {
        final PlaylistStatus status = readStatus(readerContextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the same preferences file that setStatus writes, so it works with any context and
     * without a running service, and returns UNKNOWN while the key has never been written. The
     * stored text must be the name of a PlaylistStatus constant for valueOf to map it.
     */
    static PlaylistStatus readStatus(ContextWrapper readerContextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = readerContextWrapper.getSharedPreferences(INTENT_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusPrefKey = "STATUS";
            if (prefs.contains(statusPrefKey)) {
                result = PlaylistStatus.valueOf(prefs.getString(statusPrefKey, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Builds a load request with a maximum age of zero, which loadPlaylist treats as no age limit,
     * so a saved file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1620253589_c428ec22cf_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Prefix shared by all action and broadcast names; the extra keys below use their own
     * package-based prefix instead.
     */
    private static final String INTENT_PREFIX = "net.mivorio.dev127586.app689033.Audioplayer_1620253589_c428ec22cf.";

    private static final String ACTION_LOAD = INTENT_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = INTENT_PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Returns the prefix of the intent actions used by this service.
     *
     * @return Prefix of the intent actions.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name above starts with this value, so a receiver can match
        // them by prefix; extra keys do not.
        return INTENT_PREFIX + "PlaylistManager.";
    }


    public Audioplayer_1620253589_c428ec22cf_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1620253589_c428ec22cf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so every broadcast helper can rely on this
        // manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so even a bad request passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day; createLoadIntent always sends 0, which
                // means no limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any one of three marks counts as a cancel: the service flag, or the loader
                    // or builder state that onStartCommand sets.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {  // successful loading
                            // Broadcast that a Playlist object is available
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // not loaded, so broadcast the fact as far as we know it (the status)
                            Intent broadcastIntent = new Intent();
                            // The status tells receivers why nothing was loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The source is whatever playlist is loaded now; with none, the job ends in
                // ERROR_EXPANDING and the error broadcast carries no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                if (sourcePlaylist != null) {
                    // A missing resource id extra comes back as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the request asks for it and the filename is not
                    // empty. A null filename still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the job before any builder is
                    // made or any array is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the source's id and name, and its tracks come
                            // from the four resource arrays passed together to addTracks.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descs = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                // Copy the attributes of the source playlist to the builder
                                builder.folder = sourcePlaylist.folder;
                                builder.autoMode = sourcePlaylist.autoMode;
                                builder.shuffleMode = sourcePlaylist.shuffleMode;
                                builder.repeatMode = sourcePlaylist.repeatMode;

                                playlist = builder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }
                    // Check for cancellation of the builder if it was instantiated.
                    if (builder != null && builder.isCancelled()) {
                        // A builder cancelled during build takes precedence over any playlist that
                        // build returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The player is given the expanded playlist, and only afterwards does
                        // broadcastPlaylistExpanded replace loadedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast and set loadedPlaylist to the expanded playlist
                        broadcastPlaylistExpanded(playlist);

                        // The save uses the new playlist and moves the status from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is loaded at this moment; with none loaded, savePlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, whereas
                // onHandleIntent waits for earlier jobs, so cancelling here can interrupt the job
                // now running.
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf asks the service to stop, after which onDestroy runs and its own
                // cancellation checks apply.
                stopSelf();
            }
        }
        // The cancel intent is still queued for the worker, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Cancel any ongoing loading, but leave any saves to finish
            if (store != null && (store.isReading() || store.isWriting())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any ongoing expanding
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is replaced before the broadcast is sent, so a receiver calling
            // getLoadedPlaylist gets the expanded playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the shared playlist is set before receivers are told about it.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which job failed and how, so callers set the status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Writing through to preferences keeps readStatus in step with the field.
        writeStatusPref("STATUS", status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(INTENT_PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // The new loader goes into the field first so that a cancel can reach it while open runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before opening, so slow reading does not add to the file's
                // age.
                long timeNow = System.currentTimeMillis();
                store.open(this, filename);

                // A cancelled loader that has not failed leaves the status at LOADING;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    // Cancelled or nothing usable was read, so there is nothing to load
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the default one-day limit, a file saved two hours ago loads as FRESH
                    // and one saved two days ago is STALE. A timestamp in the future gives a
                    // negative age and is also STALE, unless the limit is 0 or less.
                    long fileAge = timeNow - store.timestamp;
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        result = store.getPlaylist(this);
                        // A body that cannot be read leaves result null: that is a load error.
                        setStatus(result != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);

                        // Hand the result to the player
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as an error; this catch must
                // come before the IOException one, because FileNotFoundException extends
                // IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any loader is made.
        if ((playlist == null || filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the store field, so a later cancel or onDestroy can see it;
            // onDestroy leaves it alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
