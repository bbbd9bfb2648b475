/*
 * Stand-in for the outside com.android.MainActivity that the game's activity starts first
 * (MainActivity.Start(activity)). Its own work is not part of this project; this one only logs.
 */
package com.android;

import android.app.Activity;
import android.util.Log;

public class MainActivity {
    public static void Start(Activity activity) {
        Log.i("MainActivity", "Start " + activity.getClass().getName());
    }
}
