/*
 * Adapts the Galaxy Store billing SDK to the IAPV4 market interface, with every store call going
 * through one helper that answers in a callback. marketConnect fills the shared product map, which
 * purchase and the product-info queries read later, so connecting has to succeed before purchases
 * can find a product. Each callback turns the SDK error code into a ResultAPI and passes it, with
 * any receipt, to the matching IapV4Impl finish method. Purchases and restores each block
 * overlapping calls with a flag that is set before the store call and cleared in its callback or
 * in onDestroy.
 */
package com.galvivo.iapv4.market.samsung

import android.app.Activity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

object GalaxyStore : BaseMarketAPI() {

    /**
     * The object is created once, so every connect, purchase, restore and consume call shares this
     * one helper.
     */
    private val galaxyStoreHelper = GalaxyStoreHelper(HiveCoreInitializer.initContext)

    /**
     * Keyed by the SDK itemId; marketConnect only adds or replaces entries, and purchase needs an
     * entry here for the requested pid.
     */
    internal val galaxyStoreProducts = ConcurrentHashMap<String, GalaxyStoreProduct>()

    /**
     * True from the moment a purchase request goes to the store until its callback runs; a
     * purchase started meanwhile fails at once with IAPV4InProgressPurchasing.
     */
    private var isPurchasing = false

    /**
     * Works like isPurchasing but for restores, and one flag covers both the item and the
     * subscription restore.
     */
    private var isRestoring = false

    init {
        LoggerImpl.d("[HiveIAP] create GalaxyStore")
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] GalaxyStore destroy")
        // The flags are reset here so that, if the store never called back, the next session can
        // still purchase and restore.
        initialized = false
        isPurchasing = false
        isRestoring = false

        galaxyStoreHelper.disposeIapHelper()

