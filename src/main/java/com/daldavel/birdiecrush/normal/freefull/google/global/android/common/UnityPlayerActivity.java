/*
 * Hosts the Unity player as the activity's whole content. Lifecycle, memory, configuration, focus
 * and input events are forwarded to the player, and most lifecycle events also go to HiveActivity.
 * Public methods offer native services: Nearby Messages discovery over BLE, text and image
 * sharing, clipboard copy and a dialog that leaves the app. Results go back to Unity through
 * UnitySendMessage to the NativePlugin object. Bluetooth search needs a set order: SearchBluetooth
 * stores the name, and while no messages client exists it runs the location permission check. Once
 * permission is granted, the client is created and SearchBluetooth is re-entered, which publishes
 * the name and subscribes to others'.
 */
package com.daldavel.birdiecrush.normal.freefull.google.global.android.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.PublishCallback;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.galvivo.HiveActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityPlayerActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = UnityPlayerActivity.class.getSimpleName();

    private static final int TTL_IN_SECONDS = 3 * 60; // 3 minutes

    /**
     * Published messages expire after TTL_IN_SECONDS, which is 180 s, and then
     * PublishCallback.onExpired fires. Subscriptions use Strategy.BLE_ONLY instead of this
     * strategy.
     */
    private final static Strategy PUB_SUB_STRATEGY = new Strategy.Builder()
            .setTtlSeconds(TTL_IN_SECONDS).build();

    // bluetooth
    private final int PERMISSION_REQUEST_LOCATION = 101;
    /**
     * This is null when the device has no Bluetooth adapter; SetBluetooth and DisableBluetooth
     * check for that.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Despite its name, this holds a Nearby MessagesClient. It is null until runGoogleApiClient
     * runs, and while it is null, buildGoogleApiClient starts the permission check.
     */
    private MessagesClient mGoogleApiClient;
    /**
     * unpublish withdraws only this instance, so it has to be replaced only after unpublish has
     * run.
     */
    private Message mPubMessage;
    /**
     * unsubscribe needs the same listener instance that subscribe registered.
     */
    private MessageListener mMessageListener;
    /**
     * Kept across the permission request so that onRequestPermissionsResult can resume the search
     * with the same name.
     */
    private String BLUETOOTH_SEARCH_NAME;
    /**
     * This is false only after SetBluetooth itself switched the adapter on. DisableBluetooth turns
     * the adapter off only in that case, leaving a radio that was already on untouched.
     */
    private boolean isBluetoothOn = true;

    protected UnityPlayer mUnityPlayer;
    /**
     * Set at the end of onCreate. Until then, onConfigurationChanged and onWindowFocusChanged skip
     * their work.
     */
    private static Activity activity = null;

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.Start(this);
        // requestWindowFeature has to run before setContentView; here it even precedes
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A 32-bit window surface without alpha.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // Focus on the player view lets key events reach it.
        mUnityPlayer.requestFocus();

        // HiveActivity gets the lifecycle calls after super in onStart, onRestart and onResume,
        // and before super in onStop and onDestroy.
        HiveActivity.onCreate(this, savedInstanceState);

        Log.i(TAG, "Unity Activity onCreate");

        activity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        HiveActivity.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HiveActivity.onRestart(this);
    }

    @Override
    protected void onStop() {
        HiveActivity.onStop(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent);
        HiveActivity.onNewIntent(this, intent);
    }

    @Override protected void onDestroy ()
    {
        // The Nearby publication and subscription are withdrawn and Unity's NativePlugin gets Quit
        // before the player shuts down.
        unpublish();
        unsubscribe();
        UnityPlayer.UnitySendMessage("NativePlugin", "Quit", "");
        HiveActivity.onDestroy(this);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        HiveActivity.onResume(this);
        mUnityPlayer.resume();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is passed to Unity as low memory; milder trim levels are
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);

        // Sends four comma-separated numbers: the usable area's width and height, then the full
        // physical display's width and height. For example, 1080,2160,1080,2280 when system bars
        // take 120 px.
        if(activity != null)
        {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int normalResWidth = metrics.widthPixels;
            int normalResHeight = metrics.heightPixels;

            Point size = new Point();
            display.getRealSize(size);

            int resizedWidth = size.x;
            int resizedHeight = size.y;

            UnityPlayer.UnitySendMessage( "NativePlugin" , "OnConfigurationChanged",
                    new StringBuilder().append(normalResWidth).append(",")
                            .append(normalResHeight).append(",")
                            .append(resizedWidth).append(",")
                            .append(resizedHeight).toString());

        }
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        HiveActivity.onWindowFocusChanged(this, hasFocus);
        if (activity != null) {
            // Sticky immersive mode is reapplied each time focus returns, hiding the status and
            // navigation bars again.
            if (hasFocus)
                activity.getCurrentFocus().setSystemUiVisibility(
                                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity. Other key events take the normal path to
        // onKeyDown and onKeyUp, which also forward them.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    runGoogleApiClient();
                    // The client is created first, so the re-entered SearchBluetooth finds it and
                    // starts the search with the stored name.
                    SearchBluetooth(BLUETOOTH_SEARCH_NAME);
                } else {
                    Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),
                            "permission denied", Toast.LENGTH_LONG);
                    toast.show();
                    // On denial, a toast is shown and Unity is told through
                    // DenyBluetoothPermission.
                    UnityPlayer.UnitySendMessage("NativePlugin", "DenyBluetoothPermission", "");
                }
                break;
            }
        }

        // HiveActivity sees every permission result, including the location one handled above.
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Returns true only when the client already exists. Otherwise it starts the permission check
     * and returns false, so the caller stops. The check restarts the search itself once the client
     * is built.
     */
    private boolean buildGoogleApiClient() {
        if (mGoogleApiClient != null)
            return true;

        CheckPermission();

        return false;
    }

    private void runGoogleApiClient(){
        // Each call creates a new client restricted to BLE, replacing any earlier one.
        mGoogleApiClient = Nearby.getMessagesClient((Context) this
                , new MessagesOptions.Builder()
                .setPermissions(NearbyPermissions.BLE)
                .build());
    }

    public void CheckPermission() {
        // Without fine location, the request result arrives in onRequestPermissionsResult. With it
        // already granted, the search continues at once.
        int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            Log.e("p", "p");

            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        } else {
            Log.e("pp", "pp");

            runGoogleApiClient();
            SearchBluetooth(BLUETOOTH_SEARCH_NAME);
        }
    }

    public void SearchBluetooth(final String name) {
        Log.w("search", "bluetooth");
        BLUETOOTH_SEARCH_NAME = name;
        // On the first call, this returns false and the search continues later through the
        // permission flow.
        boolean check = buildGoogleApiClient();
        if (check)
        {
            // Switches Bluetooth on if needed and records whether this class did so.
            SetBluetooth(true);

            // A search already running is withdrawn before its message and listener are replaced.
            unpublish();
            // Any running search is withdrawn before its message and listener are replaced.
            unsubscribe();
            // The payload is the name's bytes in the platform default charset, and onFound and
            // onLost decode with the same default.
            mPubMessage = new Message(BLUETOOTH_SEARCH_NAME.getBytes());

            // Each nearby payload is passed to Unity as FoundBluetoothMsg when first seen and as
            // LostBluetoothMsg once it is no longer seen.
            mMessageListener = new MessageListener() {
                @Override
                public void onFound(Message message) {
                    String msg = new String(message.getContent());
                    Log.w("receive msg", msg);

                    UnityPlayer.UnitySendMessage("NativePlugin", "FoundBluetoothMsg", msg);
                }

                @Override
                public void onLost(Message message) {
                    String msg = new String(message.getContent());
                    Log.w("lost msg", msg);

                    UnityPlayer.UnitySendMessage("NativePlugin", "LostBluetoothMsg", msg);
                }
            };

            publish();
            subscribe();
        }
    }

    public void DisableBluetooth()
    {
        // Acts only when the adapter is on and SetBluetooth had enabled it.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !isBluetoothOn) {
            Log.w("SetBluetooth", "disable");
            mBluetoothAdapter.disable();
        }
    }

    public void SetBluetooth(boolean bl) {
        if (mBluetoothAdapter == null) {
            Toast toast = Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(),
                    "this device is don't support bluetooth", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // When the adapter exists, any case other than "off and asked to enable" sets
        // isBluetoothOn to true, so a later DisableBluetooth does nothing.
        if (!mBluetoothAdapter.isEnabled() && bl) {
            Log.w("SetBluetooth", "enable");
            mBluetoothAdapter.enable();
            isBluetoothOn = false;
        } else
            isBluetoothOn = true;
    }

    public void StopBluetooth()
    {
        Log.w("stop", "bluetooth");
        // Skipped while no client exists, because unpublish and unsubscribe call the client
        // directly.
        if (mGoogleApiClient != null)
        {
            unpublish();
            unsubscribe();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("Nearby", "connect failed");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("Nearby", "connect suspended");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "GoogleApiClient connected");

        // Republishes and resubscribes with the current message and listener.
        publish();
        subscribe();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    private void subscribe() {
        Log.i(TAG, "Subscribing");

        // Expiry only logs; the Runnable posted to the UI thread is empty.
        SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setCallback(new SubscribeCallback()
                {
                    @Override
                    public void onExpired()
                    {
                        super.onExpired();
                        Log.i(TAG, "No longer subscribing");
                        UnityPlayerActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }
                })
                .build();

        // mGoogleApiClient carries the BLE permission options.
        mGoogleApiClient.subscribe(mMessageListener, options);
    }

    private void publish() {
        Log.i(TAG, "Publishing");

        PublishOptions options = new PublishOptions.Builder()
                .setStrategy(PUB_SUB_STRATEGY)
                .setCallback(new PublishCallback() {
                    @Override
                    public void onExpired() {
                        super.onExpired();
                        Log.i(TAG, "No longer publishing");
                        UnityPlayerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }).build();

        // mGoogleApiClient and mPubMessage have to be set beforehand, as SearchBluetooth does.
        mGoogleApiClient.publish(mPubMessage, options);
    }

    private void unsubscribe() {
        Log.i(TAG, "Unsubscribing.");
        // The listener exists only after the client was built, so this guard also keeps the client
        // call from running on a null client.
        if (mMessageListener != null) {
            mGoogleApiClient.unsubscribe(mMessageListener);
        }
    }

    private void unpublish() {
        Log.i(TAG, "Unpublishing.");
        if (mPubMessage != null) {
            mGoogleApiClient.unpublish(mPubMessage);
        }
    }

    public void ShareLink(String msg)
    {
        Log.e("ShareLink", "ShareLink");

        // Expects subject::text; for example, "Title::Body" gives the subject Title and the text
        // Body. Any other piece count is rejected, including text with another "::", or "Title::",
        // since split drops trailing empty strings.
        String [] split = msg.split("::");
        if (split.length != 2)
        {
            Log.e("ShareLink", "msg Error");
            return;
        }

        try
        {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, split[0]);
            share.putExtra(android.content.Intent.EXTRA_TEXT, split[1]);

            // The chooser has an empty title, and any exception while starting it is swallowed.
            startActivity(Intent.createChooser(share, ""));
        } catch(Exception e) {

        }
    }

    public void ShareImage(String msg)
    {
        Log.e("ShareImage", "ShareImage");

        final Intent shareIntent = new Intent();

        String [] split = msg.split("::");
        // Expects path::subject::text.
        if (split.length != 3)
        {
            Log.e("ShareImage", "msg Error");
            return;
        }

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The path has to lie where the FileProvider with authority APPLICATION_ID + ".provider"
        // serves files; otherwise getUriForFile throws IllegalArgumentException.
        Uri mUri = FileProvider.getUriForFile(
                this,
                BuildConfig.APPLICATION_ID + ".provider",
                new File(split[0]));

        String text = split[2];
        String subject = split[1];

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The stream is labelled image/jpeg whatever the file's actual type.
        shareIntent.setType("image/jpeg");

        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, ""));
    }

    public void CopyClipboard(String msg)
    {
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // The clip label is empty; only the text is set.
        ClipData clipData = ClipData.newPlainText("", msg);

        clipboardManager.setPrimaryClip(clipData);
    }

    public void ShowAlertDialog(String msg)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.OffAnimation)
                .setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK sends the task to the back and finishes this activity.
                        moveTaskToBack(true);
                        finish();
                    }
                })
                .show();
    }
}
