/*
 * Holds a screen's tracks together with the current track index, a stored permutation used as play
 * order in shuffle mode, and the repeat mode; next and previous walk that play order.
 * PlaylistBuilder makes a list from resource arrays, optionally fetching remote .m3u or .pls
 * playlists and turning their entries into tracks. build copies the gathered tracks into a new
 * Playlist. PlaylistLoader writes a list to JSON and reads it back lazily, moving through a state
 * field that no step leaves once it is CANCELLED. current is -1 whenever there is no current
 * track.
 */
package net.mivorio.dev127586.app689033;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, play order and modes. The id names the
 * screen's list, so a list rebuilt, expanded, saved or loaded is still the same list.
 */
public class Playlist {
    /**
     * Tag for the warnings logged while building and loading; isDebugEnabled checks debug logging
     * for it.
     */
    private static final String TAG = "Playlist";

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: playback goes on by itself to the next track when one ends.
     */
    public enum PlaylistAutoMode {AUTOMATIC}

    /**
     * MANUAL moves on whatever the repeat mode; COMPLETED, at the end of a track, follows it.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String name;
    public String folder;
    public PlaylistAutoMode autoMode = PlaylistAutoMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Volatile, so a write on one thread is seen by reads on others; it is not saved, and matches
     * ignores it.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Only read after construction in this class; order and current hold indices into it.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indices that starts as 0..n-1. It decides play order only in SHUFFLE
     * mode, and the loader may replace it with a saved order.
     */
    private List<Integer> order;
    /**
     * -1 means no current track; volatile so reads on any thread see the latest move.
     */
    private volatile int current = -1;
    /**
     * Copied from the builder or from the saved JSON; used only by matches and save.
     */
    private long timestamp;
    private final Random random = new Random();

    /**
     * Keeps the given list without copying it and starts order as the identity, e.g. three tracks
     * give [0, 1, 2]; callers set folder, modes and timestamp afterwards.
     */
    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when one of the tracks is a remote playlist that must be fetched and expanded; false as
     * well when the arrays are missing or differ in length.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(trackTypesResId);
            String[] files = resources.getStringArray(trackFilesResId);
            if (types.length != files.length) {
                return false;
            }
            // Stops at the first PLAYLIST entry; each type string must be an exact TrackType
            // constant name for valueOf.
            for (String type : types) {
                if (AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.PLAYLIST) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            return false;
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indices, -1 included, give null instead of throwing, which getCurrentItem
     * relies on when nothing is current.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track instead of clamping, e.g. 5 on a three-track
        // list gives -1.
        current = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public boolean isCurrentIndex(int index) {
        return index == current;
    }

    public boolean isSameList(Playlist other) {
        // Only ids are compared, so a rebuilt or reloaded list with other tracks still counts as
        // the same; a null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Equality of everything that is saved: the same list with the same tracks, modes, order and
     * current track. The player state is left out.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // items.equals relies on AudioItem's equals; order is compared even in SEQUENTIAL mode,
        // where it does not affect play.
        return Objects.equals(id, list.id) && Objects.equals(name, list.name)
                && Objects.equals(folder, list.folder) && autoMode == list.autoMode
                && shuffleMode == list.shuffleMode && repeatMode == list.repeatMode
                && current == list.current && timestamp == list.timestamp
                && items.equals(list.items) && order.equals(list.order);
    }

    /**
     * True when the other list already plays in this list's order, so it needs no new shuffle.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Compares the stored permutations element by element, so two unshuffled lists of equal
        // length also share an order.
        return other == this || (other != null && order.equals(other.order));
    }

    public void shuffle() {
        // Rearranges only order, never items, so every index stays valid and current keeps
        // pointing at the same track.
        Collections.shuffle(order, random);
    }

    public int indexOf(AudioItem item) {
        return item != null ? items.indexOf(item) : -1;
    }

    public int indexOfUri(String uri) {
        // Returns the first case-insensitive match; a null uri gives -1 without scanning, and
        // items with a null uri never match.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equalsIgnoreCase(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The audio cache key of a track, which is its uri.
     */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        // A missing track or a null uri gives the empty string, so the key is never null.
        return item != null && item.uri != null ? item.uri : "";
    }

    /**
     * SHUFFLE returns the stored order itself; otherwise a new identity sequence is built on each
     * call, so the stored order is ignored but kept while shuffle is off.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves back in play order, wrapping from the first track to the last.
     */
    public void previous() {
        List<Integer> sequence = playOrder();
        if (sequence.isEmpty()) {
            current = -1;
            return;
        }
        // indexOf gives -1 when nothing is current, and position <= 0 jumps to the last entry:
        // with sequence [2, 0, 1], current 2 moves to 1, and no current track also moves to 1.
        int position = sequence.indexOf(current);
        current = sequence.get(position <= 0 ? sequence.size() - 1 : position - 1);
    }

