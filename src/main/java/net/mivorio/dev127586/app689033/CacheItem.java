package net.mivorio.dev127586.app689033;

/**
 * One entry of the audio cache: what happens to a track's download and playback, and where its
 * downloaded file is.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The file's name inside the cache directory. */
    public String fileName = "";
    String path = "";
    /** The saved playback progress. */
    int progress;

    /**
     * A fresh entry: state NONE, not downloaded, no file name or path, no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the strings are shared, which Java's immutable strings allow.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
