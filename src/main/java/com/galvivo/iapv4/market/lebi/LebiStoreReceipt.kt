/*
 * Represents a purchase from the HIVE_LEBI market by copying the trade details out of a
 * LebiStorePurchaseInfo when the receipt is built, with the vid type taken from the inherited
 * account. From those copied values it derives a compact receipt JSON (uid, vid, vid type, trade
 * number and bill item id), a unique id equal to the trade number, and a purchase log holding the
 * vid. toString and toJSON add the full set of purchase fields to the superclass output.
 */
package com.galvivo.iapv4.market.lebi

import com.galvivo.IAPV4
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import org.json.JSONObject

/**
 * restore defaults to true, so a caller that omits it gets a receipt whose isRestore reports true.
 */
class LebiStoreReceipt(
    product: IAPV4.IAPV4Product,
    override var iapPayload: String?,
    lebiStorePurchaseInfo: LebiStorePurchaseInfo,
    private val restore:Boolean = true
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.HIVE_LEBI, product, 1) {
    val vidType : String = account.vidType
    val tradeno : Long = lebiStorePurchaseInfo.tradeNo
    val uid: Long = lebiStorePurchaseInfo.uid
    val vid: Long = lebiStorePurchaseInfo.vid
    val billItemId: String = lebiStorePurchaseInfo.billItemId
    val gameName: String = lebiStorePurchaseInfo.gameName
    val appId: String = lebiStorePurchaseInfo.appId
    val tradeMoney: Int = lebiStorePurchaseInfo.tradeMoney
    val tradeDate: String = lebiStorePurchaseInfo.tradeDate
    val itemName: String = lebiStorePurchaseInfo.itemName
    val originalJson: String = lebiStorePurchaseInfo.originalJson
    /**
     * If building or serializing this JSON throws, the receipt string falls back to empty instead
     * of failing construction.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            this.put(HiveKeys.KEY_uid, uid)
            this.put(HiveKeys.KEY_vid, vid)
            this.put(HiveKeys.KEY_vid_type, vidType)
            this.put(HiveKeys.KEY_tradeno, tradeno)
            this.put(HiveKeys.KEY_billitemid, billItemId)
        }.toString()
    }.getOrElse { "" }

    /**
     * The trade number as a decimal string, e.g. tradeno 12345 gives "12345".
     */
    override val uniqueId: String = tradeno.toString()

    /**
     * The vid is stored as a string here, while hiveiapReceipt and toJSON store it as a number; on
     * failure an empty JSONObject is used.
     */
    override val purchaseLog = runCatching {
        JSONObject().apply {
            this.put(HiveKeys.KEY_purchase_vid, vid.toString())
        }
    }.getOrElse { JSONObject() }

    /**
     * Evaluated once during construction, after every property declared above it has been
     * initialized.
     */
    override var bypassInfo: String = setBypassInfo()

    override val isRestore: Boolean get() = restore

    override fun toString(): String = StringBuilder(super.toString())
        .append("\n    billItemId: $billItemId")
        .append("\n")
        .append("\n    uid: $uid")
        .append("\n    vid: $vid")
        .append("\n    tradeno: $tradeno")
        .append("\n")
        .append("\n    gameName: $gameName")
        .append("\n    appId: $appId")
        .append("\n    tradeMoney: $tradeMoney")
        .append("\n    tradeDate: $tradeDate")
        .append("\n    itemName: $itemName")
        .append("\n    originalJson: $originalJson")
        .append("\n").toString()

    /**
     * Writes the purchase fields into the JSONObject returned by the superclass, so any superclass
     * entry under the same key is overwritten.
     */
    override fun toJSON(): JSONObject = super.toJSON().also {
        it.put(HiveKeys.KEY_tradeno, tradeno)
        it.put(HiveKeys.KEY_uid, uid)
        it.put(HiveKeys.KEY_vid, vid)
        it.put(HiveKeys.KEY_billItemId, billItemId)
        it.put(HiveKeys.KEY_gameName, gameName)
        it.put(HiveKeys.KEY_appId, appId)
        it.put(HiveKeys.KEY_tradeMoney, tradeMoney)
        it.put(HiveKeys.KEY_tradeDate, tradeDate)
        it.put(HiveKeys.KEY_itemName, itemName)
        it.put(HiveKeys.KEY_originalJson, originalJson)
    }
}
