/*
 * Stand-in for Tencent QQ open SDK's user-info API (com.tencent.connect.UserInfo). The QQ server is in-process:
 * USERS maps an openid to the profile fields a test's own call puts there; getUserInfo answers for the openid of
 * the valid session it was given, or with a non-zero "ret" and "msg" when there is none.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    public static final Map<String, JSONObject> USERS = new HashMap<>();

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(answer()));
    }

    private JSONObject answer() {
        JSONObject user = token != null && token.isSessionValid() ? USERS.get(token.getOpenId()) : null;
        try {
            if (user == null) return new JSONObject().put("ret", 100030).put("msg", "no user for this openid and access token");
            return new JSONObject(user.toString()).put("ret", 0).put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
