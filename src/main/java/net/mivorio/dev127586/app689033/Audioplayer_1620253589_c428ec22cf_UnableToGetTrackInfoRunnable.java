/*
 * Runnable that closes dialog 3 and then shows a long toast, using the player as its context,
 * saying track info could not be obtained.
 */
package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class Audioplayer_1620253589_c428ec22cf_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio213204 player;

    Audioplayer_1620253589_c428ec22cf_UnableToGetTrackInfoRunnable(final Audio213204 player)
    {
        this.player = player;
    }
}
