/*
 * Parses the JSON that describes a completed Lebi purchase into typed fields, and keeps the raw
 * string for toString.
 */
package com.galvivo.iapv4.market.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStorePurchaseInfo(jsonPurchaseInfo: String?) {

    var originalJson: String // jsonPurchaseInfo
        internal set

    // uid
    var uid: Long
        internal set

    // vid
    var vid: Long
        internal set

    // tradeno
    var tradeNo: Long
        internal set

    // billitemid
    var billItemId: String
        internal set

    // game_name
    var gameName: String
        internal set

    // appid
    var appId: String
        internal set

    // trademoney
    var tradeMoney: Int
        internal set

    // tradedate
    var tradeDate: String
        internal set

    // itemname
    var itemName: String
        internal set

    init {
        // Null and blank both throw; after this check the compiler treats jsonPurchaseInfo as
        // non-null, which lets it be assigned to the non-null originalJson.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        this.originalJson = jsonPurchaseInfo

        val obj = JSONObject(originalJson)
        // Missing keys give 0 for the numeric ids and trademoney and empty strings for the rest;
        // tradedate is kept as text and never parsed.
        this.uid = obj.optLong("uid")
        this.vid = obj.optLong("vid")
        this.tradeNo = obj.optLong("tradeno")
        this.billItemId = obj.optString("billitemid")
        this.gameName = obj.optString("game_name")
        this.appId = obj.optString("appid")
        this.tradeMoney = obj.optInt("trademoney")
        this.tradeDate = obj.optString("tradedate")
        this.itemName = obj.optString("itemname")
    }

    override fun toString(): String {
        return "LebiStore Purchase Info: $originalJson"
    }
}
