package net.mivorio.dev127586.app689033;

/**
 * How the player gets its audio. Remote tracks are streamed.
 */
public enum PlayerMode {
    /**
     * The only value, so a PlayerMode is STREAM or null.
     */
    STREAM
}
