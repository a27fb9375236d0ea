/*
 * Broadcast receiver that only starts SynchronizeService: each broadcast leads to one startService
 * call, and the service does the work.
 */
package sk.dalvorix.treba.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SynchronizeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("treba_sk", "SynchronizeReceiver - onReceive");
        Intent serviceIntent = new Intent(context, SynchronizeService.class);

        context.startService(serviceIntent);
    }
}
