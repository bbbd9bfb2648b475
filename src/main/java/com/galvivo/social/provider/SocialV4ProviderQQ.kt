/*
 * Plugs QQ into the SocialV4 provider framework by delegating connection state, disconnect and
 * login to SocialQQImpl. The two scheme handlers answer the framework with a JSON object holding
 * service, type and error_code. The logout handler adds a result flag, and the token request adds
 * token and openId.
 */
package com.galvivo.social.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialQQImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import org.json.JSONObject

object SocialV4ProviderQQ : SocialV4ProviderAdapter(SocialV4.ProviderType.QQ) {
    override fun getServiceName(): String {
        return SocialQQImpl.SERVICE_NAME
    }

    override fun isConnected(): Boolean {
        return SocialQQImpl.isConnected()
    }

    /**
     * The logout outcome is only logged, and callers of disconnect get no result.
     */
    override fun disconnect() {
        SocialQQImpl.disconnect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                LoggerImpl.i("disconnect result:$result")
            }
        })
    }

    override fun handleSocialLogoutScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        val json = JSONObject()
        try {
            json.put("service", getServiceName())
            json.put("type", "social/logout")
            // error_code is 0 even when no session existed. result separates the cases: 1 means a
            // disconnect was started, without waiting for the logout outcome, and 0 means there
            // was nothing to disconnect.
            json.put("error_code", 0)
            if (isConnected()) {
                disconnect()
                json.put("result", 1)
            } else {
                json.put("result", 0)
            }
        } catch (e: Exception) {
            // If a put fails, the listener still receives the partly filled object.
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }

        listener.onResult(json)
    }

    override fun handleSocialRequestUserTokenScheme(listener: SocialV4ProviderAdapter.SocialSchemeListener) {
        SocialQQImpl.connect(object : SocialQQImpl.SocialQQListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                val json = JSONObject()
                try {
                    json.put("service", getServiceName())
                    json.put("type", "social/request_user_token")
                    // Any failed connect maps to error_code -9, including a missing recent
                    // activity. On success, token and openId are copied from the connect payload,
                    // and optString gives an empty string for a missing field.
                    if (result.isSuccess) {
                        if (responseJsonData != null) {
                            json.put("token", responseJsonData.optString("token"))
                            json.put("openId", responseJsonData.optString("openId"))
                        }
                        json.put("error_code", 0)
                    } else {
                        json.put("error_code", -9)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("handleSocialRequestUserTokenScheme e:" + e.message)
                }

                // Called once for each connect outcome, after the JSON has been built.
                listener.onResult(json)
            }
        })
    }
}
