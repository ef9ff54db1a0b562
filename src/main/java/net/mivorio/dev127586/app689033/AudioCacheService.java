/*
 * Keeps an in-memory map from audio URLs to cached files, hands the real work to separate
 * downloader, loader, saver and updater services, and turns their local broadcasts back into item
 * state changes and its own broadcasts. A download goes through download(), which marks the item
 * QUEUED, picks a path, starts FileDownloader, and counts itself in activeDownloads while a
 * foreground notification is shown. FileDownloaderReceiver then moves the item through DOWNLOADING
 * to DOWNLOADED, CANCELLED or ERROR and lowers the count; at zero it saves if changed and leaves
 * the foreground. Cache maps are shared with the other components through a static registry keyed
 * by cache filename, so putCache must run before a saver is started. Loads and saves are tracked
 * by loadingFilename and savingFilename, and dirtiness by comparing lastChangeTime with
 * lastSaveTime.
 */
package net.mivorio.dev127586.app689033;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mivorio.dev127586.app689033.CacheItem.CacheState;

/**
 * Works both as a started service driven by action intents in onStartCommand and as a bound
 * service whose public methods clients call directly; the item setters and getters forward to
 * currentCache and fall back to no-op, false, "" or an empty item once currentCache is null after
 * onDestroy.
 */
public class AudioCacheService extends Service implements ItemCallbacks {
    /**
     * Wall-clock millis of the latest item change, completed load or merge; statusCallback and the
     * loader receiver set it, and hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from savingTime when a SAVED broadcast matches the save in progress; 0 until the
     * first save completes.
     */
    private long lastSaveTime;
    /**
     * Time startSaving launched the save now in progress; copied to lastSaveTime if that save
     * succeeds.
     */
    private long savingTime;
    /**
     * Name of the cache file currentCache belongs to, empty until setCurrent or switchCache names
     * it; used as the fallback name for SAVE_CACHE and LOAD_CACHE and tagged on each download so
     * receivers can tell whether a result belongs to the current cache.
     */
    private String currentFilename = "";
    /**
     * When non-empty, loadFile is called on this name after the save in progress succeeds, is
     * cancelled or fails; loadFile and the LOADED handler clear it when they handle the same name.
     */
    private String queuedFilename = "";
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used to create the notification channel and to update the download notification with
     * progress.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so successive downloads update the same
     * notification content.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each receiver is registered in onCreate only if not already held and unregistered and nulled
     * in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now running, or "" when none; startSaving will not start a second save
     * under the same name, and saver broadcasts are ignored unless their FILENAME equals it. It is
     * null until onCreate sets it.
     */
    private String savingFilename;
    /**
     * Name of the load now running, or "" when none; loadFile skips a name equal to it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are ignored unless they match it.
     */
    private String loadingFilename;
    /**
     * URLs whose download was started or reported as running and has not finished; created on
     * first add and set back to null when emptied, which is why every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * How many downloads hold the foreground notification; raised in startForegroundNotification,
     * lowered on every end of a download, clamped at 0, and stopForeground runs when it reaches 0.
     * Example: two downloads give 2, the first finishing gives 1 and the notification stays.
     */
    private int activeDownloads;
    /**
     * Process-wide registry of cache maps by filename, created on first putCache as a
     * ConcurrentHashMap; being static it outlives a single service instance and is how the saver
     * and loader reach a map by its name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Given to each AudioCacheMap this service creates or adopts; turns the map's own delete
     * results into DELETED broadcasts or an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        public final void onDeleteResult(String fromUrl, String toPath, boolean success) {
            if(success) {
                broadcastDeleted(fromUrl, toPath);
            }
            else {
                // The message comes from a string resource formatted with the path that could not
                // be deleted.
                broadcastErrorMessage(fromUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initialisers run in declaration order, so deleteListener above is already assigned
     * here; moving this line above it would hand the map a null listener. statusCallback is
     * declared below and is still null at this point, which is why onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
    /**
     * Attached as each adopted map's statusListener: stamps lastChangeTime, which makes the cache
     * dirty, broadcasts STATUS_CHANGE with the state's enum name and the URL, and then forwards to
     * statusListener when one is set.
     */
    private ItemLoadListener statusCallback = new ItemLoadListener() {

        public final void onItemChanged(String url, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("net.mivorio.dev127586.app689033.extra.STATUS", status.name());
            statusIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if(AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onItemChanged(url, status);
            }

        }
    };
    /**
     * Optional extra listener that statusCallback forwards item changes to when it is non-null.
     */
    private ItemLoadListener statusListener;

