/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio378439 owner;


    TrackInfoErrorRunnable(Audio378439 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
