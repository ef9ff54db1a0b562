/*
 * Broadcast receiver that accepts any intent delivered to it and ignores it.
 */
package net.mivorio.dev127586.app689033;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Don't do anything
    }
}
