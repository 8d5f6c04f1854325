package co.zenvafen.messenger.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push and hands it, with its extras, to NotifierService while holding a wake lock;
 * NotifierService releases it through completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the push's action and extras. Setting the component makes it an explicit
        // intent for NotifierService.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(new ComponentName(context, NotifierService.class));
        startWakefulService(context, serviceIntent);
    }
}