    /**
     * Moves on in play order. A manual move wraps to the start; at the end of a track the repeat
     * mode decides, and false means there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        List<Integer> sequence = playOrder();
        if (sequence.isEmpty()) {
            current = -1;
            return false;
        }
        // In ONE_TRACK mode a finished track stays current and true means play it again; a manual
        // move still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        // With no current track indexOf gives -1, so the position becomes 0 and next goes to the
        // first track in play order.
        int position = sequence.indexOf(current) + 1;
        // Past the end: a finished track with repeat OFF returns false and keeps current;
        // ALL_TRACKS or a manual move wraps. E.g. sequence [0, 1, 2], current 2, COMPLETED: OFF
        // returns false, ALL_TRACKS moves to 0.
        if (position >= sequence.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        current = sequence.get(position);
        return true;
    }

    /**
     * Builds a list from the screens' resource arrays. The activity side builds it on the UI
     * thread from the resources alone; a PlaylistManager expands it on its worker thread, where
     * each remote .m3u or .pls entry is fetched and becomes one track per stream or file.
     */
    public static class PlaylistBuilder {
        /**
         * The data folder that asset paths and ringtone files are resolved against.
         */
        public String folder;
        public String name;
        public PlaylistAutoMode autoMode = PlaylistAutoMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;
        /**
         * Stays true until addTracks starts; fromResources does not change it.
         */
        private volatile boolean pending = true;
        /**
         * True only while addTracks loops; finally resets it even when a fetch throws.
         */
        private volatile boolean running;
        /**
         * Volatile so a cancel from another thread stops the addTracks loop between entries and
         * stops reading lines in fetchEntries.
         */
        private volatile boolean cancelled;
        /**
         * Set by addTracks on an IOException and never cleared; build then returns null.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // Uses the context's class name as both id and name, so every list built for the same
            // screen class shares an id.
            this(context.getClass().getName(), context.getClass().getName());
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Reads four parallel arrays indexed by files, so the other arrays must be at least as
         * long and each type must be a TrackType name. PLAYLIST entries are added as they are,
         * without fetching. Tracks are appended, so a second call doubles the list.
         */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            // Records when the tracks were read; build copies this time and save keeps it.
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * Appends tracks and fetches each PLAYLIST entry over the network, so it blocks and
         * belongs off the main thread. A cancel stops it between entries and keeps the tracks
         * gathered so far. An IOException from any fetch ends the loop and marks the builder
         * failed. A playlist's title is dropped, and its description goes to every track fetched
         * from it.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(fetchEntries(files[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand the playlist", e);
                failed = true;
            } finally {
                running = false;
            }
            // Set even after a failure or a cancel.
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * Reads the response as both formats at once: PLS FileN and TitleN pairs are gathered by
         * number, and on M3U lines an #EXTINF title applies to the next url line. M3U tracks come
         * first in file order, then PLS tracks in ascending number. Relative entries resolve
         * against the playlist's url.
         */
        private List<AudioItem> fetchEntries(String address, String description) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            List<AudioItem> entries = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8))) {
                // Any status other than 200 becomes an IOException naming the address and the
                // code, so addTracks marks the build failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + connection.getResponseCode());
                }
                TreeMap<Integer, String[]> plsEntries = new TreeMap<>();
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String lower = line.toLowerCase();
                    // Keys match case-insensitively through lower, e.g. File1=a.mp3 and
                    // title1=Song both fill entry 1, but the value is cut from the original line,
                    // so its case is kept.
                    if (lower.matches("(file|title)\\d+=.*")) {
                        // The number lies between the key, four letters for file and five for
                        // title, and the '=': 'title12=x' gives 12.
                        int number = Integer.parseInt(lower.substring(lower.startsWith("file") ? 4 : 5, equals));
                        String[] entry = plsEntries.get(number);
                        if (entry == null) {
                            entry = new String[2];
                            plsEntries.put(number, entry);
                        }
                        entry[lower.startsWith("file") ? 0 : 1] = line.substring(equals + 1);
                    } else if (lower.startsWith("#extinf:")) {
                        // Keeps the text after the first comma as the title for the next url line;
                        // with no comma the whole line becomes the title.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        // Any other non-blank line that is not a comment, a [section] header or a
                        // key=value line such as NumberOfEntries=2 is taken as a url. The pending
                        // title is used once and then cleared.
                        entries.add(entry(new URL(url, line), title, description));
                        title = null;
                    }
                }
                for (String[] entry : plsEntries.values()) {
                    // PLS entries with no FileN line are dropped; a missing TitleN gives an empty
                    // title.
                    if (entry[0] != null) {
                        entries.add(entry(new URL(url, entry[0]), entry[1], description));
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        private static AudioItem entry(URL uri, String title, String description) {
            // The type comes only from the path's extension, with the query left out: .mp3, .ogg,
            // .m4a and .wav are files, and anything else, e.g. /stream or /listen.aac, is a live
            // stream.
            String path = uri.getPath().toLowerCase();
            boolean file = path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".m4a")
                    || path.endsWith(".wav");
            return new AudioItem(uri.toString(), title != null ? title : "", description,
                    file ? AudioItem.TrackType.FILE : AudioItem.TrackType.LIVE_STREAM);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The list, also when it has no tracks; null only when fetching a remote playlist failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies items, so later builder changes do not reach the built list; each call gives
            // a new Playlist, shuffled anew when SHUFFLE is set.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.autoMode = autoMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's private files. The timestamp is the time the
     * list was built or expanded, kept through save and load, so a saved list grows stale.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * CANCELLED is set from outside by assigning this public field; once it is set, enter
         * refuses every further step.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Filled by open from the saved file before getPlaylist builds anything.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * Used for saving: save writes this list, and getPlaylist returns it unchanged.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            // A loader that has not started yet also counts as reading.
            return state == LoaderState.PENDING || state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /**
         * Checks and changes the state under the loader's lock. Every state except CANCELLED can
         * be left, so a finished loader can read or write again.
         */
        private boolean enter(LoaderState next) {
            synchronized (this) {
                if (state == LoaderState.CANCELLED) {
                    return false;
                }
                state = next;
                return true;
            }
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns without touching the file.
            if (!enter(LoaderState.READING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // I/O errors here, such as FileNotFoundException for a missing file, propagate and
            // leave the state at READING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                // If the loader was cancelled while reading, the parsed JSON is dropped and json
                // stays unset.
                if (enter(LoaderState.DONE)) {
                    json = object;
                    timestamp = object.getLong("timestamp");
                }
            } catch (JSONException e) {
                // Text that cannot be parsed and a missing timestamp both end here, with FAILED
                // and an IOException that wraps the JSON error.
                enter(LoaderState.FAILED);
                throw new IOException(filename + " is not a playlist", e);
            }
        }

        /**
         * Builds the list once from the JSON that open read and then returns the same object; with
         * neither a list nor JSON it returns null. A malformed entry logs, sets FAILED and returns
         * null, and a later call tries again.
         */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && json != null) {
                try {
                    JSONArray array = json.getJSONArray("items");
                    List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // uri, title and description may be absent; type must be present and must
                        // be a TrackType name, or the whole load fails.
                        AudioItem item = new AudioItem(string(object, "uri"), string(object, "title"),
                                string(object, "description"), AudioItem.TrackType.valueOf(object.getString("type")));
                        item.artist = string(object, "artist");
                        item.album = string(object, "album");
                        item.year = string(object, "year");
                        items.add(item);
                    }
                    Playlist list = new Playlist(string(json, "id"), string(json, "name"), items);
                    list.folder = string(json, "folder");
                    list.autoMode = PlaylistAutoMode.valueOf(json.getString("autoMode"));
                    list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    list.timestamp = json.getLong("timestamp");
                    JSONArray order = json.getJSONArray("order");
                    // A saved order is used only when it has one entry per track; otherwise the
                    // identity order stays, e.g. three tracks with a two-entry order keep [0, 1,
                    // 2].
                    if (order.length() == items.size()) {
                        list.order.clear();
                        for (int i = 0; i < order.length(); i++) {
                            list.order.add(order.getInt(i));
                        }
                    }
                    // Goes through setCurrentIndex, so a saved index outside the loaded tracks
                    // becomes -1.
                    list.setCurrentIndex(json.getInt("current"));
                    playlist = list;
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, "Unreadable playlist", e);
                    state = LoaderState.FAILED;
                }
            }
            return playlist;
        }

        private static String string(JSONObject object, String key) {
            // Gives null for a missing key or an explicit JSON null, instead of the "" or "null"
            // that optString would return.
            return object.isNull(key) ? null : object.optString(key);
        }

        /**
         * Writes the whole list, including its order, current index and timestamp, and replaces
         * any earlier file of that name. It needs the constructor that takes a playlist. I/O
         * errors propagate with the state left at WRITING.
         */
        public void save(Context context, String filename) throws IOException {
            if (!enter(LoaderState.WRITING)) {
                return;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                // Putting a null value removes the key, and string() reads the missing key back as
                // null.
                object.put("folder", playlist.folder);
                object.put("autoMode", playlist.autoMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                // An item index, not a position in order.
                object.put("current", playlist.current);
                object.put("timestamp", playlist.timestamp);
                // The order is saved in SEQUENTIAL mode too, so a shuffle survives a later switch
                // back to SHUFFLE across save and load.
                object.put("order", new JSONArray(playlist.order));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                object.put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reached only after the file is written and closed; if the loader was cancelled
                // meanwhile the state stays CANCELLED even though the file was written.
                enter(LoaderState.DONE);
            } catch (JSONException e) {
                enter(LoaderState.FAILED);
                throw new IOException("Unable to write " + filename, e);
            }
        }
    }
}
