/*
 * Stand-in for Unity's engine view (com.unity3d.player.UnityPlayer). The real engine renders the game
 * and receives UnitySendMessage calls in C#; this one is a plain focusable view that sets
 * currentActivity as the engine does, logs and keeps every UnitySendMessage, and keeps the lifecycle
 * calls and input events it is handed.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;

    /** Every message sent to the engine, in order: {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    /** Lifecycle calls and input events the engine was handed, in order. */
    public final List<String> calls = new ArrayList<>();
    public final List<InputEvent> injectedEvents = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, message});
        }
    }

    public void quit() { calls.add("quit"); }

    public void pause() { calls.add("pause"); }

    public void resume() { calls.add("resume"); }

    public void lowMemory() { calls.add("lowMemory"); }

    public void configurationChanged(Configuration newConfig) { calls.add("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { calls.add("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }
}
