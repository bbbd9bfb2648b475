/*
 * Connects the game's in-app purchases to the Lebi market, whose catalogue, balance, purchases,
 * unfinished trades and block list all come from synchronous LebiStoreServer calls. marketConnect
 * fills the product map that product info, purchase and restore read. A purchase checks the
 * account's balance and either trades at once or first shows a charge dialog. The isPurchasing and
 * isRestoring flags turn away a second call with an in-progress result, and once isPurchasing is
 * set, every purchase outcome is reported through one finish lambda that clears it. Restore and
 * transactionFinish turn server trades into receipts, and onDestroy resets the flags and dismisses
 * any open dialog.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import com.galvivo.HiveActivity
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
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.market.lebi.server.LebiStoreServer
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

object LebiStore : BaseMarketAPI() {

    /**
     * Keyed by marketPid and rebuilt only by a successful marketConnect; a purchase reads the lebi
     * price and billItemId from here.
     */
    private val lebiStoreProducts = ConcurrentHashMap<String, LebiStoreProduct>()

    /**
     * Set by internalPurchase only after its checks pass, and cleared by its finish lambda or by
     * onDestroy. While it is true, a new purchase gets -3 InProgressPurchasing.
     */
    private var isPurchasing = false

    /**
     * Only true while restore's synchronous body runs; restore clears it before it calls the
     * listener.
     */
    private var isRestoring = false

    /**
     * Set to null when either listener method fires, so onDestroy dismisses only a dialog that is
     * still open.
     */
    private var chargeDialog: LebiStoreChargeDialog? = null

    private var purchaseErrorDialog: LebiStorePurchaseErrorDialog? = null

    /**
     * Read from the lifecycle account on every access, so each server call uses the account that
     * is current at that moment.
     */
    private val vid: String
        get() = HiveLifecycle.account.vid

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")
        // Clearing both flags means a purchase or restore that never reached its end does not
        // block the next call after the market is set up again.
        initialized = false
        isPurchasing = false
        isRestoring = false
        // A shown dialog ends its purchase as it is dismissed: the charge dialog as cancelled, the error one as failed.
        chargeDialog?.dismiss()
        purchaseErrorDialog?.dismiss()

        super.onDestroy(activity)
    }

    /**
     * Returns its result synchronously through the listener, and the state list is always just
     * HIVE_LEBI. An empty item list or any exception leaves initialized false and reports -8
     * IAPV4FailMarketConnect, and in both cases the previous product map is kept.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] LebiStore marketConnect")

        val state = arrayListOf(IAPV4Type.HIVE_LEBI)
        try {
            val itemList = LebiStoreItemList(LebiStoreServer.itemList())
            LoggerImpl.d("[HiveIAP] $itemList")
            if (itemList.lebiStoreProductList.isEmpty()) {
                initialized = false
                listener.onIAPV4MarketInfo(ResultAPI(-8, Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore item list is empty"), state)
                return
            }
            // The map is cleared before filling so that items dropped from the server's list
            // disappear. If two items share a marketPid, the later one wins.
            lebiStoreProducts.clear()
            itemList.lebiStoreProductList.forEach { lebiStoreProducts[it.marketPid] = it }
            initialized = true
            listener.onIAPV4MarketInfo(ResultAPI(), state)
        } catch (e: Exception) {
            initialized = false
            listener.onIAPV4MarketInfo(ResultAPI(-8, Code.IAPV4FailMarketConnect, "[HiveIAP] LebiStore item list failed. $e"), state)
        }
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore getProductInfo")

        // Passes a snapshot of the map's values, so the order follows the map's iteration order
        // and not the server's list.
        internalProductInfo("LebiStore", ArrayList(lebiStoreProducts.values), listener)
    }

    /**
     * Lebi sells no subscriptions: the list is always empty.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore getSubscriptionProductInfo")

        // An empty list is passed, so callers always receive no subscription products.
        internalSubscriptionProductInfo("LebiStore", ArrayList<LebiStoreProduct>(), listener)
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")

        internalPurchase(marketPid, iapPayload, listener)
    }

    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchaseSubscription")

        // Subscriptions take the same path as one-off purchases, using only the param's marketPid
        // and iapPayload.
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    /**
     * Reads the balance first. Below the price the charge dialog shows the balance: cancel ends the
     * purchase as cancelled, charge reads the balance again (charged on the Lebi charge page) and trades
     * if it is now enough. A failed trade shows the purchase-error dialog, whose dismissal reports it.
     */
    private fun internalPurchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // This is checked first, so a second call made while a dialog is open is turned away
        // without touching the running purchase.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase error: now Purchasing!")
            IapV4Impl.onPurchaseFinish(ResultAPI(-3, Code.IAPV4InProgressPurchasing, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null, listener)
            return
        }

        // The pid must be known both to the base API's product info and to the local map;
        // otherwise the purchase ends with -1 IAPV4EmptyParamMarketPID.
        val productInfo: IAPV4Product? = getProductInfo(marketPid)
        val product: LebiStoreProduct? = if (productInfo != null) lebiStoreProducts[marketPid] else null

        if (marketPid.isBlank() || productInfo == null || product == null) {
            LoggerImpl.wL("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid, $productInfo, $product")
            IapV4Impl.onPurchaseFinish(ResultAPI(-1, Code.IAPV4EmptyParamMarketPID, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
            return
        }

        // Both dialogs need an activity. This check comes before isPurchasing is set, so failing
        // here leaves the flag clear.
        if (!HiveActivity.isActivityInitialized()) {
            IapV4Impl.onPurchaseFinish(ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] LebiStore purchase error: no activity"), null, listener)
            return
        }
        val activity = HiveActivity.getRecentActivity()

        LoggerImpl.i("[HiveIAP] LebiStore Purchasing marketPid: $marketPid")
        isPurchasing = true

        // Each outcome after this point must go through finish; calling onPurchaseFinish directly
        // would leave isPurchasing set and block every later purchase.
        val finish = { result: ResultAPI, receipt: LebiStoreReceipt? ->
            isPurchasing = false
            IapV4Impl.onPurchaseFinish(result, receipt, listener)
        }

        // A failed balance read ends the purchase as -5 IAPV4NetworkError before any dialog is
        // shown.
        val balance = try {
            LebiStoreBalance(LebiStoreServer.balance(vid))
        } catch (e: Exception) {
            finish(ResultAPI(-5, Code.IAPV4NetworkError, "[HiveIAP] LebiStore balance failed. $e"), null)
            return
        }
        LoggerImpl.d("[HiveIAP] $balance")

        // For example, with a price of 100 lebi, a balance of 120 trades at once. A balance of 60
        // opens the charge dialog showing 60.
        if (balance.total >= product.lebi) {
            trade(activity, productInfo, product, iapPayload, finish)
            return
        }

        chargeDialog = LebiStoreChargeDialog(activity, balance.total, object : LebiStoreChargeDialog.LebiChargeListener {
            override fun onCharge() {
                chargeDialog = null
                // A failed read counts as a balance of 0. For example, a price of 100 and a fresh
                // balance of 90 end with "not enough lebi: 90 < 100" (-8 IAPV4FailPayment).
                val charged = runCatching { LebiStoreBalance(LebiStoreServer.balance(vid)).total }.getOrDefault(0)
                if (charged >= product.lebi) {
                    trade(activity, productInfo, product, iapPayload, finish)
                } else {
                    finish(ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] LebiStore not enough lebi: $charged < ${product.lebi}"), null)
                }
            }

            override fun onCancel() {
                chargeDialog = null
                // Cancelling reports -6 IAPV4CancelPayment with no receipt.
                finish(ResultAPI(-6, Code.IAPV4CancelPayment, "[HiveIAP] LebiStore purchase canceled."), null)
            }
        }).also { it.show() }
    }

    /**
     * Asks the server to buy billItemId for this vid and app package. On success, the parsed
     * purchase info becomes the receipt. On failure, the result is held back until the error
     * dialog is dismissed, so isPurchasing stays true while that dialog shows.
     */
    private fun trade(activity: Activity, productInfo: IAPV4Product, product: LebiStoreProduct, iapPayload: String?,
                      finish: (ResultAPI, LebiStoreReceipt?) -> Unit) {
        try {
            val purchaseInfo = LebiStorePurchaseInfo(
                LebiStoreServer.purchase(vid, HiveCoreInitializer.initContext.packageName, product.billItemId))
            LoggerImpl.d("[HiveIAP] $purchaseInfo")
            finish(ResultAPI(), LebiStoreReceipt(productInfo, iapPayload, purchaseInfo, false))
        } catch (e: Exception) {
            LoggerImpl.e("[HiveIAP] LebiStore purchase failed. $e")
            purchaseErrorDialog = LebiStorePurchaseErrorDialog(activity) {
                purchaseErrorDialog = null
                finish(ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] LebiStore purchase failed. $e"), null)
            }.also { it.show() }
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")

        // Restore runs to its end synchronously, so this guard only turns away a call made from
        // inside that run, for example from a listener.
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] LebiStore restore error: in progress restoring!")
            IapV4Impl.onRestoreFinish(ResultAPI(-3, Code.IAPV4InProgressRestoring, "[HiveIAP] LebiStore restore error: in progress restoring!"), null, listener)
            return
        }
        isRestoring = true

        var apiError = ResultAPI()
        val receipts: ArrayList<IAPV4Receipt>? = try {
            // Each array element is re-serialized and parsed as one purchase. A parse failure on
            // any element drops the whole restore into the catch below.
            val trades = JSONArray(LebiStoreServer.unfinishedTrades(vid))
            ArrayList<IAPV4Receipt>().also { list ->
                for (i in 0 until trades.length()) {
                    val purchaseInfo = LebiStorePurchaseInfo(trades.getJSONObject(i).toString())
                    // Trades of items without product info are skipped.
                    getProductInfo(purchaseInfo.billItemId)?.let { list.add(LebiStoreReceipt(it, null, purchaseInfo)) }
                }
                // With nothing to restore, the listener still receives an empty, non-null list
                // along with code 10 IAPV4NothingToRestore. Only a thrown error gives null.
                if (list.isEmpty()) apiError = ResultAPI(10, Code.IAPV4NothingToRestore)
            }
        } catch (e: Exception) {
            apiError = ResultAPI(-8, Code.IAPV4FailToRestore, "[HiveIAP] LebiStore restore failed. $e")
            null
        }

        // The flag is cleared before the callback so that the listener can start a new restore.
        isRestoring = false
        IapV4Impl.onRestoreFinish(apiError, receipts, listener)
    }

    /**
     * Lebi sells no subscriptions: there is nothing to restore.
     */
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restoreSubscription")

        IapV4Impl.onRestoreFinish(ResultAPI(10, Code.IAPV4NothingToRestore), ArrayList(), listener)
    }

    /**
     * The server returns the finished trade or null. Null reports -8 IAPV4FinishMarketPidEmpty. A
     * trade whose product info is missing reports success with a null receipt. An exception
     * reports -5 IAPV4NetworkError.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] LebiStore transactionFinish : $marketPid")

        var apiError = ResultAPI()
        var receipt: LebiStoreReceipt? = null
        try {
            val trade = LebiStoreServer.finishTrade(vid, marketPid)
            if (trade == null) {
                apiError = ResultAPI(-8, Code.IAPV4FinishMarketPidEmpty, "[HiveIAP] LebiStore transactionFinish - no unfinished trade($marketPid)")
            } else {
                receipt = getProductInfo(marketPid)?.let { LebiStoreReceipt(it, null, LebiStorePurchaseInfo(trade)) }
            }
        } catch (e: Exception) {
            apiError = ResultAPI(-5, Code.IAPV4NetworkError, "[HiveIAP] LebiStore transactionFinish failed. $e")
        }

        IapV4Impl.onTransactionFinish(apiError, marketPid, receipt, listener)
    }

    /**
     * Never throws: a server or parse failure is only logged. The URLs added before the failure
     * are still returned, so a failed call returns an empty list.
     */
    fun getLebiBlackListUrl(): ArrayList<String> {
        val urls = ArrayList<String>()
        runCatching {
            val list = JSONArray(LebiStoreServer.blackListUrls())
            for (i in 0 until list.length()) urls.add(list.getString(i))
        }.onFailure { LoggerImpl.e("[HiveIAP] LebiStore black list failed. $it") }
        return urls
    }
}