        super.onDestroy(activity)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] GalaxyStore marketConnect")

        val state = ArrayList<IAPV4Type>().also { it.add(IAPV4Type.SAMSUNG_GALAXYSTORE) }

        // With no configured pids at all, the store is never contacted and the connect fails with
        // -5.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] GalaxyStore product ids is nothing.")
            initialized = false
            listener.onIAPV4MarketInfo(ResultAPI(-5, Code.IAPV4FailMarketConnect, "[HiveIAP] GalaxyStore product ids is nothing"), state)
            return
        }

        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore consumable pid : $it") }
        market.marketSubscriptionPidList.forEach {
            LoggerImpl.i("[HiveIAP] GalaxyStore subs pid : $it") }

        // The helper gets an empty item id string rather than the pid lists, and a null or empty
        // answer counts as a failed connect (-8) whatever the error object holds.
        galaxyStoreHelper.getProductsDetails("") { error: ErrorVo, result: ArrayList<ProductVo>? ->
            if(result.isNullOrEmpty()) {
                initialized = false
                listener.onIAPV4MarketInfo(ResultAPI(-8, Code.IAPV4FailMarketConnect, "GalaxyStore response failed. ${error.dump()}"), state)
                return@getProductsDetails
            }

            // If building a product throws, the market is marked uninitialized, but products
            // stored before the throw stay in the map.
            try {
                LoggerImpl.i("[HiveIAP] GalaxyStore productData Size: ${result.size}")
                result.forEach {
                    val product = GalaxyStoreProduct(it)
                    LoggerImpl.d("[HiveIAP] GalaxyStore GalaxyStoreProduct: $product")
                    galaxyStoreProducts[it.itemId] = product
                }
                initialized = true
                listener.onIAPV4MarketInfo(ResultAPI(), state)
            } catch (e: Exception) {
                initialized = false
                listener.onIAPV4MarketInfo(ResultAPI(-8, Code.IAPV4FailMarketConnect, "GalaxyStore response exception. $e"), state)
            }
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getProductInfo")

        // Consumables are the products whose SDK type is "item"; the list is copied so the
        // filtered view does not track later map changes.
        internalProductInfo("GalaxyStore",
                ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "item" }), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore getSubscriptionProductInfo")

        internalSubscriptionProductInfo("GalaxyStore",
                ArrayList(galaxyStoreProducts.values.filter { it.galaxyProduct.type == "subscription" }), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchase")

        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore purchaseSubscriptionUpdate")

        // Only the pid and payload from the param are used, so a subscription purchase takes
        // exactly the consumable purchase path.
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] GalaxyStore purchase error: now Purchasing!")
            IapV4Impl.onPurchaseFinish(ResultAPI(-3, Code.IAPV4InProgressPurchasing, "[HiveIAP] GalaxyStore purchase error: now Purchasing!"), null, listener)
            return
        }

        // Both the generic product info and the Galaxy product from the map must exist; the map is
        // only checked once the generic info is found.
        val productInfo: IAPV4Product? = getProductInfo(marketPid)?.also {
            LoggerImpl.i("[HiveIAP] GalaxyStore purchase marketPid: ${marketPid}")
        }

        val product: GalaxyStoreProduct? = if (productInfo != null) galaxyStoreProducts[marketPid] else null

        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.wL("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ${marketPid}, ${productInfo}, ${product}")
            LoggerImpl.wR("[HiveIAP] GalaxyStore purchase error: need product info for market pid: ")

            IapV4Impl.onPurchaseFinish(ResultAPI(-1, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] GalaxyStore purchase error: need product info for market pid"), null, listener)
            return
        } else {

            LoggerImpl.i("[HiveIAP] GalaxyStore Purchasing")
            isPurchasing = true

            // The account uuid goes to the store as a small JSON string of extra parameters with
            // the purchase request.
            val extParam = JSONObject().put(HiveKeys.KEY_account_uuid, HiveLifecycle.account.accountUuid).toString()

            galaxyStoreHelper.purchaseItem(marketPid, extParam) { error: ErrorVo, purchase: PurchaseVo? ->
                var apiError = ResultAPI()
                var iapV4Receipt: GalaxyStoreReceipt? = null

                // Branches are tested in order; for example errorCode -1002 with details
                // containing "9010" becomes IAPV4NeedRestore (-10), while -1002 without it becomes
                // IAPV4FailPayment (-8).
                when {
                    // These three SDK codes are all reported as a network error (-5); any code not
                    // matched below falls to the generic payment failure.
                    error.errorCode == -1011 || error.errorCode == -1010 || error.errorCode == -1008 ->
                        apiError = ResultAPI(-5, Code.IAPV4NetworkError, "[HiveIAP] GalaxyStore network of timeout error. : ${error.dump()}")

                    error.errorCode == 0 -> {
                        // A zero error code without a PurchaseVo is still reported as a failed
                        // payment, so the caller never gets a success result without a receipt.
                        if (purchase == null) {
                            apiError = ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore Purchase success but store sdk error. PurchaseVo not exist.")
                        } else {
                            iapV4Receipt = GalaxyStoreReceipt(productInfo, purchase, iapPayload, false)
                        }
                    }

                    error.errorCode == 1 ->
                        apiError = ResultAPI(-6, Code.IAPV4CancelPayment, "[HiveIAP] GalaxyStore purchase canceled.")

                    error.errorCode == -1004 ->
                        apiError = ResultAPI(-3, Code.IAPV4InProgressPurchasing, "[HiveIAP] GalaxyStore store in progress. : ${error.dump()}")

                    error.errorCode == -1003 ->
                        apiError = ResultAPI(-10, Code.IAPV4NeedRestore, "[HiveIAP] GalaxyStore need restore.")

                    error.errorCode == -1002 -> {
                        val detailMessage = error.errorDetailsString
                        if(!detailMessage.isNullOrEmpty() && detailMessage.contains("9010")) {
                            apiError = ResultAPI(-10, Code.IAPV4NeedRestore, "[HiveIAP] GalaxyStore need restore..")
                        } else {
                            apiError = ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore purchase common failed. : ${error.dump()}")
                        }
                    }

                    else ->
                        apiError = ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] GalaxyStore purchase failed. : ${error.dump()}")
                }

                // The flag is cleared before the listener runs, so the listener can start a new
                // purchase straight away.
                isPurchasing = false
                IapV4Impl.onPurchaseFinish(apiError, iapV4Receipt, listener)
            }
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restore")

        // "item" and "subscription" are the same type strings used to filter the product map.
        internalRestore("item", listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore restoreSubscription")

        internalRestore("subscription", listener)
    }

    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] GalaxyStore restore error: in progress restoring!")
            IapV4Impl.onRestoreFinish(ResultAPI(-3, Code.IAPV4InProgressRestoring, "[HiveIAP] GalaxyStore restore error: in progress restoring!"), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] GalaxyStore Restoring")
        isRestoring = true

        galaxyStoreHelper.getOwnedList(productType) { error: ErrorVo, ownedProducts: ArrayList<OwnedProductVo>? ->
            var apiError = ResultAPI()
            var iapV4Receipts: ArrayList<IAPV4Receipt>? = null

            when {
                // A nonzero error code wins even when owned products were also returned; the
                // receipt list then stays null.
                error.errorCode != 0 -> apiError = ResultAPI(-8, Code.IAPV4FailToRestore, "[HiveIAP] GalaxyStore restore failed. ${error.dump()}")

                // An empty answer yields an empty list, not null, with the positive code 10 for
                // nothing to restore.
                ownedProducts.isNullOrEmpty() -> {
                    iapV4Receipts = ArrayList()
                    apiError = ResultAPI(10, Code.IAPV4NothingToRestore)
                }

                else -> {
                    iapV4Receipts = ArrayList<IAPV4Receipt>().also { list ->
                        ownedProducts.forEach {
                            // Owned items without product info are skipped; for example, three
                            // owned items none of which are known give an empty list and code 10
                            // below.
                            getProductInfo(it.itemId)?.run {
                                // The receipt is rebuilt from the owned product's JSON, and no
                                // payload is passed, unlike the purchase receipt.
                                val receipt = GalaxyStoreReceipt(this, PurchaseVo(it.jsonString))
                                list.add(receipt)
                            }
                        }
                    }

                    if (iapV4Receipts.isEmpty()) {
                        apiError = ResultAPI(10, Code.IAPV4NothingToRestore)
                    }
                }
            }

            // Cleared before the listener runs so that a restore can be started again from inside
            // the callback.
            isRestoring = false
            IapV4Impl.onRestoreFinish(apiError, iapV4Receipts, listener)
        }
    }

    /**
     * Consumes the owned item for the pid and reports the result through IapV4Impl with the pid
     * and, when possible, a receipt.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] GalaxyStore transactionFinish : $marketPid")

        galaxyStoreHelper.consumeItem(marketPid) { error: ErrorVo, ownedProduct: OwnedProductVo? ->
            var apiError = ResultAPI()
            var iapV4Receipt: GalaxyStoreReceipt? = null

            when {
                // A missing owned product is a failure even when the error code is zero.
                error.errorCode != 0 || ownedProduct == null -> {
                    apiError = ResultAPI(-8, Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] GalaxyStore transactionFinish - not owned purchase item($marketPid) : ${error.dump()}")
                }

                else -> {
                    val productInfo = getProductInfo(ownedProduct.itemId)
                    // An item with no product info still finishes with a success result, but the
                    // receipt passed on is null.
                    if (productInfo != null) {
                        iapV4Receipt = GalaxyStoreReceipt(productInfo, PurchaseVo(ownedProduct.jsonString))
                    }
                }
            }

            IapV4Impl.onTransactionFinish(apiError, marketPid, iapV4Receipt, listener)
        }
    }
}
