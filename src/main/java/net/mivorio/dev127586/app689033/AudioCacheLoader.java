/*
 * Handles each request on the IntentService worker thread by reading the named file into a new
 * AudioCacheMap. The map is registered only when the read finished without being cancelled. The
 * result is broadcast under an action built from the class name, ".broadcast." and the result
 * word. The running controller is kept in a volatile field so that onDestroy, on the main thread,
 * can cancel a read that is still going.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an audio cache file on a worker thread and registers the map with AudioCacheService
 * before it broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private volatile Controller task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev127586.app689033.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        task = new DownloadTask();
        String result;
        try {
            map.load(this, filename, task);
            // A cancelled read leaves a partial map, so that map is not registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        task = null;
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including the file name, is sent back with the result.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
