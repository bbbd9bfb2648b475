// Stand-in for the platform SDK's HiveKeys (JSON keys of platform data) and its JSONObject.put extension.
package com.galvivo.core

import org.json.JSONObject

enum class HiveKeys(val key: String) {
    KEY_account_uuid("account_uuid"),
    KEY_purchaseData("purchaseData"),
    KEY_purchaseId("purchaseId"),
    KEY_uid("uid"),
    KEY_vid("vid"),
    KEY_vid_type("vid_type"),
    KEY_tradeno("tradeno"),
    KEY_billitemid("billitemid"),
    KEY_purchase_vid("purchase_vid"),
    KEY_billItemId("billItemId"),
    KEY_gameName("gameName"),
    KEY_appId("appId"),
    KEY_tradeMoney("tradeMoney"),
    KEY_tradeDate("tradeDate"),
    KEY_itemName("itemName"),
    KEY_originalJson("originalJson")
}

fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.key, value)
