/*
 * Hands a Lebi charge to the WeChat app as a signed WeChat Pay request, building it from the
 * fields the charge page's uri carries. wechatAppId and wechatPaymentKey are read each time a
 * payment is made. The listener only learns whether the request was handed to WeChat, not how the
 * payment ended.
 */
package com.galvivo.iapv4.market.lebi.wechat

import android.app.Activity
import android.net.Uri
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.security.MessageDigest

object LebiWXPay {

    var wechatAppId: String = ""

    var wechatPaymentKey: String = ""

    /**
     * The charge page's uri carries WeChat's pay fields; the request is signed here with the payment key.
     */
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: MarketLebi.OnWXPayListener) {
        val api = WXAPIFactory.createWXAPI(activity, wechatAppId)
        // Without the WeChat app, this reports -1 IAPV4FailPayment and does not register the app
        // id.
        if (!api.isWXAppInstalled) {
            LoggerImpl.w("[HiveIAP] LebiWXPay WeChat is not installed")
            listener.onWXPayResult(ResultAPI(-1, Code.IAPV4FailPayment, "[HiveIAP] LebiWXPay WeChat is not installed"))
            return
        }
        api.registerApp(wechatAppId)

        // sortedMapOf keeps the keys in alphabetical order, which the signature text depends on. A
        // query parameter that is absent becomes null: sign leaves it out, and PayReq gets null
        // for that field.
        val fields = sortedMapOf("appid" to wechatAppId, "noncestr" to uri.getQueryParameter("noncestr"),
            "package" to "Sign=WXPay", "partnerid" to uri.getQueryParameter("partnerid"),
            "prepayid" to uri.getQueryParameter("prepayid"), "timestamp" to uri.getQueryParameter("timestamp"))
        val req = PayReq().apply {
            appId = wechatAppId
            nonceStr = fields["noncestr"]
            packageValue = fields["package"]
            partnerId = fields["partnerid"]
            prepayId = fields["prepayid"]
            timeStamp = fields["timestamp"]
            sign = sign(fields)
        }

        val sent = api.sendReq(req)
        LoggerImpl.d("[HiveIAP] LebiWXPay sendReq prepayId: ${req.prepayId}, sent: $sent")
        // A true value means only that sendReq accepted the request; the payment's outcome arrives
        // elsewhere.
        listener.onWXPayResult(if (sent) ResultAPI()
            else ResultAPI(-8, Code.IAPV4FailPayment, "[HiveIAP] LebiWXPay sendReq failed"))
    }

    // WeChat Pay's MD5 signature: the non-empty fields in key order, then "&key=" and the payment key, upper-case hex.
    private fun sign(fields: Map<String, String?>): String {
        // For example, appid=A, noncestr=n, package=Sign=WXPay, partnerid=p, prepayid=q,
        // timestamp=t and key K sign the text
        // "appid=A&noncestr=n&package=Sign=WXPay&partnerid=p&prepayid=q&timestamp=t&key=K". Each
        // of the 16 digest bytes becomes two hex digits, giving 32 characters.
        val text = fields.filterValues { !it.isNullOrEmpty() }.entries.joinToString("&") { "${it.key}=${it.value}" } + "&key=$wechatPaymentKey"
        return MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02X".format(it) }
    }
}
