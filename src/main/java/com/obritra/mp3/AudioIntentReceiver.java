/*
 * Receives broadcasts but does nothing with them, as onReceive has an empty body.
 */
package com.obritra.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
