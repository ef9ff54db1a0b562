package net.mivorio.dev127586.app689033;

import android.widget.Toast;

/**
 * Used when no track info could be got: a long toast appears in place of dialog 2.
 */
final class Audio213202_UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audio213204 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first so the message is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio213202_UnableToGetTrackInfoRunnable(Audio213204 audio)
    {
        this.audio = audio;
    }
}
