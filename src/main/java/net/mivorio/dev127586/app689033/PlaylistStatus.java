package net.mivorio.dev127586.app689033;

/**
 * What a PlaylistManager last did with its playlist. The names are stored in preferences and sent
 * in broadcasts, and read back with valueOf, so they must never change.
 */
public enum PlaylistStatus {
    /**
     * Each operation has an in-progress, a done and an error state; loading and expanding can also
     * be cancelled.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
