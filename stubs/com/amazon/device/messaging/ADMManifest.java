/*
 * Stand-in for Amazon Device Messaging's manifest check (com.amazon.device.messaging.ADMManifest): the app must
 * ask for com.amazon.device.messaging.permission.RECEIVE and declare a receiver for the REGISTRATION and RECEIVE
 * actions, else it throws.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

public final class ADMManifest {
    public static void checkManifestAuthoredProperly(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains("com.amazon.device.messaging.permission.RECEIVE"))
                throw new IllegalStateException("ADM: com.amazon.device.messaging.permission.RECEIVE is not requested");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (String action : new String[]{ADM.ACTION_REGISTRATION, ADM.ACTION_RECEIVE}) {
            if (pm.queryBroadcastReceivers(new Intent(action).setPackage(pkg), 0).isEmpty())
                throw new IllegalStateException("ADM: no receiver declared for " + action);
        }
    }
}
