/*
 * Runnable that removes dialog 3 from radio, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev127586.app689033;

import android.widget.Toast;

final class RadioTrackInfoErrorRunnable implements Runnable {
	final  Radio223255 radio;

   RadioTrackInfoErrorRunnable( Radio223255 radio)
{
    this.radio = radio;
}

   @Override
   public final void run()
   {
	   radio.removeDialog(3);
	   Toast.makeText(radio, R.string.unable_to_get_track_info,
			   Toast.LENGTH_LONG).show();
   }
}
