/*
 * Wraps a completed Samsung purchase as an IAPV4 receipt of type SAMSUNG_GALAXYSTORE and uses the
 * purchase id as its unique id. The purchase JSON and id are copied into both the receipt string
 * and the purchase log. Each falls back to an empty value if building the JSON throws.
 */
package com.galvivo.iapv4.market.samsung

import com.galvivo.IAPV4
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/**
 * isRestore defaults to true unless a caller passes false.
 */
class GalaxyStoreReceipt(product: IAPV4.IAPV4Product, val purchaseVo: PurchaseVo, override var iapPayload: String? = null, override val isRestore: Boolean = true)
    : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE, product, 6) {

    val purchaseData = purchaseVo.jsonString
    val purchaseId = purchaseVo.purchaseId

    override val hiveiapReceipt: String = runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
                put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
            }.toString()
        }.getOrDefault("")

    override val uniqueId: String
        get() = purchaseId

    override val purchaseLog = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchaseData, purchaseVo.jsonString)
            put(HiveKeys.KEY_purchaseId, purchaseVo.purchaseId)
        }
    }.getOrElse { JSONObject() }

    /**
     * Set during construction by setBypassInfo, after the property initializers above have run.
     */
    override var bypassInfo: String = setBypassInfo()

    override fun toString(): String {
        return StringBuilder().apply {
            append(super.toString())
            append("\n    PurchaseVo: " + purchaseVo.dump())
            append("\n")
        }.toString()
    }

    /**
     * Adds the raw purchase JSON under purchaseData to the base receipt JSON.
     */
    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put("purchaseData", purchaseData)
        }
    }
}
