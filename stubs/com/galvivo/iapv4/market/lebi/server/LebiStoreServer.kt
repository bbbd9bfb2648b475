// Stands in for the Lebi store server (the billing server LebiStore reaches over the network): in-process,
// keeping its catalogue, balances, trades and black-list URLs in memory, set only by a test's own calls.
// Unpaid by default: no balance, so no trade goes through until a balance is set.
package com.galvivo.iapv4.market.lebi.server

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LebiStoreServer {

    private var itemList = JSONArray()
    private val balances = HashMap<String, Pair<Int, Int>>()
    private val unfinishedTrades = ArrayList<Pair<String, JSONObject>>()
    private val blackListUrls = ArrayList<String>()
    private val uids = HashMap<String, Long>()
    private var lastTradeNo = 0L

    @Synchronized
    fun setItemList(json: String) {
        itemList = JSONArray(json)
    }

    @Synchronized
    fun setBalance(vid: String, real: Int, bonus: Int) {
        balances[vid] = Pair(real, bonus)
    }

    @Synchronized
    fun setBlackListUrls(urls: List<String>) {
        blackListUrls.clear()
        blackListUrls.addAll(urls)
    }

    @Synchronized
    fun reset() {
        itemList = JSONArray()
        balances.clear()
        unfinishedTrades.clear()
        blackListUrls.clear()
        uids.clear()
    }

    @Synchronized
    fun itemList(): String = itemList.toString()

    @Synchronized
    fun balance(vid: String): String {
        val (real, bonus) = balances[vid] ?: Pair(0, 0)
        return JSONObject().put("total", real + bonus).put("real", real).put("bonus", bonus).toString()
    }

    /**
     * Takes the item's lebi from the balance (bonus first) and opens a trade that stays unfinished until
     * finishTrade. Fails when the catalogue lacks the item or the balance does not cover it. The Lebi uid is
     * the server's own number for the player, given at the first trade.
     */
    @Synchronized
    fun purchase(vid: String, appId: String, billItemId: String): String {
        val item = (0 until itemList.length()).map { itemList.getJSONObject(it) }
            .firstOrNull { it.optString("billitemid") == billItemId }
            ?: throw IllegalStateException("unknown billitemid: $billItemId")
        val price = item.optInt("lebi")
        val (real, bonus) = balances[vid] ?: Pair(0, 0)
        if (real + bonus < price) throw IllegalStateException("balance ${real + bonus} < $price")
        val fromBonus = minOf(bonus, price)
        balances[vid] = Pair(real - (price - fromBonus), bonus - fromBonus)

        val trade = JSONObject()
            .put("uid", uids.getOrPut(vid) { uids.size + 1L })
            .put("vid", vid.toLongOrNull() ?: 0L)
            .put("tradeno", ++lastTradeNo)
            .put("billitemid", billItemId)
            .put("game_name", item.optString("game_name"))
            .put("appid", appId)
            .put("trademoney", price)
            .put("tradedate", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            .put("itemname", item.optString("item_name"))
        unfinishedTrades.add(Pair(vid, trade))
        return trade.toString()
    }

    @Synchronized
    fun unfinishedTrades(vid: String): String =
        JSONArray(unfinishedTrades.filter { it.first == vid }.map { it.second }).toString()

    /**
     * Finishes the oldest unfinished trade of this user for the item and returns it, or null when none is open.
     */
    @Synchronized
    fun finishTrade(vid: String, billItemId: String): String? {
        val trade = unfinishedTrades.firstOrNull { it.first == vid && it.second.optString("billitemid") == billItemId }
            ?: return null
        unfinishedTrades.remove(trade)
        return trade.second.toString()
    }

    @Synchronized
    fun blackListUrls(): String = JSONArray(blackListUrls).toString()
}
