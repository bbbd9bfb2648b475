/*
 * Parses a Lebi balance JSON string into total, real and bonus counts, and keeps the raw text for
 * toString.
 */
package com.galvivo.iapv4.market.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStoreBalance(jsonLebiBalanceInfo: String) {

    var originalJson: String // jsonLebiBalanceInfo
        internal set

    // total lebiBalance
    var total: Int
        internal set

    // real lebiBalance
    var real: Int
        internal set

    // bonus lebiBalance
    var bonus: Int
        internal set

    init {
        // A blank string throws before parsing, and malformed JSON throws from JSONObject, but a
        // missing key just yields 0.
        if (jsonLebiBalanceInfo.isBlank()) {
            throw JSONException("jsonLebiBalanceInfo is null")
        }

        this.originalJson = jsonLebiBalanceInfo

        val obj = JSONObject(originalJson)

        this.total = obj.optInt("total")
        this.real = obj.optInt("real")
        this.bonus = obj.optInt("bonus")
    }

    override fun toString(): String {
        return "LebiBalance Info: $originalJson"
    }
}
