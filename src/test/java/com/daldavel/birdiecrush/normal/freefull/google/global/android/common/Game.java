/*
 * Starts the game in Robolectric the way a device would. It first registers the androidx startup
 * content provider under the app's authority, then resolves the launcher activity from the package
 * manager's launch intent and drives it through setup. Several test classes here get their
 * activity controller from start().
 */
package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as a device does: the app's startup provider, then the manifest's launcher. */
public final class Game {
    private Game() {
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<UnityPlayerActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is registered before the activity is built, so whatever it initializes
        // already exists when the launcher activity is created.
        Robolectric.setupContentProvider(InitializationProvider.class,
                context.getPackageName() + ".androidx-startup");
        // The launcher class is read from the manifest rather than named in code, so the test
        // follows whichever activity the manifest marks as launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            Class<? extends Activity> launcher =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() runs the activity through create, start, resume and visible; the cast
            // assumes the launcher is a UnityPlayerActivity.
            return (ActivityController<UnityPlayerActivity>) Robolectric.buildActivity(launcher, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
