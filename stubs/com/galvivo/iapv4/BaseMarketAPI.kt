// Stand-in for the platform SDK's BaseMarketAPI: the market API every store module implements, with the
// platform's market info (configured pids) and the product info it hands to the game.
package com.galvivo.iapv4

import android.app.Activity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

abstract class BaseMarketAPI {

    class MarketInfo {
        val marketPidList = ArrayList<String>()
        val marketSubscriptionPidList = ArrayList<String>()
    }

    val market = MarketInfo()

    var initialized = false

    private val productInfo = ConcurrentHashMap<String, IAPV4Product>()

    init {
        createdMarkets.add(this)
    }

    abstract fun marketConnect(listener: IAPV4MarketInfoListener)
    abstract fun getProductInfo(listener: IAPV4ProductInfoListener)
    abstract fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener)
    abstract fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener)
    abstract fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener)
    abstract fun restore(listener: IAPV4RestoreListener)
    abstract fun restoreSubscription(listener: IAPV4RestoreListener)
    abstract fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener)

    open fun onDestroy(activity: Activity) {
        productInfo.clear()
    }

    fun getProductInfo(marketPid: String): IAPV4Product? = productInfo[marketPid]

    protected fun internalProductInfo(marketName: String, products: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) =
        handOver(marketName, "item", products, listener)

    protected fun internalSubscriptionProductInfo(marketName: String, products: ArrayList<out MarketProduct>, listener: IAPV4ProductInfoListener) =
        handOver(marketName, "subscription", products, listener)

    /**
     * Each product is listed under its own marketPid.
     */
    private fun handOver(marketName: String, type: String, products: List<MarketProduct>, listener: IAPV4ProductInfoListener) {
        productInfo.values.removeAll { it.productType == type }
        val list = ArrayList<IAPV4Product>()
        for (product in products) {
            val json = runCatching { product.toJSONObject() }.getOrElse { JSONObject() }
            val pid = product.marketPid
            if (pid.isBlank()) {
                LoggerImpl.w("[HiveIAP] $marketName product without pid: $product")
                continue
            }
            val info = IAPV4Product(pid, type, product.marketCurrency, product.marketPrice.toDouble(),
                product.marketTitle, product.marketDescription, json.toString())
            productInfo[pid] = info
            list.add(info)
        }
        LoggerImpl.d("[HiveIAP] $marketName $type products: ${list.size}")
        IapV4Impl.onMain { listener.onIAPV4ProductInfo(ResultAPI(), list) }
    }

    companion object {
        internal val createdMarkets: MutableSet<BaseMarketAPI> = ConcurrentHashMap.newKeySet()
    }
}
