/*
 * Downloads one URL at a time to a file on IntentService's worker thread and reports each stage as
 * a local broadcast. onHandleIntent reads the request and calls downloadFile, which holds a Wi-Fi
 * lock, hands the transfer to UrlDownloader and gets progress back through a DownloadCallback.
 * Cancel requests are checked in onStartCommand on the main thread, which sets the shared
 * cancelled flags that the worker reads. Each broadcast copies the extras of the intent passed to
 * it, then adds the source URI and stage-specific values.
 */
package net.mivorio.dev127586.app689033;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "net.mivorio.dev127586.app689033.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "net.mivorio.dev127586.app689033.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev127586.app689033.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev127586.app689033.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev127586.app689033.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev127586.app689033.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev127586.app689033.extra.TIMESTAMP";

    /**
     * These fields are written on the worker thread and read by onStartCommand on the main thread,
     * hence volatile. lastTimestamp and currentUri identify the running request that a cancel must
     * match.
     */
    private volatile long lastTimestamp;
    private volatile String currentUri;
    private volatile boolean cancelled;

    public static final String BROADCAST_PROGRESS = "net.mivorio.dev127586.app689033.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev127586.app689033.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev127586.app689033.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev127586.app689033.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev127586.app689033.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev127586.app689033.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev127586.app689033.extra.ERROR_MESSAGE";

    /**
     * Obtained in onCreate, before any intent is handled. All five broadcast kinds go through it,
     * so they stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Listener for the download in progress, replaced for each download. Cancel paths also set its
     * own flag because onProgress reports that flag, not the service's.
     */
    DownloadCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0, and a 0 on either side counts as current.
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean currentRequest;
                currentRequest = requestTimestamp == 0 || lastTimestamp == 0 || requestTimestamp >= lastTimestamp;
                // && binds tighter than ||, so a null URI cancels whatever is running. A given URI
                // must be non-empty, equal currentUri and be current. For example, a cancel
                // stamped 5 while the running request is stamped 7 is ignored, but one stamped 7
                // or 9 cancels it.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(currentUri) && currentRequest) {
                    cancelled = true;
                    if (progressCallback != null) {
                        progressCallback.cancelled = true;
                    }
                    // Sent with the cancel intent's extras. onHandleIntent sends another cancelled
                    // broadcast, with the download's extras, if downloadFile returns with the flag
                    // set.
                    sendCancelledBroadcast(currentUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are still passed on and queued, so the start id is counted; onHandleIntent
        // then skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running callback, so a download still on the worker
        // thread sees the stop through onProgress.
        cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Handled in onStartCommand
            return;
        }
        // Recorded before the download starts so a cancel arriving meanwhile can be matched
        // against this request.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default; with false, an existing target is reported as downloaded
        // without being fetched.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over a result, so a cancelled broadcast is sent even if a file
            // came back. A null result without a cancel sends nothing here, because downloadFile
            // has already broadcast the error.
            if (cancelled) {
                sendCancelledBroadcast(currentUri, intent);
            } else if (downloadedFile != null) {
                sendDownloadedBroadcast(currentUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Resolves the target file, fetches fromUri into it and returns it, or returns null after an
     * IOException. A directory target gets a file name guessed from the URL. Sends DOWNLOADING
     * before the transfer and ERROR on failure.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File downloadedFile = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null,null);
                if (filename == null) {
                    // This is not an IOException, so the catch below does not handle it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");
                try {
                    // A lock that is not reference counted is freed by one release, which the
                    // finally block does only while it is held.
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A lock that cannot be acquired is only logged, and the download
                            // still proceeds.
                            e.printStackTrace();
                        }
                    }
                    String toPathActual = toFile.getAbsolutePath();
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_DOWNLOADING);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null) {
                        // The caller's extras are copied first, so the URI and resolved path put
                        // next override any values with the same keys.
                        localIntent.putExtras(originalIntent.getExtras());
                    }
                    localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    // This is the resolved file path, which differs from the requested one when a
                    // directory was given.
                    localIntent.putExtra(EXTRA_TO_PATH, toPathActual);
                    broadcastManager.sendBroadcast(localIntent);
                    // The callback gets a copy of the request so progress broadcasts carry its
                    // extras. Assigning the field before the transfer lets the cancel paths reach
                    // this callback.
                    progressCallback = new DownloadCallback(fromUri, new Intent(originalIntent));
                    UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                    downloadedFile = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The message may be null. downloadedFile stays null, so onHandleIntent sends
                    // no downloaded broadcast.
                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // File is already downloaded; just pretend we downloaded and saved it now.
                downloadedFile = toFile;
            }
        }

        return downloadedFile;
    }

    /**
     * Turns UrlDownloader progress into PROGRESS broadcasts and carries the per-download cancel
     * flag back to it.
     */
    final class DownloadCallback implements UrlDownloader.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written on the main thread by the cancel paths and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast; the return value tells UrlDownloader
            // whether cancellation was requested.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until UrlDownloader calls this, so earlier progress broadcasts report a
            // total of 0 and chunk sizing uses the floor.
            this.totalBytes = totalBytes;
        }

        /**
         * With a 100 MiB total, 5% of 104857600 is 5242880, giving 5 MiB chunks. A 10 MiB total
         * gives 524288, below the 2097152-byte floor, so 2 MiB is used. An unknown total of 0 also
         * gives 2 MiB.
         */
        @Override
        public final int getChunkSize() {
            // Chunk size is 1/20th of the total expected size, but at least 2MiB
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }
    }

    /**
     * Each send helper starts a fresh intent, copies the request's extras, then sets the
     * action-specific values so they take precedence.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String savedTo, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_TO_PATH, savedTo);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * errorMessage may be null, for example when an IOException has no message.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            localIntent.putExtras(originalIntent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(localIntent);
    }
}
