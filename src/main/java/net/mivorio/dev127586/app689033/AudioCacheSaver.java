/*
 * Handles each save request on the IntentService worker against the map AudioCacheService holds
 * for the file name. A name with no registered map gives ERROR without touching the file. The
 * running controller is kept in a volatile field so onDestroy can cancel a save in progress before
 * the notification is removed. The result is broadcast under the class name, ".broadcast." and the
 * result word, and only the file name goes back.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map that AudioCacheService registered under the requested file name,
 * in the foreground, and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private volatile Controller task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the service must go foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before O the service is not put in the foreground here.
            startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_notification_saving))
                            .setSmallIcon(R.drawable.ic_save_white_24dp)
                            .setShowWhen(false)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            task = new DownloadTask();
            try {
                map.save(this, filename, task);
                // A cancelled save returns from save normally, so the controller is checked
                // afterwards to tell CANCELLED from SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
            // Cleared so that onDestroy does not cancel a controller whose work has finished.
            task = null;
        }
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev127586.app689033.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
