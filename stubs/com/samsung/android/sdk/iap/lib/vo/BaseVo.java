/*
 * Stand-in for Samsung IAP SDK's common value base (com.samsung.android.sdk.iap.lib.vo.BaseVo): a value parsed
 * from the store's JSON ("mItemId", "mType", ...) that keeps that JSON as its jsonString.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseVo {
    protected final JSONObject json;
    private final String jsonString;

    public BaseVo(String jsonString) {
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String getType() {
        return json.optString("mType");
    }

    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return jsonString;
    }
}
