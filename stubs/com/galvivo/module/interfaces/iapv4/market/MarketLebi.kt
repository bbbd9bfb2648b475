// Stand-in for the platform SDK's Lebi market module interface.
package com.galvivo.module.interfaces.iapv4.market

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule

interface MarketLebi : HiveModule {
    val hiveModuleName: String
        get() = "MarketLebi"

    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener)
    fun getLebiBlackListUrl(): ArrayList<String>
    fun getWechatAppId(): String
    fun setWechatAppId(value: String)
    fun getWechatPaymentKey(): String
    fun setWechatPaymentKey(value: String)
    fun alipayInterceptorWithUrl(activity: Activity, view: WebView, url: String, isIntercepting: Boolean): Boolean

    fun interface OnWXPayListener {
        fun onWXPayResult(result: ResultAPI)
    }
}