    /**
     * The first constructor argument for each AudioCacheMap built here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Must be balanced by exactly one decrement when that download ends, through
     * stopForegroundNotification or a receiver, or the service would stay in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.activeDownloads;
        // Reuses the same notification id for every download, so a second call replaces the
        // notification rather than adding one.
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored; a null cache removes the entry for that name instead of
     * storing null, since ConcurrentHashMap rejects null values.
     */
    public static void putCache(String cacheFilename, AudioCacheMap cache) {
        if(cacheFilename != null && cacheFilename.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if(caches != null) {
                if(cache != null) {
                    caches.put(cacheFilename, cache);
                } else {
                    caches.remove(cacheFilename);
                }
            }
        }

    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String cacheFilename) {
        return cacheFilename != null && cacheFilename.length() > 0 && caches != null?caches.get(cacheFilename):null;
    }

    /**
     * Hands bound clients a binder around this instance so they can call its public methods
     * directly.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the "audio_cache" id here must match
        // the one used in getNotificationBuilder, and the channel is kept quiet: low importance,
        // hidden on the lock screen, no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(audioCacheChannel);
        }

        // The field initialiser normally supplies a map already; this replaces it only if it is
        // null or the shared EMPTY sentinel.
        if(this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // Done here rather than at field initialisation because statusCallback is not yet assigned
        // when currentCache is built.
        this.currentCache.statusListener = this.statusCallback;
        IntentFilter intentFilter;
        if(this.downloaderReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev127586.app689033.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev127586.app689033.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.FileDownloader.broadcast.ERROR");
            // Outgoing broadcasts in this app add CATEGORY_DEFAULT; the filter lists it so those
            // intents still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if(this.saverReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Reset to "" so later equals checks against it do not see null.
                this.savingFilename = "";
            }
        }

        if(this.loaderReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }

        if(this.updaterReceiver == null) {
            intentFilter = new IntentFilter("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so results of downloads, loads or the save started below
     * are not handled by this dying instance.
     */
    public void onDestroy() {
        if(this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if(this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFilename here also lets saveIfChanged below start a save even if one
            // with the same name was running.
            this.savingFilename = "";
        }

        if(this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if(this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // startSaving registers the map in the static registry before the saver starts, so the
        // saver can still reach it after currentCache is nulled below.
        this.saveIfChanged();
        if(this.currentCache != null) {
            // The map may stay in the static registry; detaching the listeners stops it calling
            // back into a destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }

        this.currentCache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only cause the service to be started,
     * and any other action is ignored. The intent and its action are dereferenced without a null
     * check.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.START")) {
            ;
        } else if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
            // An empty or absent FILENAME extra falls back to the current cache's name; if both
            // are empty, saveFile and loadFile do nothing.
            if((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                cacheFilename = this.currentFilename;
            }

            // ONLY_IF_CHANGED false or absent always requests a save; true requests one only when
            // hasUnsavedChanges reports a change. startSaving can still refuse, for an empty name
            // or a save already running under it.
            if(!intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveFile(cacheFilename);
            }
        } else if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
            if((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                cacheFilename = this.currentFilename;
            }

            this.loadFile(cacheFilename);
        } else if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.SET_ITEM")) {
            ;
        } else if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false);
            // Optional PendingIntent sent once the audio is available, either at once if already
            // cached or when the download finishes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("net.mivorio.dev127586.app689033.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
            this.deleteItem(fromUri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename;
     * startSaving registers the map under that name first.
     */
    private void saveFile(String cacheFilename) {
        this.startSaving(cacheFilename, this.currentCache);
    }

    /**
     * Ignores null or empty names and a name already being loaded; the result arrives later as an
     * AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver.
     */
    final void loadFile(String cacheFilename) {
        if(cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
            this.loadingFilename = cacheFilename;
            this.startService(loadIntent);
            // A queued name that is being loaded now no longer needs to wait for a save.
            if(cacheFilename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }

    }

    /**
     * Saves under currentFilename only when a change came after the last completed save; called
     * when downloads drop to zero and from onDestroy.
     */
    private void saveIfChanged() {
        if(this.hasUnsavedChanges()) {
            this.startSaving(this.currentFilename, this.currentCache);
        }

    }

    private boolean hasUnsavedChanges() {
        // Change and save times are wall-clock millis. A change made after the last completed
        // save started marks the cache dirty. Both start at 0, so a fresh service has no unsaved
        // changes.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Reads the "notfound_" plus filename flag from the private "AudioCacheService" preferences,
     * written by markNotFound; a null or empty name always yields false.
     */
    private static boolean isNotFound(Context context, String cacheFilename) {
        boolean notFound = false;
        if(cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                notFound = prefs.getBoolean("notfound_" + cacheFilename, false);
            }
        }

        return notFound;
    }

    /**
     * False for a null URL or when no downloads are tracked.
     */
    final boolean isPending(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * ArraySet holds each URL once, so adding one already present, as the DOWNLOADING handler may
     * do, changes nothing.
     */
    private void addPendingDownload(String url) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(url);
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Flags a cache file so mergeAndDelete skips it from then on; apply() writes asynchronously,
     * and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if(cacheFilename != null && cacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + cacheFilename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * The saver is given only the filename, so the map is registered under that name first; the
     * save start time is kept so lastSaveTime reflects when the save began, not when it finished.
     */
    private void startSaving(String cacheFilename, AudioCacheMap cache) {
        if(cacheFilename != null && cacheFilename.length() > 0 && cache != null && !cacheFilename.equals(this.savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(cacheFilename, cache);
            saveIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
            this.savingFilename = cacheFilename;
            this.savingTime = System.currentTimeMillis();
            // Started with ContextCompat.startForegroundService, which uses startForegroundService
            // from Android O on and plain startService below.
            ContextCompat.startForegroundService(this, saveIntent);
        }

    }

    /**
     * Makes the map registered under cacheFilename current. If none is registered, a fresh empty
     * map becomes current and a load is requested; when LOADED arrives for that name, switchCache
     * runs again with copyItems true. Otherwise the registered map is rewired to this service's
     * listeners and, with copyItems, the current map's entries are merged into it.
     */
    private void switchCache(String cacheFilename, boolean copyItems) {
        AudioCacheMap cache = getCache(cacheFilename);
        if(cache == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.statusCallback;
            putCache(cacheFilename, this.currentCache);
            this.loadFile(cacheFilename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.statusCallback;
            // Merging a map into itself is skipped.
            if(copyItems && this.currentCache != null && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }

            this.currentCache = cache;
        }

        // Set after the map switch in both branches, so receivers comparing names see the new
        // cache.
        this.currentFilename = cacheFilename;
    }

    /**
     * Registers and saves the outgoing map under its own name before setCurrent switches away from
     * it.
     */
    private void saveCurrent() {
        putCache(this.currentFilename, this.currentCache);
        this.saveFile(this.currentFilename);
    }

    /**
     * Built once on the application context with the "audio_cache" channel; setOnlyAlertOnce stops
     * progress updates from alerting again, and setOngoing keeps the user from dismissing it
     * during downloads.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(this.notificationBuilder == null) {
            String statusText = this.getString(R.string.status_downloading);
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(statusText).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Tells listeners that a download request was met by a file already on disk, with its URL and
     * path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", fromUri);
        alreadyIntent.putExtra("net.mivorio.dev127586.app689033.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(alreadyIntent);
    }

    /**
     * Forwards to the current map; after onDestroy nulls currentCache the progress is dropped.
     */
    public final void setProgress(String url, int progress) {
        if(this.currentCache != null) {
            this.currentCache.setProgress(url, progress);
        }
    }

    public final void setItemProgressAndState(String url, int progress, CacheState state) {
        if(this.currentCache != null) {
            this.currentCache.setProgressAndState(url, progress, state);
        }
    }

    /**
     * Sent for downloads of the current cache and, through the updater receiver, for those
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("net.mivorio.dev127586.app689033.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * State changes go through the map, whose statusListener then broadcasts STATUS_CHANGE and
     * marks the cache dirty.
     */
    public final void setItemStatus(String url, CacheState state) {
        if(this.currentCache != null) {
            this.currentCache.setState(url, state);
        }
    }

    public final void setItemDownloaded(String url, boolean downloaded) {
        if(this.currentCache != null) {
            this.currentCache.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or a download was
     * started; false for a null or empty URL, no current map, or unwritable storage. Example: a
     * cached URL with overwrite false and an existing file gives READY, ALREADY_IN_CACHE and true
     * without starting FileDownloader.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URL returns before the counter is raised, so a repeat request adds no
        // second notification or count.
        if(this.isPending(url)) {
            return true;
        }

        // The notification is shown before the checks below, so the two early returns give the
        // count back.
        this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
        if(this.currentCache != null && url != null && url.length() > 0) {
            // A URL marked downloaded whose file is gone falls through and is downloaded again to
            // a newly created path.
            if(!overwrite && this.currentCache.isDownloaded(url)) {
                String cachedPath = this.currentCache.getPath(url);
                if(new File(cachedPath).exists()) {
                    this.currentCache.setState(url, CacheState.READY);
                    this.broadcastAlreadyInCache(url, cachedPath);
                    this.stopForegroundNotification();
                    // With nothing to download, the autoplay intent is sent at once; a cancelled
                    // PendingIntent is ignored.
                    if(autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException errCancel) {
                            ;
                        }
                    }
                    return true;
                }
            }

            // With storage not writable no state changes are made and the method ends at the false
            // return.
            if(StorageUtils.isWritable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can act on the
                // item before DOWNLOADING arrives.
                this.currentCache.setState(url, CacheState.QUEUED);
                // The cache directory is created if missing; the mkdirs result is not checked.
                new File(this.currentCache.getDirectory()).mkdirs();
                // A new path is created and stored on the item, then read back for the TO_PATH
                // extra.
                String newPath = this.currentCache.createPath(url);
                this.currentCache.setPath(url, newPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", url);
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.TO_PATH", this.currentCache.getPath(url));
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache it was started for, so FileDownloaderReceiver
                // can hand the result to AudioCacheUpdater if the current cache has changed
                // meanwhile.
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("net.mivorio.dev127586.app689033.extra.OVERWRITE", false);
                // The downloader is told to accept audio types and to refuse text/html responses.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("net.mivorio.dev127586.app689033.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(downloadIntent);
                // Marked pending so repeated requests return early and the end-of-download
                // handlers decrement the counter for it.
                this.addPendingDownload(url);
                return true;
            }
        }

        // Gives back the count taken above when nothing was started.
        this.stopForegroundNotification();
        return false;
    }

    /**
     * Lowers the download count and leaves the foreground, removing the notification, once none
     * remain; the clamp keeps an extra decrement from pushing the count below 0.
     */
    private void stopForegroundNotification() {
        if(--this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.stopForeground(true);
        }
    }

    /**
     * The full path of a file in the cache directory, from a cache item's file name.
     */
    public final String getFilePath(String fileName) {
        // With no current map the directory is "", and File then resolves the name against the
        // platform's default directory.
        return new File(this.getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        if(this.currentCache != null) {
            return this.currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Used both by deleteListener for deletes done by the map and by deleteItem for deletes it
     * runs itself.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("net.mivorio.dev127586.app689033.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a load, save or
     * download fails without a message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, whose LOADED result
     * merges it into the current cache; names flagged not found and the current name are skipped.
     * loadingFilename is not set, so this does not block a normal load. A null name throws.
     */
    public final void mergeAndDelete(String cacheFilename) {
        if(cacheFilename.length() > 0 && !isNotFound(this, cacheFilename) && !cacheFilename.equals(this.currentFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
            loadIntent.putExtra("net.mivorio.dev127586.app689033.extra.MERGE_AND_DELETE", true);
            this.startService(loadIntent);
        }
    }

    /**
     * Carries a readable message and the URL or file it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Three cases: the same name does nothing; no name yet adopts the target cache and carries the
     * unnamed map's entries into it; otherwise the current cache is saved under its own name and
     * the target is adopted without merging. Example: current "a" with items, setCurrent("b")
     * saves "a", then loads "b" if it is not registered. An empty name does nothing and a null
     * name throws.
     */
    public final void setCurrent(String cacheFilename) {
        if(cacheFilename.length() > 0) {
            if(this.currentCache != null) {
                if(cacheFilename.equals(this.currentFilename)) {
                    return;
                }

                // The current map has no name to save under, so its entries are merged into the
                // target instead of being saved.
                if(this.currentFilename == null || this.currentFilename.length() <= 0) {
                    this.switchCache(cacheFilename, true);
                    return;
                }

                this.saveCurrent();
            }

            // Also reached when there is no current map at all.
            this.switchCache(cacheFilename, false);
        }
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadItem(String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are cancelled; the count and pending set are
     * updated later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if(this.currentCache != null && url != null && url.length() > 0) {
            CacheState state = this.currentCache.getState(url);
            if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.mivorio.dev127586.app689033.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", url);
                cancelIntent.putExtra("net.mivorio.dev127586.app689033.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, even if the file delete later fails, which is
     * reported by an ERROR broadcast; returns false for no map, an empty URL, unwritable storage,
     * or an item not marked downloaded.
     */
    public final boolean deleteItem(final String url) {
        if(this.currentCache != null && url != null && url.length() > 0 && StorageUtils.isWritable() && this.currentCache.isDownloaded(url)) {
            final String path = this.currentCache.getPath(url);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // FileDeleteTask deletes off the calling thread, and its listener updates the
                    // item only on success; on failure the item stays marked downloaded.
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        public final void onFinished(boolean success) {
                            if(success) {
                                AudioCacheService.this.currentCache.setDownloaded(url, false);
                                AudioCacheService.this.currentCache.setState(url, CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                                return;
                            }

                            AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the item is only reset, with no DELETED
                    // broadcast.
                    this.currentCache.setDownloaded(url, false);
                    this.currentCache.setState(url, CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * CacheItem.empty() stands in when there is no current map.
     */
    public final CacheItem getItem(String url) {
        if(this.currentCache != null) {
            return this.currentCache.getItem(url);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if(this.currentCache != null) {
            return this.currentCache.contains(url);
        }

        return false;
    }

    public final boolean isDownloaded(String url) {
        if(this.currentCache != null) {
            return this.currentCache.isDownloaded(url);
        }

        return false;
    }

    public final String getPath(String url) {
        if(this.currentCache != null) {
            return this.currentCache.getPath(url);
        }

        return "";
    }

    public final String getFileName(String url) {
        if(this.currentCache != null) {
            return this.currentCache.getFileName(url);
        }

        return "";
    }

    /**
     * Sent when a plain load of the current cache completes or a merge succeeds, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String cacheFilename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; listeners tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(String cacheFilename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Handles results from AudioCacheUpdater, started by FileDownloaderReceiver for downloads that
     * belong to a cache other than the current one; the KEY extra carries the URL and PATH the
     * file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            String path;
            if("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.KEY");
                if(url != null && url.length() > 0) {
                    path = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.PATH");
                    // Autoplay is honoured here too, so a download that finished after the user
                    // switched caches can still play.
                    if(intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException errCancel) {
                                ;
                            }
                        }
                    }

                    // A pending URL also gives back its share of the download count; when the
                    // count reaches zero the cache is saved if changed and the foreground
                    // notification removed. A URL not pending only gets its DOWNLOADED broadcast.
                    if(AudioCacheService.this.isPending(url)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(url, path);
                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates change nothing unless the URL is pending; then they
                // only release the pending entry and the count.
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.KEY");
                if(url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.KEY");
                if(url != null && url.length() > 0 && AudioCacheService.this.isPending(url)) {
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if(AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Exactly one of the action blocks below matches, although they are separate if statements. A
     * result is handled for the current map when its AUDIO_CACHE_FILENAME equals currentFilename
     * or the current map already contains the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            String url;
            String toPath;
            long progressBytes;
            long progressTotal;
            String filename;
            if("net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
                // URL null or empty, or unknown to the current cache under another cache's tag:
                // the DOWNLOADING broadcast is dropped.
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(url))) {
                    toPath = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setState(url, CacheState.DOWNLOADING);
                    // Marks the URL pending in case it was not, so the end-of-download handlers
                    // will decrement the count for it.
                    AudioCacheService.this.addPendingDownload(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("net.mivorio.dev127586.app689033.extra.FROM_URI", url);
                    downloadingIntent.putExtra("net.mivorio.dev127586.app689033.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(url))) {
                    toPath = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.TO_PATH");
                    // The downloaded flag is set before the state, so listeners reacting to the
                    // DOWNLOADED status already see the item as downloaded.
                    AudioCacheService.this.currentCache.setDownloaded(url, true);
                    AudioCacheService.this.currentCache.setState(url, CacheState.DOWNLOADED);
                    if(intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev127586.app689033.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException errCancel) {
                                ;
                            }
                        }
                    }

                    // Computed before the URL is removed from the pending set, since afterwards
                    // isPending would always be false.
                    boolean decrementCount = isCurrentCache || AudioCacheService.this.isPending(url);
                    if(AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);
                        if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(url, toPath);
                    if(decrementCount) {
                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file: let the updater record it there
                if(!isCurrentCache) {
                    // Runs even when the block above has already updated the current map for a URL
                    // it contains, so such a download is recorded in both caches.
                    toPath = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.TO_PATH");
                    if(cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        // All of the downloader's extras are copied, then the cache name, KEY and
                        // PATH are set for the updater; its outcome comes back as an
                        // AudioCacheUpdater broadcast handled above.
                        Intent updateIntent = new Intent("net.mivorio.dev127586.app689033.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra("net.mivorio.dev127586.app689033.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updateIntent.putExtra("net.mivorio.dev127586.app689033.extra.KEY", url);
                        updateIntent.putExtra("net.mivorio.dev127586.app689033.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if("net.mivorio.dev127586.app689033.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(url))) {
                    progressBytes = intent.getLongExtra("net.mivorio.dev127586.app689033.extra.PROGRESS_BYTES", 0L);
                    progressTotal = intent.getLongExtra("net.mivorio.dev127586.app689033.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.TO_PATH");
                    // The notification shows only the last path segment, split on '/' or, failing
                    // that, '\\'. Example: "/data/cache/a1.mp3" shows "a1.mp3"; a path with
                    // neither separator is shown whole.
                    filename = "";
                    if(path != null) {
                        int lastSlash = path.lastIndexOf('/');
                        if(lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }

                        if(lastSlash >= 0) {
                            filename = path.substring(lastSlash + 1);
                        } else {
                            filename = path;
                        }
                    }

                    // Byte counts are cast to int for the progress bar; a total of 0 with
                    // indeterminate false shows no progress bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int)progressTotal, (int)progressBytes, false).build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("net.mivorio.dev127586.app689033.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(url))) {
                    // The item is marked CANCELLED even when the counters are left alone.
                    AudioCacheService.this.currentCache.setState(url, CacheState.CANCELLED);
                    // Only downloads tagged for the current cache or still pending give back their
                    // count, so one counted download is not decremented twice.
                    if(isCurrentCache || AudioCacheService.this.isPending(url)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if("net.mivorio.dev127586.app689033.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FROM_URI");
                if(url != null && url.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.contains(url))) {
                    AudioCacheService.this.currentCache.setState(url, CacheState.ERROR);
                    // When the downloader sent a message it is passed on; otherwise the generic
                    // error broadcast is sent.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text is sent in the ERROR_MESSAGE extra, as broadcastErrorMessage
                        // does.
                        errorIntent.putExtra("net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if(isCurrentCache || AudioCacheService.this.isPending(url)) {
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        --AudioCacheService.this.activeDownloads;
                        if(AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results for both plain loads and MERGE_AND_DELETE loads started by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename;
            if("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                if(cacheFilename != null && cacheFilename.length() > 0) {
                    // In merge mode the loaded map replaces the current one but is registered
                    // under the current filename. Its own file is deleted and marked not-found, so
                    // a later mergeAndDelete call for it is skipped.
                    if(intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.MERGE_AND_DELETE", false)) {
                        // Stays false when the name is current or nothing is registered under it,
                        // and then no LOADED broadcast is sent.
                        boolean merged = false;
                        if(cacheFilename != null && cacheFilename.length() > 0) {
                            if(!cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                                // The loaded map is looked up in the static registry by the loaded
                                // file's name.
                                AudioCacheMap newCache = AudioCacheService.getCache(cacheFilename);
                                if(newCache != null) {
                                    // Adopt the loaded cache with the current entries merged in, then delete its file
                                    if(newCache != null) {
                                        newCache.deleteListener = AudioCacheService.this.deleteListener;
                                        newCache.statusListener = AudioCacheService.this.statusCallback;
                                        if(newCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                            newCache.mergeFrom(AudioCacheService.this.currentCache);
                                        }

                                        // The loaded map now replaces the current one but is
                                        // registered under currentFilename, so later saves write
                                        // the merged data to the current file.
                                        AudioCacheService.this.currentCache = newCache;
                                        AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                    }

                                    // The loaded cache's own file in the app's private files
                                    // directory is deleted asynchronously; the result is ignored.
                                    File file = AudioCacheService.this.getFileStreamPath(cacheFilename);
                                    String filePath = file.getAbsolutePath();
                                    if(file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.Listener() {
                                            public final void onFinished(boolean success) {
                                            }
                                        }).execute(filePath);
                                    }

                                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);
                                    // The registry entry for the merged-away file is removed.
                                    if(cacheFilename != null && cacheFilename.length() > 0 && AudioCacheService.caches != null) {
                                        AudioCacheService.caches.remove(cacheFilename);
                                    }

                                    merged = true;
                                }
                            }
                        }

                        if(merged) {
                            // Marks the merged cache dirty, so the next saveIfChanged writes it
                            // under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheFilename);
                        }
                    } else if(cacheFilename.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the registered map for this name and merges the entries the
                        // current map gathered while the load ran.
                        AudioCacheService.this.switchCache(cacheFilename, true);
                        if(cacheFilename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        // Marks the result dirty so the merged entries are saved later.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheFilename);
                        AudioCacheService.this.loadingFilename = "";
                    }

                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the tracked load is reported and clears loadingFilename.
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                if(cacheFilename != null && cacheFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(cacheFilename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                // In merge mode a missing file is flagged so mergeAndDelete will not ask for it
                // again; otherwise a missing file for the tracked load is reported as a generic
                // error.
                if(intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);
                } else if(cacheFilename != null && cacheFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                // Merge-mode load errors produce no broadcast and leave no flag, so the merge can
                // be requested again.
                if(!intent.getBooleanExtra("net.mivorio.dev127586.app689033.extra.MERGE_AND_DELETE", false) && cacheFilename != null && cacheFilename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results only for the save in progress; each outcome clears
     * savingFilename and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename;
            if("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                if(cacheFilename != null && cacheFilename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is when this save started, so a change made while it ran still
                    // makes hasUnsavedChanges true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("net.mivorio.dev127586.app689033.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", cacheFilename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // The queued name is cleared even if loadFile skips it because the same name
                    // is already loading.
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                if(cacheFilename != null && cacheFilename.equals(AudioCacheService.this.savingFilename)) {
                    // Reported with the same CANCELLED broadcast as a cancelled load.
                    AudioCacheService.this.broadcastCancelled(cacheFilename);
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if("net.mivorio.dev127586.app689033.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                cacheFilename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
                if(cacheFilename != null && cacheFilename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is not updated, so the cache stays dirty and saveIfChanged will
                    // try again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if(AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }

        }
    }
}
