package net.mivorio.dev127586.app689033;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev127586.app689033:
//            Audio213204

final class Audio213202$19
    implements Runnable
{

    final Audio213204 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first so the message is not
        // hidden behind it.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio213202$19(Audio213204 audio213202)
    {
        this$0 = audio213202;
    }
}
