// Stand-in for the platform SDK's IAPV4 types (products, receipts, listeners, purchase parameters).
package com.galvivo

import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

object IAPV4 {

    enum class IAPV4Type { HIVE_LEBI, SAMSUNG_GALAXYSTORE }

    class IAPV4Product(
        val marketPid: String,
        val productType: String,
        val currency: String,
        val price: Double,
        val title: String,
        val productDescription: String,
        val originalMarketJson: String
    ) {
        fun toJSON(): JSONObject = JSONObject()
            .put("marketPid", marketPid)
            .put("productType", productType)
            .put("currency", currency)
            .put("price", price)
            .put("title", title)
            .put("productDescription", productDescription)
            .put("originalMarketJson", originalMarketJson)

        override fun toString(): String = "IAPV4Product ${toJSON()}"
    }

    abstract class IAPV4Receipt(val type: IAPV4Type, val product: IAPV4Product, val marketCode: Int) {
        protected val account: HiveLifecycle.HiveAccount = HiveLifecycle.account

        abstract var iapPayload: String?
        abstract val isRestore: Boolean
        abstract val hiveiapReceipt: String
        abstract val uniqueId: String
        abstract val purchaseLog: JSONObject
        abstract var bypassInfo: String

        fun setBypassInfo(): String = JSONObject()
            .put("market", marketCode)
            .put("market_pid", product.marketPid)
            .put("account_uuid", account.accountUuid)
            .put("hiveiap_receipt", hiveiapReceipt)
            .put("unique_id", uniqueId)
            .put("iap_payload", iapPayload ?: "")
            .put("purchase_log", purchaseLog)
            .toString()

        open fun toJSON(): JSONObject = JSONObject()
            .put("type", type.name)
            .put("product", product.toJSON())
            .put("iapPayload", iapPayload ?: "")
            .put("isRestore", isRestore)
            .put("hiveiapReceipt", hiveiapReceipt)
            .put("bypassInfo", bypassInfo)

        override fun toString(): String = "IAPV4Receipt type: $type, marketPid: ${product.marketPid}, uniqueId: $uniqueId, isRestore: $isRestore"
    }

    class IAPV4PurchaseParam(val marketPid: String, val iapPayload: String? = null)

    fun interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    fun interface IAPV4ProductInfoListener {
        fun onIAPV4ProductInfo(result: ResultAPI, productList: ArrayList<IAPV4Product>?)
    }

    fun interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?)
    }

    fun interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?)
    }

    fun interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }
}
