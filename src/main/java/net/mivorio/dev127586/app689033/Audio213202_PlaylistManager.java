/*
 * Runs playlist work on one IntentService worker thread: onHandleIntent handles LOAD, EXPAND and
 * SAVE intents one at a time, while onStartCommand, on the main thread, acts on CANCEL at once by
 * setting a flag and marking the live loader and expander. Loading and expanding both replace the
 * static currentPlaylist, which expanding and saving then read, so an expand or save only has
 * input after a playlist has been loaded or set. Each step writes its status both to a volatile
 * field, which broadcasts use, and to private SharedPreferences, which the static readStatus and
 * is* helpers query from other components without a service instance.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the Playlist in the background,
 * and reports the outcome through local broadcasts and a stored status.
 */
public class Audio213202_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by callers of the static accessors; a successful load or expand
	 * replaces it, and EXPAND and SAVE read it as their input.
	 */
	static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field rather than a local so that onStartCommand and onDestroy can mark the
	 * current load or save cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A later LOAD in the same instance also checks this, so a cancelled expand makes that load
	 * report CANCELLED_LOADING too.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this instance, so every later LOAD or
	 * EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Get usual prefix for the intent action names used by PlaylistManager Service.
	 *
	 * @return the String intent action name prefix, for use with {@link android.content.Intent#setAction(String)}.
	 */
	public static String getActionPrefix()
	{
		// The static block builds every action name from this prefix; extra keys use EXTRA_PREFIX
		// instead.
		return "net.mivorio.dev127586.app689033.Audio213202.PlaylistManager.";
	}

	@SuppressWarnings("unused")
	public Audio213202_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio213202_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// the limit is positive.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio213202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; a load still reading or writing is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a load or expand that onHandleIntent is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed to IntentService; if it reaches onHandleIntent, the
		// empty ACTION_CANCEL branch ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Status goes to LOADING before any check, so isLoadingOrExpanding is true for the
			// whole request.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 3600 * 1000 = 86,400,000 ms, one day, used only when the intent has no max-age
			// extra.
			final long default_max_age_millisecs = 24 * 3600 * 1000;
			final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, default_max_age_millisecs);
			if (filename == null || "".equals(filename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
			// returns null unless getPlaylist returned a playlist.
			Playlist playlist = loadPlaylist(filename, max_age_millisecs);
			// The run is reported as cancelled if the cancel flag is set, if the loader was
			// cancelled, or if an earlier expander was cancelled.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result carries the status loadPlaylist chose, for example STALE or NOT_FOUND,
			// so receivers can tell why nothing was loaded.
			if (playlist == null)
			{
				final Intent bcast = new Intent();
				bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			}
			if (playlist == null)
				return;
			// Let interested activities know that the playlist has been loaded
			Intent bcast = new Intent();
			bcast.setAction(ACTION_PLAYLIST_LOADED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast is sent, so receivers calling
			// getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			bcast.putExtra(EXTRA_FILENAME, filename);
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(bcast);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the source stays the same for the whole expand even if
			// currentPlaylist is set again from another thread.
			final Playlist source = currentPlaylist;
			if (source == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = source.id;
			// All four resource ids default to 0 when missing; the four arrays are read together
			// and passed to addTracks in this order.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when asked for and the filename isn't empty; a null filename
			// passes this check and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			final Playlist playlist;
			// A cancel that arrived before this point ends the expand before any resources are
			// read, and the error carries the source id.
			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				playlist = null;
				return;
			}
			else if (source == null)
			{
				playlist = null;
			}
			else
			{
				final String[] files;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;
				Resources res = getResources();
				if (res == null)
					playlist = null;
				else
				{
					// The builder goes into the field before building, so a cancel from
					// onStartCommand can reach it during addTracks or build.
					expander = new Playlist.PlaylistBuilder(source.id, source.name);
					if (expander == null)
						playlist = null;
					else
					{
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descrResId);
						trackTypes = res.getStringArray(trackTypesResId);
						// expand a Playlist object from the arrays
						expander.folder = source.folder;
						expander.autoMode = source.autoMode;
						expander.shuffleMode = source.shuffleMode;
						expander.repeatMode = source.repeatMode;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during building wins over any playlist build returned: nothing is broadcast
			// as expanded and currentPlaylist keeps the source.
			if (expander != null && expander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (playlist != null)
			{
				updateStatus(PlaylistStatus.EXPANDED);
				// Notify AudioService that the playlist has been expanded
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					// Let interested activities know that the current playlist
					// has been replaced by its expanded form.
					final Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// From here on SAVE and any later EXPAND work on the expanded playlist.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
				// Reuses savePlaylist, so status moves on from EXPANDED to SAVING and then SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// Stays UNKNOWN when no status has been stored; stored values are written only by
		// storeStatus as enum names, so valueOf turns them back into constants.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PLAYLIST_MANAGER_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		Playlist playlist = null;
		try
		{
			// The start time is taken before open, so age counts from when the load began; e.g. a
			// timestamp 90,000,000 ms before start with the default limit gives 90,000,000 >
			// 86,400,000, so STALE and null, and a timestamp after start (negative age) is STALE
			// too.
			final long start = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled open that didn't fail sets no status here, leaving LOADING;
			// onHandleIntent then reports CANCELLED_LOADING.
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				long age = start - loader.timestamp;
				if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
					updateStatus(PlaylistStatus.STALE);
				else
				{
					playlist = loader.getPlaylist(this);
					updateStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
					// AudioService is told with whatever getPlaylist returned, null included.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed())
				updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException ignored)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// yield NOT_FOUND rather than ERROR_LOADING.
			updateStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// With no playlist or filename nothing is written, and the error broadcast carries the
		// filename if there is one.
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field; because status is SAVING, onDestroy will not mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			// SAVED is set only once save returns without an IOException.
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field feeds broadcasts from this instance; the stored copy serves readStatus from
		// elsewhere.
		status = newStatus;
		storeStatus(PLAYLIST_MANAGER_STATUS, newStatus);
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Every error broadcast carries the current status so receivers can tell an ERROR_* from a
		// CANCELLED_* outcome; filename and playlist id are added only when known.
		final Intent bcast = new Intent();
		bcast.setAction(ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent bcast = new Intent();
		bcast.setAction(ACTION_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	private void storeStatus(String prefKey, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if (settings != null && (ed = settings.edit()) != null)
		{
			ed.putString(prefKey, status.name());
			// commit() writes synchronously, so readStatus sees the new status as soon as this
			// returns.
			ed.commit();
		}
	}

	// Intent actions for use outside this class


	/**
	 * Broadcast actions which this class sends but <b>does not</b> receive.
	 */
	public static final String ACTION_PLAYLIST_LOADED;
	public static final String ACTION_PLAYLIST_EXPANDED;
	public static final String ACTION_PLAYLIST_NOT_LOADED;
	public static final String ACTION_PLAYLIST_SAVED;
	public static final String ACTION_ERROR;

	/**
	 * Intent extra keys used with the actions this class sends and responds to.
	 */
	public static final String EXTRA_FILENAME;
	public static final String EXTRA_PLAYLIST_ID;
	public static final String EXTRA_MAX_AGE_MILLISECS;

	/* list of intent actions for use inside the package */
	static final String ACTION_CANCEL;
	static final String ACTION_LOAD;
	static final String ACTION_EXPAND;
	static final String ACTION_SAVE;

	/* stored status key and settings name */
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	/**
	 * Name of the private preferences file holding the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_SETTINGS = "net.mivorio.dev127586.app689033.Audio213202.PlaylistManager";
	/* prefix shared by all intent extra keys */
	private static final String EXTRA_PREFIX = "net.mivorio.dev127586.app689033.PlaylistManager.";
	/**
	 * Carries the status name in ERROR and PLAYLIST_NOT_LOADED broadcasts.
	 */
	public static final String EXTRA_STATUS;

	/* intent extra keys for use inside the package */
	static final String EXTRA_FILES_RES_ID;
	static final String EXTRA_TITLES_RES_ID;
	static final String EXTRA_DESCRIPTIONS_RES_ID;
	static final String EXTRA_TRACK_TYPES_RES_ID;
	static final String EXTRA_SAVE_AFTER_EXPANDING;

	/**
	 * Runs once at class load; EXTRA_PREFIX is a compile-time constant, so it is already set when
	 * these keys are built.
	 */
	static
	{
		ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
		ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
		ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
		ACTION_LOAD = getActionPrefix() + "action.LOAD";
		ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
		ACTION_SAVE = getActionPrefix() + "action.SAVE";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
}
