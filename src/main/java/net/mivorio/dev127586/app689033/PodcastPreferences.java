package net.mivorio.dev127586.app689033;

import android.content.Context;

public final class PodcastPreferences {
    /**
     * How the player gets remote tracks. Streaming is the only mode; downloads go through the
     * audio cache.
     */
    public static PlayerMode getPlayerMode(Context context) {
        // Fixed value; the context is never read.
        return PlayerMode.STREAM;
    }
}
