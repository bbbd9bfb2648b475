/*
 * Tests the GalaxyStore market module against IapHelper, whose static catalogue, owned items, pay
 * switch and one-shot failure hook the tests control. setUp registers the initializer and fetches
 * the market module. It calls onDestroy on the module with a bare activity, clears the product
 * cache, pid lists and helper, and sets the zone to REAL. Each helper starts a store call, idles
 * the main looper and returns what the callback captured; the !! fails the test if the callback
 * never ran.
 */
package com.galvivo.iapv4.market.samsung

import android.app.Activity
import android.os.Looper
import androidx.startup.AppInitializer
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung
import com.galvivo.standalone.HiveLifecycle
import com.samsung.android.sdk.iap.lib.constants.HelperDefine.OperationMode
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GalaxyStoreTest {
    private lateinit var store: BaseMarketAPI

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitializer.initContext = app
        AppInitializer.getInstance(app).initializeComponent(GalaxyStoreInitializer::class.java)
        // The market instance comes from the module registered for MarketSamsung.
        store = (HiveModuleManager.getModule(MarketSamsung::class.java) as IapV4Module).getMarketModuleInstance()
        store.onDestroy(Robolectric.buildActivity(Activity::class.java).get())
        GalaxyStore.galaxyStoreProducts.clear()
        store.market.marketPidList.clear()
        store.market.marketSubscriptionPidList.clear()
        IapHelper.reset()
        // REAL is the zone that runsInTestModeOnlyForTestZones maps to production mode.
        Configuration.zone = HiveZoneType.REAL
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun connect(): ResultAPI {
        var result: ResultAPI? = null
        store.marketConnect { r, _ -> result = r }
        idle()
        return result!!
    }

    private fun listProducts(subscriptions: Boolean): List<String> {
        var list: List<IAPV4Product>? = null
        if (subscriptions) store.getSubscriptionProductInfo { _, l -> list = l } else store.getProductInfo { _, l -> list = l }
        idle()
        return list!!.map { it.marketPid }
    }

    /**
     * Registers three products at 2.49 EUR, named "<id> pack": gem and coin as item, vip as
     * subscription. It lists gem and coin as market pids and vip as a subscription pid, connects,
     * and loads both lists.
     */
    private fun setUpCatalogue() {
        for ((id, type) in listOf("gem" to "item", "coin" to "item", "vip" to "subscription")) {
            IapHelper.addProduct(ProductVo(JSONObject().put("mItemId", id).put("mType", type)
                .put("mItemPrice", 2.49).put("mCurrencyUnit", "EUR").put("mItemName", "$id pack").toString()))
        }
        store.market.marketPidList.addAll(listOf("gem", "coin"))
        store.market.marketSubscriptionPidList.add("vip")
        assertTrue(connect().isSuccess)
        listProducts(false)
        listProducts(true)
    }

    /**
     * The purchase callback result and receipt are captured together.
     */
    private fun purchase(pid: String): Pair<ResultAPI, IAPV4Receipt?> {
        var result: Pair<ResultAPI, IAPV4Receipt?>? = null
        store.purchase(pid, "payload") { r, receipt -> result = r to receipt }
        idle()
        return result!!
    }

    private fun restore(subscriptions: Boolean = false): Pair<ResultAPI, List<IAPV4Receipt>?> {
        var result: Pair<ResultAPI, List<IAPV4Receipt>?>? = null
        if (subscriptions) store.restoreSubscription { r, l -> result = r to l } else store.restore { r, l -> result = r to l }
        idle()
        return result!!
    }

    private fun finish(pid: String): ResultAPI {
        var result: ResultAPI? = null
        store.transactionFinish(pid) { r, _ -> result = r }
        idle()
        return result!!
    }

    @Test
    fun connectsAndListsProductsByType() {
        // With no pids configured, connect gives -5 with IAPV4FailMarketConnect.
        assertEquals(-5 to Code.IAPV4FailMarketConnect, connect().let { it.errorCode to it.code })
        setUpCatalogue()
        // Sorted before comparing, so listing order does not matter.
        assertEquals(listOf("coin", "gem"), listProducts(false).sorted())
        assertEquals(listOf("vip"), listProducts(true))
        val gem = store.getProductInfo("gem")!!
        assertEquals(listOf(2.49, "EUR", "gem pack"), listOf(gem.price, gem.currency, gem.title))

        // With both pid lists empty, connect does not consume the queued failure.
        store.market.marketPidList.clear()
        store.market.marketSubscriptionPidList.clear()
        // Queued here, the -1008 failure is still pending after the -5 connect below.
        IapHelper.failNext(-1008, "")
        assertEquals(-5, connect().errorCode)
        // Once gem is listed, the connect meets the queued failure and gives -8; after reset, the
        // store's empty answer is also -8.
        store.market.marketPidList.add("gem")
        assertEquals("store error left for the first call that asks", -8, connect().errorCode)
        IapHelper.reset()
        assertEquals("empty store answer", -8, connect().errorCode)
    }

    @Test
    fun purchasesOnlyWhenTheStorePays() {
        // This uuid must later appear as account_uuid in the purchase's passThroughParam.
        HiveLifecycle.account = HiveLifecycle.HiveAccount("uuid-7")
        setUpCatalogue()
        // A pid outside the catalogue fails with IAPV4EmptyParamMarketPID.
        assertEquals(Code.IAPV4EmptyParamMarketPID, purchase("unknown").first.code)

        // Pays is off after reset, so buying gem fails with no receipt.
        val unpaid = purchase("gem")
        assertFalse(unpaid.first.isSuccess)
        assertNull(unpaid.second)

        // With pays on, the coin purchase stays pending because nothing is idled; the gem purchase
        // started meanwhile is refused synchronously with IAPV4InProgressPurchasing.
        IapHelper.setPays(true)
        var second: ResultAPI? = null
        store.purchase("coin", null) { _, _ -> }
        store.purchase("gem", null) { r, _ -> second = r }
        assertEquals(Code.IAPV4InProgressPurchasing, second!!.code)
        // Idling lets the pending coin purchase finish before the next one.
        idle()

        val (result, receipt) = purchase("gem")
        assertTrue(result.isSuccess)
        receipt as GalaxyStoreReceipt
        assertFalse(receipt.isRestore)
        // The receipt JSON must carry the purchase's JSON as purchaseData and its purchaseId.
        val json = JSONObject(receipt.hiveiapReceipt)
        assertEquals(receipt.purchaseVo.jsonString, json.getString("purchaseData"))
        assertEquals(receipt.purchaseId, json.getString("purchaseId"))
        assertEquals("uuid-7", JSONObject(receipt.purchaseVo.passThroughParam).getString("account_uuid"))
    }

    @Test
    fun mapsStoreErrorCodes() {
        setUpCatalogue()
        // Each triple queues one store failure, buys gem and checks the mapped pair. For -1002 the
        // detail string decides: "code 9010" maps to IAPV4NeedRestore, while "code 9000" maps to
        // IAPV4FailPayment.
        val expected = listOf(
            Triple(-1011, "", -5 to Code.IAPV4NetworkError), Triple(-1010, "", -5 to Code.IAPV4NetworkError),
            Triple(-1008, "", -5 to Code.IAPV4NetworkError), Triple(-1004, "", -3 to Code.IAPV4InProgressPurchasing),
            Triple(-1003, "", -10 to Code.IAPV4NeedRestore), Triple(-1002, "code 9010", -10 to Code.IAPV4NeedRestore),
            Triple(-1002, "code 9000", -8 to Code.IAPV4FailPayment), Triple(1, "", -6 to Code.IAPV4CancelPayment),
            Triple(-1005, "", -8 to Code.IAPV4FailPayment))
        for ((code, detail, mapped) in expected) {
            IapHelper.failNext(code, detail)
            val result = purchase("gem").first
            assertEquals("store code $code $detail", mapped, result.errorCode to result.code)
        }
    }

    @Test
    fun restoresOwnedItems() {
        setUpCatalogue()
        // With nothing owned, restore gives errorCode 10 with IAPV4NothingToRestore and an empty,
        // non-null list.
        val nothing = restore()
        assertEquals(10 to Code.IAPV4NothingToRestore, nothing.first.errorCode to nothing.first.code)
        assertTrue(nothing.second!!.isEmpty())

        // Both gem and vip are owned, yet a plain restore returns only gem, marked isRestore.
        IapHelper.own("gem", "")
        IapHelper.own("vip", "")
        val (result, receipts) = restore()
        assertTrue(result.isSuccess)
        assertEquals(listOf("gem"), receipts!!.map { it.product.marketPid })
        assertTrue(receipts[0].isRestore)

        // A queued -1008 failure makes restore fail with -8 and IAPV4FailToRestore.
        IapHelper.failNext(-1008, "")
        assertEquals(-8 to Code.IAPV4FailToRestore, restore().first.let { it.errorCode to it.code })
    }

    @Test
    fun finishesTransactions() {
        setUpCatalogue()
        // own returns the purchase record, whose purchaseId must end the transaction-finish log
        // line.
        val gem = IapHelper.own("gem", "")
        IapHelper.own("vip", "")
        assertTrue(finish("gem").isSuccess)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("[HiveIAP] transaction finish: gem") && it.msg.endsWith(gem.purchaseId) })
        assertTrue(finish("vip").isSuccess)
        // After finishing, gem no longer restores but vip still comes back from the subscription
        // restore; finishing gem again gives -8 with IAPV4FinishMarketPidEmpty.
        assertEquals(Code.IAPV4NothingToRestore, restore().first.code)
        assertEquals(listOf("vip"), restore(true).second!!.map { it.product.marketPid })
        // Finishing gem a second time is expected to fail with -8 and IAPV4FinishMarketPidEmpty.
        assertEquals(-8 to Code.IAPV4FinishMarketPidEmpty, finish("gem").let { it.errorCode to it.code })
    }

    @Test
    fun runsInTestModeOnlyForTestZones() {
        val app = RuntimeEnvironment.getApplication()
        // TEST and SANDBOX zones must put the helper in test mode and REAL in production; each new
        // GalaxyStoreHelper is expected to apply the current zone to the helper singleton.
        for ((zone, mode) in listOf(HiveZoneType.TEST to OperationMode.OPERATION_MODE_TEST,
                HiveZoneType.SANDBOX to OperationMode.OPERATION_MODE_TEST, HiveZoneType.REAL to OperationMode.OPERATION_MODE_PRODUCTION)) {
            Configuration.zone = zone
            GalaxyStoreHelper(app)
            assertEquals(mode, IapHelper.getInstance(app).operationMode)
        }
    }
}
