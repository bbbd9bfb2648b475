// Stand-in for the platform SDK's SocialV4ProviderAdapter: a social provider registers with SocialV4 when
// it is created, and answers the platform's social schemes.
package com.galvivo.socialv4.provider

import com.galvivo.SocialV4
import org.json.JSONObject

abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) {

    fun interface SocialSchemeListener {
        fun onResult(json: JSONObject)
    }

    init {
        SocialV4.providers[providerType] = this
    }

    abstract fun getServiceName(): String
    abstract fun isConnected(): Boolean
    abstract fun disconnect()
    abstract fun handleSocialLogoutScheme(listener: SocialSchemeListener)
    abstract fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener)
}
