/*
 * Runs playlist work on the IntentService's single worker thread: a load reads a stored playlist
 * file through Playlist.PlaylistLoader and checks its age, an expand builds a new playlist from
 * four resource string arrays with Playlist.PlaylistBuilder, and a save writes the current
 * playlist to a file. The playlist last loaded or expanded is held in a static field that expand
 * and save read and that other classes can get or replace. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static status checks work
 * without a service instance. Results go out as local broadcasts carrying the filename, playlist
 * id or status name. Cancel intents take effect on delivery in onStartCommand by flagging the
 * running tasks.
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

public class Radio223254_PlaylistManager extends IntentService {

	private static final String BASE_ACTION = "net.mivorio.dev127586.app689033.Radio223254";

	private static final String ACTION_LOAD = BASE_ACTION + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = BASE_ACTION + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = BASE_ACTION + ".PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = BASE_ACTION + ".PlaylistManager.action.SAVE";

	private static final String SHARED_PREFS_NAME = BASE_ACTION + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BASE_ACTION + ".PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS";

	/**
	 * Every ACTION_ and BROADCAST_ string in this class starts with this prefix.
	 */
	public static String getPlaylistActionPrefix() {
		return BASE_ACTION + ".PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio223254_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0, so a stored file loads however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * These checks read the persisted status, not mStatus, so any component with a ContextWrapper
	 * can query progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Static, so it outlives any one service instance; only a successful load or expand here
	 * replaces it, besides setCurrentPlaylist.
	 */
	private static Playlist sCurrentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader mLoadTask;
	private volatile Playlist.PlaylistBuilder mExpandTask;
	/**
	 * Set by a cancel intent and never reset here, so later loads and expands handled by the same
	 * instance are also reported as cancelled.
	 */
	private volatile boolean mCancelled;
	private LocalBroadcastManager mLocalBroadcastManager;

	public Radio223254_PlaylistManager() {
		
		super("Radio223254_PlaylistManager");
	}

	@Override
	public void onCreate() {
		
		super.onCreate();

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches a
	 * load or expand still running on the worker thread; the intent still goes to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mLoadTask != null) {
					// The loader is cancelled by writing its state field directly, while the
					// builder has its own cancel method.
					mLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mExpandTask != null) {
					mExpandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}

	@Override
	public void onDestroy() {
		
		// A loader that is still reading or writing is cancelled unless the status is SAVING, so a
		// save in progress is left to finish.
		if (mStatus != PlaylistStatus.SAVING && mLoadTask != null && (mLoadTask.isReading() || mLoadTask.isWriting())) {
			mLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (mExpandTask != null && (mExpandTask.isRunning() || mExpandTask.isPending())) {
			mExpandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
            // Stored first, so isLoadingOrExpanding reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	

			if (filename != null && !"".equals(filename)) {
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
	            // Cancellation is checked before the result, so even a playlist that loaded is
	            // discarded and reported as CANCELLED_LOADING; a builder cancelled during an
	            // earlier expand also counts.
	            if (mCancelled || (mLoadTask != null && mLoadTask.isCancelled()) || (mExpandTask != null && mExpandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					// load succeeded
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load.
						sCurrentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_ID, newPlaylist.id);

						mLocalBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// load failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// mStatus here says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					mLocalBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// A null or empty filename skips loading; a null filename is then left out of the
				// error broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus (PlaylistStatus.EXPANDING);

            // Expanding works on a snapshot, so a concurrent setCurrentPlaylist does not change
            // what is being built; the id is kept for broadcasts after the build.
            Playlist expandPlaylist = sCurrentPlaylist;
            if (expandPlaylist != null) {
	            String id = expandPlaylist.id;

				Playlist newPlaylist = null;

				// Missing extras give id 0, which is never a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding =
						(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (mCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandPlaylist.id);
					return;
				} else if (expandPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The new builder takes the old id and name, the next lines copy folder
						// and the auto, shuffle and repeat modes, then tracks from the four arrays
						// are added.
						mExpandTask = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.name);
						if (mExpandTask != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							mExpandTask.folder = expandPlaylist.folder;
							mExpandTask.autoMode = expandPlaylist.autoMode;
							mExpandTask.shuffleMode = expandPlaylist.shuffleMode;
							mExpandTask.repeatMode = expandPlaylist.repeatMode;
							newPlaylist =
									mExpandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel() made by onStartCommand or onDestroy while the build ran.
				if (mExpandTask != null && mExpandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (newPlaylist != null) {
					// EXPANDED is stored before AudioService is notified and before the broadcast
					// goes out.
					setStatus(PlaylistStatus.EXPANDED);

					// Notified with the built playlist.
					AudioService.onPlaylistExpanded(newPlaylist);

					// expanded
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						sCurrentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_ID, newPlaylist.id);
						mLocalBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving moves the stored status on to SAVING and then SAVED or ERROR_SAVING,
					// so it no longer reads EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				// With no current playlist the error broadcast carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus (PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	static Playlist getCurrentPlaylist() {
		
		return sCurrentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {

		sCurrentPlaylist = playlist;
	}
	
	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
	 * was cancelled without failing; AudioService.onPlaylistLoaded is called whenever the age
	 * check passes, even when getPlaylist returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;

		mLoadTask = new Playlist.PlaylistLoader();
		if (mLoadTask != null) {
			try {
				long now = System.currentTimeMillis();
				mLoadTask.open(this, filename);
				if (!mLoadTask.isCancelled() && !mLoadTask.hasFailed()) {
					playlist = null;
					// a stored playlist older than maxAge (or dated in the future) is stale
					long age = (now - mLoadTask.timestamp);
					// With maxAge 86,400,000 (a day) and a timestamp 90,000,000 ms before now, age
					// exceeds maxAge, so the status becomes STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = mLoadTask.getPlaylist(this);
						setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (mLoadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Success returns early after the SAVED broadcast; every other path falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		
		if (playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave)) {
			setStatus(PlaylistStatus.SAVING);
			// mLoadTask now points at this writer, and the SAVING status set just before keeps
			// onDestroy from cancelling it.
			mLoadTask = new Playlist.PlaylistLoader(playlistToSave);
			if (mLoadTask != null) {
				try {
					mLoadTask.save(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filenameToSave);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name; the filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String id) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling, since the extra is read from mStatus.
		errorIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_ID, id);
		}
		mLocalBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Keeps the field and the persisted copy in step so in-service checks and the static checks
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		
		mStatus = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String prefName, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast is sent.
				editor.commit();
			}
		}
	}
}
