package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
	final  Radio223255 outer;

   RadioTrackInfoErrorRunnable( Radio223255 outer)
{
    this.outer = outer;
}

   @Override
   public final void run()
   {
	   // Dismisses dialog 3 before the long toast so both do not show at once.
	   outer.removeDialog(3);
	   Toast.makeText(outer, R.string.unable_to_get_track_info,
			   Toast.LENGTH_LONG).show();
   }
}
