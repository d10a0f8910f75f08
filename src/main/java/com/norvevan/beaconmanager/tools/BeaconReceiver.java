package com.norvevan.beaconmanager.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every received intent to its listener.
 */
public class BeaconReceiver extends BroadcastReceiver {

    private BeaconReceiverListener listener;

    public BeaconReceiver(BeaconReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onReceive(context, intent);
    }

    public interface BeaconReceiverListener {
        void onReceive(Context context, Intent intent);
    }
}
