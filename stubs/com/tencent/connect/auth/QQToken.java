/* Stand-in for Tencent QQ open SDK's session token (com.tencent.connect.auth.QQToken): app id, openid, access token, expiry. */
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;
    private String accessToken;
    private long expireTime;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn in seconds; null means the response gave no expiry. */
    public void setSession(String openId, String accessToken, Long expiresIn) {
        this.openId = openId;
        this.accessToken = accessToken;
        expireTime = expiresIn == null ? Long.MAX_VALUE : System.currentTimeMillis() + expiresIn * 1000;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expireTime;
    }
}
