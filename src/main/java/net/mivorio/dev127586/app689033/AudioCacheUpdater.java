/*
 * Marks one entry of a stored audio cache map as downloaded. For a SET_DOWNLOADED request it loads
 * the map from the named file, records the path, downloaded flag and DOWNLOADED state under the
 * key, and saves the map back. Each outcome goes out as a local broadcast whose action is the
 * class name plus .broadcast.SAVED, .CANCELLED or .ERROR, and which carries the request's extras.
 * onStartCommand runs on the main thread for each request before IntentService queues it for
 * onHandleIntent on the worker thread. It also handles CANCEL there, so the task and foreground
 * fields are shared between the two threads.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    /**
     * Holds the load or save now running, or null between steps, so that onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private Controller task;
    /**
     * True while startForeground is in effect, which happens only on Android O and later;
     * whichever of onHandleIntent, CANCEL or onDestroy stops the foreground first clears it.
     */
    private boolean foreground;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(getClass().getName() + ".broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) cancelledIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(cancelledIntent);
    }

    private void sendErrorBroadcast(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getClass().getName() + ".broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras with an Intent copies that intent's extras, so ERROR listeners get the same
        // keys as the other broadcasts.
        if (intent != null) errorIntent.putExtras(intent);
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any request reaches onStartCommand or onHandleIntent, so
        // broadcaster is always set by the time a broadcast is sent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from O onward; earlier versions never go foreground,
        // because onStartCommand has the same guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            // Secret lock-screen visibility and no badge, lights or vibration keep the short save
            // notification quiet.
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the active task lets a load or save still running on the worker thread see the
        // cancellation.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every exit of this block still leaves the foreground state below
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {

                final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // All three extras must be non-empty; the first missing one sends ERROR, and
                // nothing is loaded or saved.
                if (fileName == null || fileName.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                final String url = intent.getStringExtra(EXTRA_KEY);
                if (url == null || url.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0) {
                    sendErrorBroadcast(intent);
                    break handle;
                }
                // A fresh task is assigned to the field so a CANCEL arriving in onStartCommand can
                // cancel it while the load runs.
                AudioCacheMap map = new AudioCacheMap();
                task = new DownloadTask();
                try {
                    map.load(this, fileName, task);
                    // A cancelled load leaves the map unsaved.
                    if (task != null && task.isCancelled()) {
                        sendCancelledBroadcast(intent);
                        task = null;
                        break handle;
                    }
                    task = null;
                } catch (FileNotFoundException fnf) {
                    // ignore
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    sendErrorBroadcast(intent);
                    task = null;
                    break handle;
                }

                // All three setters key the entry by the EXTRA_KEY value, held here in url.
                map.setPath(url, path);
                map.setDownloaded(url, true);
                map.setState(url, CacheItem.CacheState.DOWNLOADED);
                if (fileName != null && fileName.length() > 0) {
                    task = new DownloadTask();
                    try {
                        map.save(this, fileName, task);
                        // A cancelled save sends CANCELLED and leaves the task in the field;
                        // onDestroy cancels it.
                        if (task.isCancelled()) {
                            sendCancelledBroadcast(intent);
                            break handle;
                        }
                        task = null;
                        // SAVED is sent only after a save that neither was cancelled nor threw
                        // IOException.
                        Intent savedIntent = new Intent();
                        savedIntent.setAction(getClass().getName() + ".broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) savedIntent.putExtras(intent.getExtras());
                        broadcaster.sendBroadcast(savedIntent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        sendErrorBroadcast(intent);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing, handled in onStartCommand
            }
        }
        // Reached after every request, including errors and cancellations, so the notification
        // goes away once each queued item is handled.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every request, CANCEL included, puts the service in the foreground; a CANCEL undoes
            // this at once below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(android.app.Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            final String action = intent.getAction();
            // CANCEL has to act here because the worker thread is busy with the running request
            // and would reach a queued CANCEL only after it ends. Cancelling the task lets the
            // load or save stop, and stopSelf then ends the service.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (task != null) {
                    task.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev127586.app689033.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL = "net.mivorio.dev127586.app689033.AudioCacheUpdater.action.CANCEL";
    private static final String EXTRA_KEY = "net.mivorio.dev127586.app689033.extra.KEY";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev127586.app689033.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "net.mivorio.dev127586.app689033.extra.PATH";

}
