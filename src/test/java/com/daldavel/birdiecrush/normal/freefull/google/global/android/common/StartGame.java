package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The README's start command: launches the game under Robolectric and prints what Unity received. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void launchesTheGame() {
        ActivityController<UnityPlayerActivity> game = Game.start();
        UnityPlayerActivity activity = game.get();
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(activity.mUnityPlayer.hasFocus());
        game.pause().stop().destroy();
        System.out.println("Unity received:");
        for (String[] m : UnityPlayer.sentMessages) {
            System.out.println("  " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
    }
}
