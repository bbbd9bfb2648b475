/*
 * Wraps the Samsung in-app purchase helper so that product lookup, payment, owned-item queries and
 * consumption report back through plain callbacks. The helper is set up once at construction and
 * shared by every call until disposeIapHelper releases it. A request passes on the SDK's error
 * object and data when the error object is present. Otherwise, and when a request call returns
 * false, the callback gets a fresh ErrorVo with null data. consumeItem first queries all owned
 * items and then consumes the match.
 */
package com.galvivo.iapv4.market.samsung

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveZoneType
import com.samsung.android.sdk.iap.lib.constants.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

class GalaxyStoreHelper(context: Context) {
    private val iapHelper = IapHelper.getInstance(context).apply {
        setShowErrorDialog(true)
        // Only the TEST and SANDBOX zones run in test mode; every other zone value falls through
        // to production.
        if (Configuration.zone == HiveZoneType.TEST || Configuration.zone == HiveZoneType.SANDBOX)
            setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
        else
            setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION)
    }

    fun getProductsDetails(productIds: String, callback: (ErrorVo, ArrayList<ProductVo>?) -> Unit) {
        // A null error object is paired with a new ErrorVo and a null list, so any list the SDK
        // passed is dropped in that case.
        iapHelper.getProductsDetails(productIds) { error_vo: ErrorVo?,
                                                   product_list: ArrayList<ProductVo>? ->
            if(error_vo != null)
                callback.invoke(error_vo, product_list)
            else
                callback.invoke(ErrorVo(), null)
        }
    }

    fun purchaseItem(itemId: String, passThroughParam:String = "", callback: (ErrorVo, PurchaseVo?) -> Unit) {
        iapHelper.startPayment(itemId, passThroughParam) { error_vo, purchased_vo ->
            if(error_vo != null)
                callback.invoke(error_vo, purchased_vo)
            else
                callback.invoke(ErrorVo(), null)
        }.apply {
            // A false return from startPayment is reported to the callback as an empty ErrorVo
            // with a null purchase.
            if (!this) callback.invoke(ErrorVo(), null)
        }
    }

    fun getConsumableOwnedList(callback: (ErrorVo?, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList("item", callback)
    }

    fun getSubscriptionOwnedList(callback: (ErrorVo?, ArrayList<OwnedProductVo>?) -> Unit) {
        getOwnedList("subscription", callback)
    }

    fun getOwnedList(productType:String, callback: (ErrorVo, ArrayList<OwnedProductVo>?) -> Unit) {
        iapHelper.getOwnedList(productType) { error_vo, owned_list ->
            if(error_vo != null)
                callback.invoke(error_vo, owned_list)
            else
                callback.invoke(ErrorVo(), null)
        }.apply {
            if (!this) callback.invoke(ErrorVo(), null)
        }
    }

    fun consumeItem(marketPid: String, callback: (ErrorVo, OwnedProductVo?) -> Unit) {
        // The owned-list error is not checked. Only whether an item with the same itemId is found
        // decides the next step, and only the first match is used.
        getOwnedList("all") { _, owned_list ->
            val target = owned_list?.filter {  it.itemId == marketPid  }
            if(target.isNullOrEmpty()) {
                callback.invoke(ErrorVo(), null)
                return@getOwnedList
            }

            // Subscriptions are not consumed; report success with the owned item.
            if (target[0].type == "subscription") {
                callback.invoke(ErrorVo().apply { setError(0, "") }, target[0])
                return@getOwnedList
            }

            iapHelper.consumePurchasedItems(target[0].purchaseId) { error_vo, consumeList ->
                if (error_vo != null) {
                    // Success needs both a zero error code and a zero status on the first consumed
                    // entry. For example, errorCode 0 with statusCode 1 yields the error object
                    // and a null item.
                    if (error_vo.errorCode == 0 && consumeList?.get(0)?.statusCode == 0)
                        callback.invoke(error_vo, target[0])
                    else
                        callback.invoke(error_vo, null)
                } else
                    callback.invoke(ErrorVo(), null)
            }.apply {
                if (!this) callback.invoke(ErrorVo(), null)
            }
        }
    }

    fun disposeIapHelper() {
        iapHelper.dispose()
    }
}
