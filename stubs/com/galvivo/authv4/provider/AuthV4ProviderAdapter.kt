// Stand-in for the platform SDK's AuthV4ProviderAdapter: the base of every sign-in provider, keeping the
// provider's session (login flag, token, ids, profile) and handing results to listeners on the main thread.
package com.galvivo.authv4.provider

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Module
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import org.json.JSONObject

abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) {

    class ProviderInfo {
        var providerUserId: String = ""
        var providerAppId: String? = null
    }

    fun interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    fun interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    fun interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, friends: ArrayList<String>?)
    }

    fun interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    val myProviderInfo = ProviderInfo()

    /** The provider's section of the platform configuration. */
    var providerConfig = JSONObject()

    val mainThreadHandler = Handler(Looper.getMainLooper())

    private var logIn = false
    var userToken: String? = null
    var userName: String? = null
    var userProfileImage: String? = null

    val userId: String
        get() = myProviderInfo.providerUserId

    fun isLogIn(): Boolean = logIn

    fun setLogIn(value: Boolean) {
        logIn = value
    }

    fun getProviderJsonObject(): JSONObject = providerConfig

    abstract fun getAuthSDKVersion(): String
    abstract fun isProvisionalKey(): Boolean
    abstract fun login(listener: ProviderLoginListener)
    abstract fun logout(listener: ProviderLogoutListener)
    abstract fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)
    abstract fun getFriends(listener: ProviderFriendsListener)
    abstract fun getProfile()

    /** Called once the provider has set userName and userProfileImage. */
    open fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.d(AuthV4.TAG, "[Provider $idpType] profile: $userName, $userProfileImage")
        mainThreadHandler.post { listener?.onProviderGetProfileListener(ResultAPI()) }
    }

    open fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        LoggerImpl.d(AuthV4.TAG, "[Provider $idpType] onResult $requestCode $responseCode")
    }

    companion object {
        private val handler = Handler(Looper.getMainLooper())

        fun toMainThread(result: ResultAPI, listener: ProviderLoginListener?) {
            handler.post { listener?.onProviderLoginListener(result) }
        }

        fun toMainThread(result: ResultAPI, listener: ProviderLogoutListener?) {
            handler.post { listener?.onProviderLogoutListener(result) }
        }

        /** The provider of this type: from the sign-in modules that discovered themselves, else the provider
         *  object the platform's own library ships (com.galvivo.authv4.provider.<type>.AuthV4Provider<TYPE>). */
        fun getInstance(type: AuthV4.ProviderType): AuthV4ProviderAdapter? =
            HiveModuleManager.getModules(AuthV4Module::class.java)
                .map { it.getProviderModuleInstance() }
                .firstOrNull { it.idpType == type }
                ?: runCatching {
                    Class.forName("com.galvivo.authv4.provider.${type.name.lowercase()}.AuthV4Provider${type.name}")
                        .getField("INSTANCE").get(null) as AuthV4ProviderAdapter
                }.getOrNull()
    }
}
