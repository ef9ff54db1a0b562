package net.mivorio.dev127586.app689033;

/**
 * Implementations must accept null, which stands for unreadable tags.
 */
public interface TrackInfoListener {
    /**
     * Called on the main thread with the tags of a track, or null when they cannot be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
