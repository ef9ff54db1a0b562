package net.mivorio.dev127586.app689033;

/**
 * A stream server's status: listeners, whether the stream is up, its bitrate and the song it
 * plays. empty() is the shared result for a status that could not be read.
 */
public class AudioResult {
    /**
     * empty() always returns this same object.
     */
    private static final AudioResult EMPTY = new AudioResult();

    public int currentListeners;
    /** Not 0 while the stream is up. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as an empty string rather than null.
     */
    String currentSong = "";

    public static AudioResult empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
