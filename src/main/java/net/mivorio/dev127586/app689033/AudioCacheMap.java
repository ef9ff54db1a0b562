/*
 * Keeps the entries in an access-ordered LinkedHashMap, so each get or put moves that key to the
 * end and the first entry in iteration is the least recently used. Every setter goes through edit,
 * which creates a missing entry through put, so setting a field on a new url can evict old entries
 * before changed reports the state. Each public method that touches the map is synchronized on the
 * instance, and mergeFrom also locks the other map. A saved file holds a count, then the url,
 * state name, downloaded flag, path and progress of each entry.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an entry per track url, at most maxSize of them. When a new entry would pass
 * the limit, the least recently used one is dropped and its downloaded file deleted. It is
 * saved to and loaded from the app's private files, and tells its status listener of every
 * change.
 */
public class AudioCacheMap {
    /**
     * Called after put evicts a downloaded entry that has a non-empty path, with whether its file
     * was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String fromUrl, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    ItemCallbacks.ItemLoadListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * The true flag orders entries by access rather than insertion, and the eviction in put
     * depends on that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the entries of the file; the controller stops the read once it is cancelled.
     */
    public synchronized void load(Context context, String fileName, Controller controller) throws IOException {
        // Entries go straight into the map, not through put, so a load neither evicts past maxSize
        // nor calls either listener. When a read stops on cancel, the entries read so far stay in
        // the map.
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            int count = in.readInt();
            for (int i = 0; i < count && !controller.isCancelled(); i++) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // below turns that into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.path = in.readUTF();
                // The file does not store fileName; it is rebuilt from the path, so /x/a.mp3 gives
                // a.mp3.
                item.fileName = new File(item.path).getName();
                item.progress = in.readInt();
                items.put(url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(fileName + " is not an audio cache", e);
        }
    }

    public synchronized void save(Context context, String fileName, Controller controller) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Entries are written in access order, least recently used first, and load puts them
            // back in file order, so the order survives a save and a load.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (controller.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.path);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Copies the entries of another map into this one; the other map's entries win.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Each entry goes through put, so a merge can evict this map's older entries and
                // delete their files.
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    private void put(String url, CacheItem item) {
        items.put(url, item);
        // Eviction starts at the eldest entry. The entry just added is last, so with maxSize 2 and
        // entries a and b, putting c removes only a. With maxSize 0 the new entry is removed as
        // well.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            String path = dropped.getValue().path;
            if (dropped.getValue().downloaded && path.length() > 0) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(dropped.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * A setter on an unknown url therefore adds a default CacheItem, which can evict another
     * entry. items.get also marks an existing entry as most recently used.
     */
    private CacheItem edit(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem item) {
        if (statusListener != null) {
            statusListener.onItemChanged(url, item.state);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        CacheItem item = edit(url);
        item.progress = progress;
        changed(url, item);
    }

    public synchronized void setProgressAndState(String url, int progress, CacheItem.CacheState state) {
        CacheItem item = edit(url);
        item.progress = progress;
        item.state = state;
        changed(url, item);
    }

    public synchronized void setState(String url, CacheItem.CacheState state) {
        CacheItem item = edit(url);
        item.state = state;
        changed(url, item);
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        CacheItem item = edit(url);
        item.downloaded = downloaded;
        changed(url, item);
    }

    public synchronized void setPath(String url, String path) {
        CacheItem item = edit(url);
        item.path = path;
        item.fileName = new File(path).getName();
        changed(url, item);
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        // A missing url gives NONE rather than null; getPath and getFileName likewise give "", and
        // getItem gives CacheItem.empty().
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache directory in the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev127586.app689033/files/audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after the url, that no file and no entry uses yet.
     */
    public synchronized String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot stays in the base: ".mp3" gets no extension,
        // and its numbered form is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A candidate is skipped if a file already exists there or any entry claims the path, so
        // two downloads not yet on disk do not get the same name. The next tries are
        // track_1_-1.mp3, track_1_-2.mp3 and so on.
        for (int n = 1; file.exists() || isPathInUse(file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
