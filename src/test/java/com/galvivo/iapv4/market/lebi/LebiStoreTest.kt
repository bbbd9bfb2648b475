/*
 * Tests the lebi market module against LebiStoreServer, whose static item list, balances, trades
 * and blacklist the tests set directly. setUp resets that server, switches PayTask payments off
 * and sets the account whose third field, 7, is the vid later seen on receipts. It then launches
 * the game and gets the market module from LebiInitializer through AndroidX App Startup. Purchases
 * that need the user open AlertDialogs, which click() presses after idling the main looper.
 * Purchase callbacks collect (result, receipt) pairs in results.
 */
package com.galvivo.iapv4.market.lebi

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.startup.AppInitializer
import com.alipay.sdk.app.PayTask
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.UnityPlayerActivity
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.market.lebi.server.LebiStoreServer
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LebiStoreTest {
    /**
     * Two catalogue items; gem300 has no item_name.
     */
    private val items = """[{"billitemid":"gem60","lebi":60,"item_name":"60 gems"},{"billitemid":"gem300","lebi":300}]"""
    private lateinit var game: ActivityController<UnityPlayerActivity>
    private lateinit var lebi: LebiInitializer
    private lateinit var store: BaseMarketAPI
    /**
     * Filled only by buy(), one pair per answered purchase.
     */
    private val results = ArrayList<Pair<ResultAPI, IAPV4Receipt?>>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitializer.initContext = app
        LebiStoreServer.reset()
        // Payments stay off until alipayInterceptor turns them on.
        PayTask.setPays(false)
        // Balances and trades below are keyed by "7", matching this account.
        HiveLifecycle.account = HiveLifecycle.HiveAccount("uuid", "hive", "7")
        game = Game.start()
        lebi = AppInitializer.getInstance(app).initializeComponent(LebiInitializer::class.java)
        // WeChat id and key start blank; only wechatPayWithoutWechat sets them.
        lebi.setWechatAppId("")
        lebi.setWechatPaymentKey("")
        store = lebi.getMarketModuleInstance()
    }

    @After
    fun tearDown() {
        game.pause().stop().destroy()
    }

    /**
     * The item list must be on the server before marketConnect, whose callback asserts success;
     * getProductInfo then loads the catalogue before any purchase.
     */
    private fun connect() {
        LebiStoreServer.setItemList(items)
        store.marketConnect { r, _ -> assertTrue(r.isSuccess) }
        store.getProductInfo { _, _ -> }
    }

    /**
     * Buys gem60 with payload "payload"; the answer comes at once or only after a dialog button is
     * pressed.
     */
    private fun buy() = store.purchase("gem60", "payload") { r, receipt -> results.add(r to receipt) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles so the dialog is shown, presses the button, then idles again so the click's work runs.
     */
    private fun click(button: Int) {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun connectLoadsCatalogue() {
        var connected: ResultAPI? = null
        // With no item list on the server, connect fails with IAPV4FailMarketConnect but still
        // reports HIVE_LEBI as the market type.
        store.marketConnect { r, types -> connected = r; assertEquals(listOf(IAPV4Type.HIVE_LEBI), types) }
        assertEquals(Code.IAPV4FailMarketConnect, connected!!.code)
        LebiStoreServer.setItemList(items)
        store.marketConnect { r, _ -> connected = r }
        assertTrue(connected!!.isSuccess)
        var products: List<IAPV4Product>? = null
        store.getProductInfo { _, list -> products = list }
        assertEquals(2, products!!.size)
        val gem = products!!.single { it.marketPid == "gem60" }
        // Price is the lebi amount, 60.0, in currency LEBI, and the title comes from item_name.
        assertEquals(60.0, gem.price, 0.0)
        assertEquals("LEBI", gem.currency)
        assertEquals("60 gems", gem.title)
    }

    @Test
    fun shortBalanceShowsChargeDialog() {
        connect()
        // A balance of 20 plus 15, which is 35, is short of 60, so a charge dialog opens whose
        // message ends with ": 35".
        LebiStoreServer.setBalance("7", 20, 15)
        buy()
        idle()
        assertTrue(shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message.endsWith(": 35"))
        // The negative button cancels: IAPV4CancelPayment with a null receipt.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Code.IAPV4CancelPayment, results.single().first.code)
        assertNull(results.single().second)
        // The balance is raised to 60 while the second dialog is open, so the positive button
        // completes that purchase.
        buy()
        LebiStoreServer.setBalance("7", 60, 0)
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(results[1].first.isSuccess)
    }

    @Test
    fun enoughBalanceTrades() {
        connect()
        // 100 lebi covers gem60 without a dialog, so the result arrives synchronously.
        LebiStoreServer.setBalance("7", 100, 0)
        buy()
        val (result, receipt) = results.single()
        assertTrue(result.isSuccess)
        receipt as LebiStoreReceipt
        assertFalse(receipt.isRestore)
        // finishTrade returns the trade record; its tradeno must be both the receipt's uniqueId
        // and the tradeno inside hiveiapReceipt.
        val trade = JSONObject(LebiStoreServer.finishTrade("7", "gem60")!!)
        assertEquals(trade.getLong("tradeno").toString(), receipt.uniqueId)
        assertEquals(trade.getLong("tradeno"), JSONObject(receipt.hiveiapReceipt).getLong(HiveKeys.KEY_tradeno.key))
        assertEquals(7L, receipt.vid)
        assertEquals("payload", receipt.iapPayload)
        // 100 minus 60 for gem60 leaves a total of 40.
        assertEquals(40, LebiStoreBalance(LebiStoreServer.balance("7")).total)
    }

    @Test
    fun failedTradeShowsErrorDialog() {
        connect()
        LebiStoreServer.setBalance("7", 100, 0)
        // Emptying the server list after connect makes the trade fail; nothing is reported until
        // the error dialog's button is pressed, then IAPV4FailPayment.
        LebiStoreServer.setItemList("[]")
        buy()
        assertTrue(results.isEmpty())
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Code.IAPV4FailPayment, results.single().first.code)
    }

    @Test
    fun restoreAndFinish() {
        connect()
        LebiStoreServer.setBalance("7", 300, 0)
        // gem300 is bought directly on the server, so restore must return it marked isRestore with
        // its trade number as uniqueId.
        val tradeNo = LebiStorePurchaseInfo(LebiStoreServer.purchase("7", "app", "gem300")).tradeNo
        var restored: List<IAPV4Receipt>? = null
        store.restore { _, list -> restored = list }
        assertTrue(restored!!.single().isRestore)
        assertEquals("$tradeNo", restored!!.single().uniqueId)
        var finished: ResultAPI? = null
        // Finishing succeeds once; a second finish gives IAPV4FinishMarketPidEmpty, and restore
        // then finds nothing.
        store.transactionFinish("gem300") { r, _ -> finished = r }
        assertTrue(finished!!.isSuccess)
        store.transactionFinish("gem300") { r, _ -> finished = r }
        assertEquals(Code.IAPV4FinishMarketPidEmpty, finished!!.code)
        store.restore { r, _ -> finished = r }
        assertEquals(Code.IAPV4NothingToRestore, finished!!.code)
    }

    @Test
    fun blackListUrls() {
        // The blacklist is empty until the server holds entries, then returned as given.
        assertTrue(lebi.getLebiBlackListUrl().isEmpty())
        LebiStoreServer.setBlackListUrls(listOf("https://pay.example/a"))
        assertEquals(listOf("https://pay.example/a"), lebi.getLebiBlackListUrl())
    }

    @Test
    fun wechatPayWithoutWechat() {
        lebi.setWechatAppId("wx1")
        lebi.setWechatPaymentKey("key")
        assertEquals("wx1", lebi.getWechatAppId())
        assertEquals("key", lebi.getWechatPaymentKey())
        var paid: ResultAPI? = null
        // With id and key set, paying through a wxpay URI is expected to report a message
        // containing "not installed".
        lebi.purchaseLebiOnWechat(game.get(), Uri.parse("lebi://wxpay?prepayid=p1")) { paid = it }
        assertTrue(paid!!.message.contains("not installed"))
    }

    @Test
    fun alipayInterceptor() {
        val web = WebView(game.get())
        // Only the gateway URL is intercepted; the shop URL returns false. The gateway URL carries
        // a percent-encoded return_url.
        val url = "https://mapi.alipay.com/gateway.do?return_url=https%3A%2F%2Fshop.example%2Fdone"
        assertFalse(lebi.alipayInterceptorWithUrl(game.get(), web, "https://shop.example/", true))
        assertTrue(lebi.alipayInterceptorWithUrl(game.get(), web, url, true))
        idle()
        // While PayTask does not pay, nothing is loaded; once it pays, the decoded return_url is
        // loaded into the WebView.
        assertNull(shadowOf(web).lastLoadedUrl)
        PayTask.setPays(true)
        assertTrue(lebi.alipayInterceptorWithUrl(game.get(), web, url, true))
        idle()
        assertEquals("https://shop.example/done", shadowOf(web).lastLoadedUrl)
    }
}
