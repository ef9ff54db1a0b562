/*
 * Reads a track's tags with MediaMetadataRetriever on a worker thread. It passes the resulting
 * TrackInfo, or null on failure, to the listener on the main thread. Only the first uri given to
 * execute is read.
 */
package net.mivorio.dev127586.app689033;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a file or a remote track off the main thread.
 */
public class FileInfoLoader extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoListener listener;

    public FileInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https uris use the overload that takes request headers, here an empty map;
            // anything else is read as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after both the return and the catch, so the retriever goes to
            // AssetInfoTask.release on every path.
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
