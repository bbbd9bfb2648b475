/*
 * Smoke test that boots the game through Game.start() and checks that the activity is registered
 * as UnityPlayer.currentActivity and as HiveActivity's recent activity. It then pauses, stops and
 * destroys the game. The player must have recorded resume, pause and quit in that order, and the
 * last message sent to Unity must be NativePlugin.Quit with an empty argument. Finally every
 * recorded message is printed as Object.Method(arg).
 */
package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvivo.HiveActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The README's start command: launches the game under Robolectric and prints what Unity received. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void launchesTheGame() {
        // sentMessages is a static list, so it is cleared before launch to keep messages from any
        // earlier launch out of the checks.
        UnityPlayer.sentMessages.clear();
        ActivityController<UnityPlayerActivity> game = Game.start();
        UnityPlayerActivity activity = game.get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.mUnityPlayer.hasFocus());
        assertSame(activity, HiveActivity.INSTANCE.getRecentActivity());
        game.pause().stop().destroy();
        // Only the last message is compared, because launching may send others before the quit.
        assertEquals(List.of("resume", "pause", "quit"), activity.mUnityPlayer.calls);
        assertArrayEquals(new String[]{"NativePlugin", "Quit", ""},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        System.out.println("Unity received:");
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("  " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
    }
}
