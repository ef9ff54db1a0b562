package net.mivorio.dev127586.app689033;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio track.
 */
public class TrackInfo {
    /**
     * Any field may be null when the track lacks that tag.
     */
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the retriever's source, or null when it has none.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The retriever returns null for absent keys, so a track with none of the four tags yields
        // null rather than an empty info.
        boolean tagged = info.title != null || info.artist != null || info.album != null || info.year != null;
        return tagged ? info : null;
    }
}
