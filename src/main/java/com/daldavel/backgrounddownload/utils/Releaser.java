/*
 * Collects broadcast receivers and service intents so they can be torn down together. release
 * unregisters every receiver, then stops every service, then empties both lists so the same
 * Releaser can collect again.
 */
package com.daldavel.backgrounddownload.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class Releaser {
    private static final String TAG = "Releaser";

    private ArrayList<Intent> intents = new ArrayList<Intent>();
    private ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

    public void add(BroadcastReceiver receiver) {
        receivers.add(receiver);
    }

    public void add(Intent intent) {
        intents.add(intent);
    }

    /**
     * The helpers work on array copies, so nulling entries there does not touch the lists. Both
     * lists are cleared even for entries whose teardown threw an IllegalArgumentException, so a
     * failed entry is not retried. A null context skips all teardown but still clears the lists.
     */
    public void release(Context context) {
        Log.d(TAG, "Releaser::release");
        unregisters(context, receivers.toArray(new BroadcastReceiver[receivers.size()]));
        stopServices(context, intents.toArray(new Intent[intents.size()]));
        receivers.clear();
        intents.clear();
    }

    private static void unregisters(Context context, BroadcastReceiver... receivers) {
        if (context == null || receivers == null) {
            return;
        }
        for (int i = 0; i < receivers.length; i++) {
            BroadcastReceiver r = receivers[i];
            if (r != null) {
                // An IllegalArgumentException, such as for a receiver that is not registered, is
                // logged and the loop goes on to the next receiver.
                try {
                    Log.d(TAG, "unregisterd :" + r);
                    context.unregisterReceiver(r);
                    receivers[i] = null;
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "unregisterReceiver Exception :" + e.getMessage());
                }
            }
        }
    }

    private static void stopServices(Context context, Intent... intents) {
        if (context == null || intents == null) {
            return;
        }
        for (int i = 0; i < intents.length; i++) {
            Intent r = intents[i];
            if (r != null) {
                // Only IllegalArgumentException is caught. Any other exception leaves release
                // before the lists are cleared.
                try {
                    context.stopService(r);
                    intents[i] = null;
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "stopService Exception :" + e.getMessage());
                }
            }
        }
    }

}
