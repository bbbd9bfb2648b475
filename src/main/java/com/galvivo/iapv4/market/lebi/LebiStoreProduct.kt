/*
 * Wraps one Lebi store item from its JSON form and maps it onto the generic MarketProduct fields
 * that the IAP layer uses. The constructor reads every Lebi-specific key, then copies billitemid,
 * lebi, item_name and itemdiv into the market fields, with the currency fixed to LEBI.
 * toJSONObject writes the same keys back, so its output can rebuild a product with the same field
 * values.
 */
package com.galvivo.iapv4.market.lebi

import com.galvivo.iapv4.MarketProduct

import org.json.JSONException
import org.json.JSONObject

class LebiStoreProduct(jsonLebiStoreProductInfo: String) : MarketProduct() {

    var gameName: String // game_name
        internal set
    var lebi: Int
        internal set
    var rmb: Double
        internal set
    var usd: Double
        internal set
    var billItemId: String // billitemid
        internal set
    var saleStatus: String // sale_status
        internal set
    var itemName: String // item_name
        internal set
    var itemNameEn: String // item_name_en
        internal set
    var itemDiv: String // itemdiv
        internal set

    init {
        // Only blank text throws here; malformed JSON throws from JSONObject, and absent keys
        // become empty strings, 0 for lebi and 0.0 for the two prices.
        if (jsonLebiStoreProductInfo.isBlank()) {
            throw JSONException("jsonLebiStoreProductInfo is null")
        }

        val obj = JSONObject(jsonLebiStoreProductInfo)
        this.gameName = obj.optString("game_name")
        this.lebi = obj.optInt("lebi")
        this.rmb = obj.optDouble("rmb", 0.0)
        this.usd = obj.optDouble("usd", 0.0)
        this.billItemId = obj.optString("billitemid")
        this.saleStatus = obj.optString("sale_status")
        this.itemName = obj.optString("item_name")
        this.itemNameEn = obj.optString("item_name_en")
        this.itemDiv = obj.optString("itemdiv")

        // The market layer sees the Lebi count as the price, not rmb or usd; for example
        // {"billitemid":"A1","lebi":60,"item_name":"Gem"} gives marketPid A1, marketPrice 60,
        // marketTitle Gem and marketCurrency LEBI.
        this.marketPid = billItemId
        this.marketCurrency = "LEBI"
        this.marketPrice = lebi
        this.marketTitle = itemName
        this.marketDescription = itemDiv
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("game_name", gameName)
            put("lebi", lebi)
            put("rmb", rmb)
            put("usd", usd)
            put("billitemid",  billItemId)
            put("sale_status", saleStatus)
            put("item_name", itemName)
            put("item_name_en", itemNameEn)
            put("itemdiv", itemDiv)
        }
    }

    override fun toString(): String {
        return StringBuilder().append("LebiStoreProduct Info\n")
                .append(" game_name: ").append(gameName).append("\n")
                .append(" lebi: ").append(lebi).append("\n")
                .append(" rmb: ").append(rmb).append("\n")
                .append(" usd: ").append(usd).append("\n")
                .append(" billitemid: ").append(billItemId).append("\n")
                .append(" sale_status: ").append(saleStatus).append("\n")
                .append(" item_name: ").append(itemName).append("\n")
                .append(" item_name_en: ").append(itemNameEn).append("\n")
                .append(" itemdiv: ").append(itemDiv)
                .toString()
    }
}
