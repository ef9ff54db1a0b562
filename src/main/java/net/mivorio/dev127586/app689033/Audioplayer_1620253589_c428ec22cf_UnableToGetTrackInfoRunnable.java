package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class Audioplayer_1620253589_c428ec22cf_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // The duration argument 1 corresponds to Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio213204 player;

    Audioplayer_1620253589_c428ec22cf_UnableToGetTrackInfoRunnable(final Audio213204 player)
    {
        this.player = player;
    }
}
