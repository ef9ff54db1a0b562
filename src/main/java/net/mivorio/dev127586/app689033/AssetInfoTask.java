/*
 * Reads the tags of one asset on the AsyncTask worker and hands the listener a TrackInfo on the
 * main thread, or null when the source cannot be read. Try-with-resources closes the descriptor,
 * and the finally block releases the retriever on success and failure alike.
 */
package net.mivorio.dev127586.app689033;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset off the main thread and closes its descriptor.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; its start offset and length point the retriever at
        // one asset inside the app's packed file.
        try (AssetFileDescriptor afd = descriptors[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * An IOException from release is swallowed because the retriever is not used again.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
