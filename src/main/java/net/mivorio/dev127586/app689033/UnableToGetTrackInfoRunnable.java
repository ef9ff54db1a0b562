/*
 * Closes dialog 3 and shows a long toast saying the track info couldn't be retrieved.
 */
package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio213204 audio;

    UnableToGetTrackInfoRunnable(final Audio213204 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
