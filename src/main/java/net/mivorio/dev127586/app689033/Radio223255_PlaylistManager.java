/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time.
 * Each outcome goes out as a local broadcast. Each status change is kept in a volatile field and
 * also written to private SharedPreferences, so the static getStatus and is* helpers can read it
 * from any component. The static currentPlaylist is the shared hand-off: a successful load or
 * expansion replaces it, and expand and save read from it, so they need an earlier load or
 * setCurrentPlaylist. A cancel is taken in onStartCommand on the main thread and flags the active
 * loader and expander. onHandleIntent checks those flags after the work and discards any result.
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

public class Radio223255_PlaylistManager extends IntentService
{
	private static final String ACTION_EXPAND = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.LOAD";
	/**
	 * Common prefix of the action strings above, exposed through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.";
	public static final String ACTION_SAVE = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.action.CANCEL";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev127586.app689033.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev127586.app689033.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev127586.app689033.PlaylistManager.extra.STATUS";
	/**
	 * Status is stored in this preferences file under PREFERENCE_STATUS as the PlaylistStatus
	 * constant name.
	 */
	public static final String PREFERENCES_NAME = "net.mivorio.dev127586.app689033.Radio223255.PlaylistManager";
	public static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader, expander and cancelled are set on the worker thread and changed from onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public Radio223255_PlaylistManager ()
	{
		super ("Radio223255_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent (ACTION_LOAD, null, context,	Radio223255_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * On a cancelled load the status is left unchanged.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist pl = null;

		// Kept in the field rather than a local so a cancel or onDestroy can reach the running
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled load leaves status at LOADING, and onHandleIntent then replaces it
				// with CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return pl;

				// Check the age of the playlist file is within our permitted range.
				long ageMillisecs = now - loader.timestamp;

				// Example: with a one-day limit, a file saved 25 hours ago gives 90,000,000 >
				// 86,400,000 and is STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				
				pl = loader.getPlaylist(this);
				// AudioService is then told about the result even when getPlaylist returned null.
				setStatus(pl != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);

				// Tell the AudioService that a new playlist has been loaded.
			    AudioService.onPlaylistLoaded(pl);
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Reads the persisted status, so it gives the last setStatus from any instance, even after the
	 * service has stopped. It gives UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains (PREFERENCE_STATUS))
				status = PlaylistStatus.valueOf (prefs.getString (PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void broadcastPlaylistSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra (EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a status read by another component right after this returns
	 * sees the new value.
	 */
	private void putStatusPreference (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString (key, status.name());				
				editor.commit();
			}
		}
	}

	/**
	 * Lets other code seed the playlist that expand and save work on.
	 */
	static void setCurrentPlaylist (Playlist pl)
	{
		currentPlaylist = pl;
	}

	private void savePlaylist (Playlist pl, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING. An
		// IOException from save also falls through to there, while success returns early.
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field while status is SAVING, which makes onDestroy leave
			// this loader running.
			loader = new Playlist.PlaylistLoader (pl);

			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay the same.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		putStatusPreference(PREFERENCE_STATUS, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from outside the
	 * service.
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers depend on this, and the framework runs onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any in-process reading/parsing or expansion.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the work starts, so isLoadingOrExpanding returns true while the
				// load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// An empty or missing filename is reported as ERROR_LOADING without trying to open
				// anything.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist pl = loadPlaylist (filename, maxAge);

					// Ignore results if cancelled.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Broadcast the results of loading.
					if (pl != null)
					{
						if (pl != null)
						{
							final Intent bCastIntent = new Intent();
							bCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							Radio223255_PlaylistManager.currentPlaylist = pl;
							bCastIntent.putExtra(EXTRA_FILENAME, filename);
							bCastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bCastIntent);
						}
					}
					else
					{
						// Sent when loadPlaylist returned null without being cancelled.
						final Intent bCastIntent = new Intent();
						bCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						bCastIntent.putExtra(EXTRA_STATUS, status.name());
						bCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bCastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				final Playlist pl;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared playlist; without one it ends in
				// ERROR_EXPANDING at the else branch below.
				pl = Radio223255_PlaylistManager.currentPlaylist;

				if (pl != null)
				{
					final String playlistId = pl.id;
					// A missing id reads as 0, which Resources.getStringArray cannot resolve, so
					// all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand the playlist with the defined tracks.
					// If cancelled, don't bother expanding.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null)
					{
						final Resources res = getResources();

						if (res != null)
						{
							// The builder gets id and name here, and folder and the three modes
							// below, so the expanded playlist keeps the original's settings.
							expander = new Playlist.PlaylistBuilder
							(
								pl.id,
								pl.name
							);

							// Only expand if the PlaylistBuilder was actually built.
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = pl.folder;
								expander.autoMode = pl.autoMode;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								// The four arrays are passed in parallel, one entry per track in
								// each.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Ignore results if cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Broadcast the results of expanding.
					if (expandedPlaylist != null)
					{
						// Order after success: EXPANDED is stored, AudioService is told,
						// currentPlaylist is replaced, the broadcast is sent, then the optional
						// save runs. The save overwrites the status with SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the AudioService that an existing playlist has been expanded.
					    AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent bCastIntent = new Intent();
							bCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio223255_PlaylistManager.currentPlaylist = expandedPlaylist;
							bCastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bCastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid and replaces it with
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio223255_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still in onHandleIntent.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// Flag that we've been cancelled.
				cancelled = true;

				// Cancel the loader if it's active.
				if (loader != null)
				{
					// The state is set directly; onHandleIntent and loadPlaylist see it through
					// isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel the expander if it's active.
				if (expander != null)
					expander.cancel();

				// Finish the loading/expanding process if we've been asked to cancel.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
