/*
 * Stand-in for Tencent QQ open SDK's entry point (com.tencent.tauth.Tencent). Login hands off to the QQ app
 * for a result (request code 11101); onActivityResultData parses the response JSON that result carries
 * (extra "key_response", or "key_error_code"/"key_error_msg"/"key_error_detail" on failure), reports it to the
 * listener and keeps openid/access token as the session.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_API = 10102;

    private static Tencent instance;
    private static boolean permissionGranted;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (appId == null || appId.isEmpty() || context == null) return null;
        if (instance == null || !appId.equals(instance.token.getAppId())) instance = new Tencent(appId);
        return instance;
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        if (!permissionGranted || activity == null) {
            listener.onError(new UiError(-1, permissionGranted ? "no activity" : "privacy permission not granted", null));
            return -1;
        }
        Intent intent = new Intent()
                .setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity")
                .putExtra("client_id", token.getAppId())
                .putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            // Fails when QQ is absent, where the SDK can fall back to web sign-in.
            listener.onError(new UiError(-1, "QQ is not installed", e.toString()));
            return -1;
        }
    }

    public void logout(Context context) {
        token.setSession(null, null, null);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if ((requestCode != REQUEST_LOGIN && requestCode != REQUEST_API) || listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        int code = data == null ? -1 : data.getIntExtra("key_error_code", 0);
        if (code != 0 || response == null) {
            listener.onError(new UiError(code, data == null ? "no result data" : data.getStringExtra("key_error_msg"),
                    data == null ? null : data.getStringExtra("key_error_detail")));
            return true;
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "response is not JSON", response));
            return true;
        }
        if (instance != null && json.optInt("ret", -1) == 0 && json.has("openid") && json.has("access_token")) {
            instance.token.setSession(json.optString("openid"), json.optString("access_token"),
                    json.has("expires_in") ? json.optLong("expires_in") : null);
        }
        listener.onComplete(json);
        return true;
    }
}
