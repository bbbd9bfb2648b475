/*
 * Offers a WebView URL to the Alipay SDK's URL interceptor and returns whether the SDK took it
 * over. If the SDK class cannot be loaded, it reports false without touching the URL. When
 * Alipay's callback supplies a non-empty return URL, that URL is loaded back into the same WebView
 * on the UI thread.
 */
package com.galvivo.iapv4.market.lebi.alipay

import android.app.Activity
import android.webkit.WebView
import com.alipay.sdk.app.PayTask
import com.galvivo.logger.LoggerImpl

object LebiAliPay {
    fun payInterceptorWithUrl(
        activity: Activity,
        view: WebView,
        url: String,
        flag: Boolean
    ): Boolean {
        try {
            Class.forName("com.alipay.sdk.app.PayTask") // Alipay가 연동되어 있는지 여부 확인.
        } catch (ignore: Exception) {
            // Returning here keeps PayTask from being referenced when the SDK class is absent.
            return false
        }
        val payTask = PayTask(activity)
        val isInterceptor = payTask.payInterceptorWithUrl(url, flag) { payTaskResult ->
            val returnUrl = payTaskResult.returnUrl
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted return url : $returnUrl, resultCode : ${payTaskResult.resultCode}")
            LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted override url : $url")
            if(!returnUrl.isNullOrEmpty()) {
                // The callback's thread is not assumed, and WebView methods must be called on the
                // UI thread.
                activity.runOnUiThread {
                    view.loadUrl(returnUrl)
                }
            }
        }

        LoggerImpl.d("[HiveIAP] IAPWebViewDialog schemeEvent isIntercepted: $isInterceptor")
        return isInterceptor
    }
}
