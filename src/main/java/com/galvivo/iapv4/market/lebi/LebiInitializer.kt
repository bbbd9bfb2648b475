/*
 * Plugs the Lebi market into the Hive IAP v4 modules through AndroidX App Startup, which runs
 * create only after the initializers listed in dependencies. create registers this instance with
 * HiveModuleManager. From then on the instance only forwards calls: store calls go to LebiStore,
 * WeChat payment and its settings go to LebiWXPay, and Alipay URL checks go to LebiAliPay.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.iapv4.market.lebi.alipay.LebiAliPay
import com.galvivo.iapv4.market.lebi.wechat.LebiWXPay
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketLebi

class LebiInitializer : Initializer<LebiInitializer>, MarketLebi, IapV4Module {

    private var wechatAppId: String = ""
    private var wechatPaymentKey: String = ""

    /**
     * Takes the default name from MarketLebi rather than from any other supertype.
     */
    override val hiveModuleName: String
        get() = super<MarketLebi>.hiveModuleName

    override fun create(context: Context): LebiInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java,
            HiveInitializer::class.java, IapV4Initializer::class.java)
    }

    override fun getMarketModuleInstance(): BaseMarketAPI {
        return LebiStore
    }

    /**
     * The purchase result reaches the caller through listener, not through a return value.
     */
    override fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: MarketLebi.OnWXPayListener) {
        LebiWXPay.purchaseLebiOnWechat(activity, uri, listener)
    }

    override fun getLebiBlackListUrl(): ArrayList<String> {
        return LebiStore.getLebiBlackListUrl()
    }

    override fun getWechatAppId(): String {
        return LebiWXPay.wechatAppId
    }

    override fun setWechatAppId(value: String) {
        wechatAppId = value
        // The getters read back from LebiWXPay, so getWechatAppId returns the value set here;
        // setWechatPaymentKey works the same way.
        LebiWXPay.wechatAppId = value
    }

    override fun getWechatPaymentKey(): String {
        return LebiWXPay.wechatPaymentKey
    }

    override fun setWechatPaymentKey(value: String) {
        wechatPaymentKey = value
        LebiWXPay.wechatPaymentKey = value
    }

    override fun alipayInterceptorWithUrl(activity: Activity, view: WebView, url: String, isIntercepting: Boolean): Boolean {
        return LebiAliPay.payInterceptorWithUrl(activity, view, url, isIntercepting)
    }

    /**
     * Builds a new one-entry map on each call, keyed by ModuleCheckName.hive_Iapv4_Lebi.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versionMap = HashMap<String, String>()
        versionMap[ModuleCheckName.hive_Iapv4_Lebi] = "24.2.0"

        return versionMap
    }
}
