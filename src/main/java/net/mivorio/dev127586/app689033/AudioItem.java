package net.mivorio.dev127586.app689033;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is a web address, a file, or an asset path relative to the
 * playlist's folder, and it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names are the strings of the screens' track type arrays.
     */
    public enum TrackType {
        ASSET,
        FILE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every empty() caller. areSame never matches it, because its uri is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A web address can be downloaded into the cache; assets and local files cannot.
     */
    public boolean isCacheable() {
        return !isAsset() && hasLink();
    }

    /**
     * True when the uri is a web address that whoever receives a shared text can open.
     */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * Tracks match by uri alone. A null or empty uri never matches, not even when a and b are the
     * same object.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null && a.uri.length() > 0
                && a.uri.equals(b.uri);
    }

    /**
     * Compares every field, unlike areSame, and hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must not be null here, and createFromParcel reads it back by name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes. The type stays null until the last string
            // is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that is not in TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
