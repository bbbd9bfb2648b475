/*
 * Exercises the game activity's plugin bridge methods under Robolectric. Before each test the
 * static UnityPlayer.sentMessages list is emptied and a fresh activity comes from Game.start();
 * after each test that activity is paused, stopped and destroyed. Results are read either from
 * Robolectric shadows (started intents, permission requests, toasts, dialogs, clipboard) or,
 * through last(), from what the activity sent to the NativePlugin object.
 */
package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * The one permission the search tests deny or grant and echo back in
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;

    /**
     * Clearing first means last() only sees messages from this test's launch.
     */
    @Before
    public void start() {
        UnityPlayer.sentMessages.clear();
        game = Game.start();
        activity = game.get();
    }

    /**
     * Runs the activity to destroyed so its teardown callbacks finish before the next test
     * launches another.
     */
    @After
    public void close() {
        game.pause().stop().destroy();
    }

    /**
     * Each entry is [object, method, argument]. The whole list is scanned and found is overwritten
     * on each match, so the latest matching message wins; the result is null if none was sent.
     */
    private String last(String method) {
        String found = null;
        for (String[] m : UnityPlayer.sentMessages) if (m[0].equals("NativePlugin") && m[1].equals(method)) found = m[2];
        return found;
    }

    @Test
    public void configurationChangeSendsSizes() {
        // After switching to landscape, the activity is expected to send
        // width,height,realWidth,realHeight joined by commas, taken from the default display.
        RuntimeEnvironment.setQualifiers("+land");
        game.configurationChange();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        display.getRealSize(real);
        assertEquals(display.getWidth() + "," + display.getHeight() + "," + real.x + "," + real.y,
                last("OnConfigurationChanged"));
    }

    @Test
    public void focusIsImmersiveAndInputReachesUnity() {
        // Current focus is set explicitly from the decor view before window focus is delivered.
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // Gaining focus must set the sticky immersive flag on the player view and forward
        // "windowFocusChanged true" to the player.
        game.windowFocusChanged(true);
        assertTrue((activity.mUnityPlayer.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(activity.mUnityPlayer.calls.contains("windowFocusChanged true"));
        // A key, a touch and a scroll event built from the same timestamp; each is dispatched
        // through the activity and must reach the player's injected list in this order.
        long now = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, 1, 0);
        activity.dispatchKeyEvent(key);
        activity.dispatchTouchEvent(touch);
        activity.dispatchGenericMotionEvent(motion);
        assertEquals(List.of(key, touch, motion), activity.mUnityPlayer.injectedEvents);
    }

    @Test
    public void searchDeniedTellsUnity() {
        // With location denied, SearchBluetooth must request it with code 101. Answering DENIED
        // shows a "permission denied" toast and sends DenyBluetoothPermission with an empty
        // argument.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        activity.SearchBluetooth("me");
        // Confirms the request code the answer below has to repeat.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals("", last("DenyBluetoothPermission"));
    }

    @Test
    public void searchFindsOtherDevicesAndStops() {
        // The adapter starts off and permission starts denied, so the search has to go through the
        // permission request; granting it is expected to switch the adapter on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        activity.SearchBluetooth("me");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(101, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isEnabled());

        // A second messages client on the same application subscribes and publishes, so it and the
        // activity can hear each other.
        MessagesClient other = Nearby.getMessagesClient(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        MessageListener listener = new MessageListener() {
            @Override
            public void onFound(Message m) { heard.add("found " + new String(m.getContent())); }

            @Override
            public void onLost(Message m) { heard.add("lost " + new String(m.getContent())); }
        };
        other.subscribe(listener, null);
        // Publishing then unpublishing "friend" must reach the activity as FoundBluetoothMsg and
        // then LostBluetoothMsg, each carrying "friend".
        Message friend = new Message("friend".getBytes());
        other.publish(friend, null);
        other.unpublish(friend);
        assertEquals("friend", last("FoundBluetoothMsg"));
        assertEquals("friend", last("LostBluetoothMsg"));

        // After StopBluetooth, the other listener must have heard "me" (the name passed to
        // SearchBluetooth) found once and lost once.
        activity.StopBluetooth();
        other.unsubscribe(listener);
        assertEquals(List.of("found me", "lost me"), heard);
        // The adapter is turned off here because the game itself enabled it during the search; the
        // next test covers an adapter the game did not enable.
        activity.DisableBluetooth();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void disableLeavesAnAdapterTheGameDidNotTurnOn() {
        // The adapter was already on before SetBluetooth(true), so DisableBluetooth is expected to
        // leave it on.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity.SetBluetooth(true);
        activity.DisableBluetooth();
        assertTrue(adapter.isEnabled());
    }

    /**
     * Takes the next started activity, requires it to be a chooser, and returns the intent wrapped
     * in EXTRA_INTENT; each call consumes one started intent.
     */
    private Intent shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareLink() {
        // The argument is split on "::" into subject and text. "Title::" has an empty text and
        // starts nothing, while "Title::Body" sends subject Title and text Body.
        activity.ShareLink("Title::");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.ShareLink("Title::Body");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageThroughFileProvider() throws Exception {
        // A one-byte file is written so the path exists. ShareImage takes path::subject::text, and
        // the stream extra must be the content URI for files/shot.jpg under the application ID's
        // ".provider" authority.
        File shot = new File(activity.getFilesDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(1);
        }
        activity.ShareImage(shot.getPath() + "::Subject::Text");
        Intent send = shared();
        assertEquals(Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".provider/files/shot.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyClipboard() {
        // The passed text must become the first item of the primary clip.
        activity.CopyClipboard("code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void alertDialogOkLeavesTheGame() {
        // The message comes from the argument, while the title is fixed by the activity; pressing
        // the positive button must make the activity finish.
        activity.ShowAlertDialog("Update required");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Update required", shadowOf(dialog).getMessage().toString());
        assertEquals("Birdie Crush", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoViewFillsTheDisplay() {
        // Measured with an exact 10x10 spec, the view is still expected to report the full display
        // width and height.
        CustomVideoView video = new CustomVideoView(activity);
        video.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals(display.getWidth(), video.getMeasuredWidth());
        assertEquals(display.getHeight(), video.getMeasuredHeight());
    }
}
