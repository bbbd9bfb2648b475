/*
 * Handles QQ social sign-in on top of the QQ auth provider. connect launches a host UI activity
 * and starts the provider's login from that activity's onCreate. It hands activity results back to
 * the provider, then reports a JSON payload with the token and openId and closes the activity.
 * disconnect looks up the registered QQ provider and passes on its logout outcome. isConnected
 * reads the provider's login state and token, and the results of connect and disconnect reach the
 * caller through SocialQQListener.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.qq.AuthV4ProviderQQ
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

object SocialQQImpl {
    const val SERVICE_NAME = "qq"
    private const val LOG_TAG = "[SocialQQImpl]"

    /**
     * Receives the outcome of connect or disconnect; responseJsonData is non-null only after a
     * successful connect.
     */
    interface SocialQQListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    fun connect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "connect")

        try {
            // The same provider object runs the login, receives forwarded activity results and
            // supplies the token afterwards, so its state carries across the whole flow.
            val provider = AuthV4ProviderQQ

            // Login needs an Activity to host it, so a UI activity is launched over the most
            // recent activity and login begins in its onCreate.
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    provider.login(activity, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener success")

                                val data = JSONObject()
                                try {
                                    data.put("type", "social/request_user_token")
                                    data.put("service", SERVICE_NAME)
                                    // On this branch error_code holds the Boolean true;
                                    // SocialV4ProviderQQ reads back only token and openId from
                                    // this object.
                                    data.put("error_code", result.isSuccess)
                                    data.put("token", provider.userToken)
                                    data.put("openId", provider.userId)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                                listener.onComplete(result, data)
                            } else {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener fail")
                                listener.onComplete(result, null)
                            }

                            // The host activity is closed after the listener has been notified, on
                            // both success and failure.
                            activity.finish()
                        }
                    })
                }

                override fun onDestroy(activity: Activity) {
                    super.onDestroy(activity)
                }

                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                    // Results of screens started from the host activity are handed to the provider
                    // whose login runs inside this activity.
                    provider.onResult(requestCode, resultCode, data)
                }
            })

        } catch (ex: Exception) {
            // The UI activity could not be launched (e.g. no recent activity): the caller gets a failure.
            LoggerImpl.d(LOG_TAG, "connect, Exception")
            ex.printStackTrace()
            listener.onComplete(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, "connect, Exception : $ex"), null)
        }
    }

    fun disconnect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "disconnect")

        // Logout goes through the registered adapter instance for QQ; if none is registered, the
        // listener gets a CommonLibraryMissing failure and logout is skipped.
        val provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)?: run {
            LoggerImpl.d(LOG_TAG, "connect, provider is null")
            listener.onComplete(ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "QQ does not exist"
            ), null)
            return
        }

        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) {
                // Success and failure are both passed through unchanged and without a payload;
                // only the log line differs.
                if (result.isSuccess) {
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener success")
                    listener.onComplete(result, null)
                } else {
                    LoggerImpl.d(LOG_TAG, "connect, login onProviderLogoutListener logout")
                    listener.onComplete(result, null)
                }
            }
        })
    }

    fun isConnected(): Boolean {
        // Both a logged-in state and a non-null token are required, so a login that left no token
        // counts as not connected.
        if (AuthV4ProviderQQ.isLogIn() && AuthV4ProviderQQ.userToken != null) {
            LoggerImpl.d(LOG_TAG, "isConnected, true")
            return true
        }

        LoggerImpl.d(LOG_TAG, "isConnected, false")
        return false
    }
}
