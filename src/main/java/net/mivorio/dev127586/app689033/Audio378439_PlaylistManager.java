package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// An IntentService: onStartCommand() handles any cancel command at once on the main thread,
// while all other intents are queued and handled one by one in onHandleIntent() on the worker thread
public class Audio378439_PlaylistManager extends IntentService {
	/**
	 * The fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which stops after its queue is
	 * empty; other components read it through getLoadedPlaylist().
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio378439_PlaylistManager() {
		super("Audio378439_PlaylistManager");
	}

	/** Static functionality to create a LOAD intent */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio378439_PlaylistManager.class);
		load.putExtra(getExtraPrefix() + "FILENAME", filename);
		load.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/** Static functionality to return the prefix to prepend to all Audio378439_PlaylistManager strings */
	public static String getActionPrefix() {
		return "net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.";
	}

	/** Returns the prefix to prepend to all Audio378439_PlaylistManager extras */
	private static String getExtraPrefix() {
		return "net.mivorio.dev127586.app689033.PlaylistManager.extra.";
	}

	/** Load the playlist from the given file, unless it is older than maxAgeMillisecs (if positive) */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return null;
		Playlist pl = null;
		try {
			// The time is taken before open() so the age is measured from when the load began, not
			// after the file was opened.
			final long now = System.currentTimeMillis();
			storage.open(this, filename);

			if(storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(storage.isCancelled() || storage.hasFailed()) return pl;

			// Test if the loaded playlist is stale
			final long intervalSinceWritten = now - storage.timestamp;
			// A non-positive maxAgeMillisecs accepts any file age. A negative interval (file time
			// ahead of the clock) counts as stale when a limit is set. Example: limit 86400000,
			// file written 90000000 ms ago, status becomes STALE and null is returned.
			if(maxAgeMillisecs <= 0 || (intervalSinceWritten >= 0 && intervalSinceWritten <= maxAgeMillisecs)) {
				// Load the playlist into memory
				pl = storage.getPlaylist(this);
				setStatus(pl != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);

				// Process the playlist in AudioService
				AudioService.onPlaylistLoaded(pl);
			}
			else setStatus(PlaylistStatus.STALE);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot. persistStatus()
		// uses the same name, so both methods must change together.
		SharedPreferences sp = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant, such as after a constant is renamed.
			pstatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pstatus;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into every error broadcast, so setStatus() must be called before
		// this, as every caller here does.
		broadcast.putExtra(getExtraPrefix() + "STATUS", status.name());
		if(filename != null) broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
		if(playlistID != null) broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistID);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(String key, PlaylistStatus pstatus) {
		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, pstatus.name());
				// commit() writes synchronously, so a status read from another component right
				// after setStatus() sees the new value.
				editor.commit();
			}
		}
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** Save the playlist given its playlist data and a filename. */
	private void savePlaylist(Playlist playlist, String saveToFilename) {
		if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
			return;
		}

		// SAVING is set before the write so that onDestroy() does not cancel the write in
		// progress.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			storage.save(this, saveToFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveToFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a handle to the singleton for local broadcasts
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel if destroyed while loading
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel if destroyed while building
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread after onStartCommand() and before onDestroy().
	 * It dispatches on the intent's action, extracts the required extras from the passed Intent
	 * with defaults where necessary and then does its work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// The default applies only when the extra is absent: 86400 * 1000 = 86400000 ms, one
			// day. createLoadIntent() always puts 0, which disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400 * 1000);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist into memory in this thread and broadcast result
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist() returns, so a cancel that arrives mid-read reports
			// CANCELLED_LOADING even if a playlist was read; in that case loadedPlaylist is left
			// unchanged.
			if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// Loaded OK so broadcast that we have it
				if (playlist != null) {
					Intent broadcast = new Intent();
					// Action is application-specific
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					// Apply the category for local broadcast notifications
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set only on success, so the playlist from an earlier
					// load stays available after a failed or stale load.
					loadedPlaylist = playlist;
					broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
					// Broadcasts the playlist summary to receivers in this app.
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Could not be loaded, so broadcast the fact
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(getExtraPrefix() + "STATUS", status.name());
				broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
				// Broadcasts the Intent to receivers in this app.
				broadcastManager.sendBroadcast(broadcast);
			}

		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist held in the static field, so a LOAD must have
			// succeeded, or setLoadedPlaylist() been called, in this process first.
			final Playlist previous = loadedPlaylist;
			if (previous == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Expand the playlist in this thread
			Playlist playlist = null;
			String previousID = previous.id;
			// The resource IDs default to 0. getStringArray(0) throws Resources.NotFoundException,
			// so callers must supply all four IDs.
			final int filesResID = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
			final int descriptionsResID = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// A null filename passes the empty check. savePlaylist() then reports ERROR_SAVING
			// instead of saving.
			final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false)) ? true: false;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previous.id);
				return;
			}

			else if (previous != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(previous.id, previous.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// These fields are copied from the previous playlist, so the expanded
						// playlist keeps its data folder and its modes.
						expander.folder = previous.folder;
						expander.autoMode = previous.autoMode;
						expander.shuffleMode = previous.shuffleMode;
						expander.repeatMode = previous.repeatMode;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousID);
				return;
			}

			if (playlist != null) {
				// Expanded OK so broadcast that we have the playlist
				setStatus(PlaylistStatus.EXPANDED);
				// Process the playlist in AudioService
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcast = new Intent();
					// Action is application-specific
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					// Apply the category for local broadcast notifications
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
					// Broadcasts the playlist summary to receivers in this app.
					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs after the EXPANDED broadcast, so receivers see the expanded
				// playlist before any PLAYLIST_SAVED or ERROR broadcast.
				if(saveAfterExpanding) savePlaylist(playlist, filename);

			} else {
				// Could not be expanded, so broadcast the fact
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, previousID);
			}

		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			// SAVE writes whatever playlist the static field holds; if it is null, savePlaylist()
			// reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		} else if ("net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.action.CANCEL".equals(action)) {
			// NOP as it is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent() runs queued intents
		// one at a time, so a queued cancel would only run after the load or expand it means to
		// stop. The flag is never cleared, so once set it cancels every later LOAD in this service
		// instance; CANCEL also still reaches super, which queues it for the no-op branch.
		if (intent != null && "net.mivorio.dev127586.app689033.Audio378439.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			// Cancel if queued while loading
			if(storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// Cancel if queued while expanding
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
