/*
 * Connects the app's QQ sign-in to the Tencent SDK through one shared provider object. The app id
 * is resolved lazily and the Tencent instance is created on first use. Every public operation
 * first checks isProvisionalKey and then isQQSdkInitialized before calling the SDK. A login opens
 * the SDK screen, and its result returns through onResult to loginListener, which writes the
 * openid and token into the shared provider state and reports to the stored listener. Logout
 * clears that state, and getProfile reads the nickname and avatar through UserInfo.
 */
package com.galvivo.authv4.provider.qq

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {

    /**
     * Key in the provider JSON config that is read when the qq_appid resource is blank or missing.
     */
    private const val KEY_id = "@id"

    /**
     * Replaced by each login call; loginListener reports only to the latest caller.
     */
    var listener: ProviderLoginListener? = null

    /**
     * Reports the QQ SDK version as a fixed string.
     */
    override fun getAuthSDKVersion(): String {
        return try {
            "3.5.14.lite"
        } catch (t: Throwable) {
            try {
                Class.forName("com.tencent.tauth.Tencent")
                "imported"
            } catch (t2: Throwable) {
                "not imported"
            }
        }
    }

    // Prefers the app id from the "qq_appid" resource, otherwise the provider config's "@id".
    val QQ_ID: String? by lazy {
        // The lazy block runs once, so its first result is cached, even a blank one. As a side
        // effect it copies the chosen id into myProviderInfo.providerAppId. If the resource is
        // blank and "@id" is absent, optString yields "".
        if (sdkv1QQAppId?.isNotBlank() == true) {
            sdkv1QQAppId.apply {
                myProviderInfo.providerAppId = this
            }
        } else {
            getProviderJsonObject().optString(KEY_id, "").apply {
                myProviderInfo.providerAppId = this
            }
        }
    }

    /**
     * Read fresh on every access. Only the first QQ_ID evaluation uses it.
     */
    val sdkv1QQAppId: String?
        get() = Resource.getString("qq_appid")


    /**
     * Assigned only in initialize. The isInitialized check is the only guard against using it
     * before assignment.
     */
    private lateinit var mTencent: Tencent
    var mUserInfo: UserInfo? = null

    /**
     * The first successful call creates the SDK instance. After a failure nothing is cached, so
     * the next call tries initialize again.
     */
    private fun isQQSdkInitialized(): Boolean {
        return if (::mTencent.isInitialized) {
            true
        } else {
            initialize()
        }
    }

    private fun initialize(): Boolean {
        // Without an app id the SDK cannot be created, so this returns false before any SDK class
        // is touched.
        if (QQ_ID.isNullOrBlank()) {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        }
        // If the SDK is not on the classpath, Class.forName throws ClassNotFoundException, which
        // the catch turns into false.
        try {
            //check import qq sdk check
            Class.forName("com.tencent.tauth.Tencent")

            //qq sdk initialize
            Tencent.createInstance(QQ_ID, HiveCoreInitializer.initContext)?.apply {
                // When createInstance returns null, mTencent stays uninitialized and the run
                // branch returns false.
                this@AuthV4ProviderQQ.mTencent = this
            } ?: run {
                return false
            }
            // Set once per successful initialization, before any login or profile call reaches the
            // SDK.
            Tencent.setIsPermissionGranted(true)
            return true
        } catch (e: Exception) {
            if (Configuration.useLog) {
                e.printStackTrace()
            }
            //qq sdk is not imported.
            return false
        }
    }

    override fun login(listener: ProviderLoginListener) {
        login(HiveActivity.getRecentActivity(), listener)
    }

    /**
     * The order matters: check the app id, initialize the SDK, store the listener, then either
     * reuse the session or start a new login.
     */
    fun login(activity: Activity? = HiveActivity.getRecentActivity(), listener: ProviderLoginListener) {

        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")

        if (!isProvisionalKey()) {
            val msgMissingKey = "Provisional key does not exist"
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, msgMissingKey))
            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        // Stored before the session check so that loginListener callbacks from this login reach
        // this caller.
        this@AuthV4ProviderQQ.listener = listener

        // A session counts as reusable only when the login flag is set and a token exists. In that
        // case success is reported at once without showing any SDK screen.
        if (isLogIn() && userToken != null) {
            listener.onProviderLoginListener(ResultAPI())
            return
        }

        // Requests the "get_user_info" scope. The outcome arrives through onResult, which forwards
        // it to loginListener.
        mTencent.login(activity, "get_user_info", loginListener)
    }

    /**
     * Lazy, so login and onResult hand the same listener instance to the SDK.
     */
    private val loginListener by lazy {
        object : IUiListener {
            override fun onComplete(response: Any) {
                var bSuccess = false
                var playerId = ""

                try {
                    val obj = response as JSONObject
                    // Login counts as successful only when "ret" is 0. A missing key throws and
                    // leaves bSuccess false.
                    bSuccess = obj.getInt("ret") == 0
                    playerId = obj.getString("openid")

                    // A missing access_token is only logged, and userToken keeps its previous
                    // value.
                    try {
                        userToken = obj.getString("access_token")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if (bSuccess) {
                    val msg = "[Provider QQ] login succeeded\n" + "playerId: " + playerId
                    LoggerImpl.d(AuthV4.TAG, msg)
                    // The openid becomes the provider user id that later authentication steps
                    // read.
                    myProviderInfo.providerUserId = playerId
                    myProviderInfo.providerAppId = QQ_ID
                    setLogIn(true)
                    // Delivered through toMainThread to the listener stored by login, not to any
                    // listener passed elsewhere.
                    toMainThread(ResultAPI(0, ResultAPI.Code.Success, msg), listener)

                } else {
                    LoggerImpl.d(AuthV4.TAG, "[Provider QQ] login Failed")
                    toMainThread(ResultAPI(-8, ResultAPI.Code.AuthV4QQInvalidResponseData, "[Provider QQ] login Failed"), listener)
                }

                return
            }

            /**
             * Every failure path clears the user id, the app id and the login flag, so a later
             * isLogIn check cannot see a stale session.
             */
            override fun onError(uiError: UiError) {
                val msg = "[Provider QQ] login Failed" + "\n" + uiError.errorMessage

                LoggerImpl.w(AuthV4.TAG, msg)

                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                setLogIn(false)

                toMainThread(ResultAPI(-8, ResultAPI.Code.AuthV4QQInvalidResponseData, msg), listener)
            }

            /**
             * Cancellation gets its own code of -6. Errors and warnings report -8.
             */
            override fun onCancel() {
                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                setLogIn(false)

                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4QQCancel, "Canceled."), listener)
            }

            override fun onWarning(code: Int) {
                val msg = "[Provider QQ] login Failed (Warning)" + "\n" + " code: " + code

                LoggerImpl.w(AuthV4.TAG, msg)

                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                setLogIn(false)

                toMainThread(ResultAPI(-8, ResultAPI.Code.AuthV4QQInvalidResponseData, msg), listener)
            }

        }
    }

    /**
     * Checks the same preconditions as login, so logout can initialize the SDK if it is not yet
     * running.
     */
    override fun logout(listener: ProviderLogoutListener) {

        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")

        if (!isProvisionalKey()) {
            val msgMissingKey = "Provisional key does not exist"
            listener.onProviderLogoutListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, msgMissingKey))
            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        try {
            // The local state is cleared only after the SDK logout returns without throwing.
            mTencent.logout(HiveCoreInitializer.initContext)

            myProviderInfo.providerUserId = ""
            myProviderInfo.providerAppId = null

            setLogIn(false)
            // The token is reset to an empty string, not null. The login flag, now false, is what
            // blocks session reuse.
            userToken = ""

            // The log line and the callback run on the main thread.
            mainThreadHandler.post {
                LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout success.")
                toMainThread(ResultAPI(), listener)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[Provider QQ] logout exception : $e")
        } catch (e: NoClassDefFoundError) {
            LoggerImpl.w(AuthV4.TAG, "[Provider QQ] logout error : $e")
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {}

    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // Only results with these two request codes go to the SDK with loginListener. All results
        // still reach the base class.
        if (requestCode == 10102 || requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, responseCode, data, loginListener)
        }
        super.onResult(requestCode, responseCode, data)
    }

    /**
     * QQ offers no friend list here, so the call always fails with -2 and a null list, posted to
     * the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.")
        mainThreadHandler.post {
            val msg = "[getFriends] QQ is not supported provider."
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, msg), null)
        }
    }

    /**
     * Without a listener, the only effect is the update of userProfileImage and userName on
     * success.
     */
    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        if (!isProvisionalKey()) {
            val msgMissingKey = "Provisional key does not exist"
            listener?.onProviderGetProfileListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, msgMissingKey))
            return
        }

        if (!isQQSdkInitialized()) {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }
        val context = HiveCoreInitializer.initContext
        // Uses the token of the current SDK session, so the profile request depends on an earlier
        // login. A new UserInfo is built on every call.
        val qqToken = mTencent.qqToken
        mUserInfo = UserInfo(context, qqToken)
        mUserInfo?.let {
            it.getUserInfo(object : IUiListener {
                override fun onComplete(value: Any) {
                    // The response is parsed on the main thread, so every listener call in this
                    // block runs there.
                    mainThreadHandler.post {
                        val obj = value as JSONObject
                        var bSuccess = false
                        try {
                            bSuccess = obj.getInt("ret") == 0
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            val msg = "[ProviderQQ] Failed to upload profile. $e"
                            listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, msg))
                            return@post
                        }

                        // Success needs ret 0 and a "figureurl" key. The values actually read are
                        // "figureurl_qq_2" and "nickname", and if either is missing, a
                        // JSONException leads to the failure result.
                        if (bSuccess && obj.has("figureurl")) {
                            try {
                                userProfileImage = obj.getString("figureurl_qq_2")
                                userName = obj.getString("nickname")
                                // After userProfileImage and userName are set, the base
                                // implementation delivers the result to the listener.
                                super@AuthV4ProviderQQ.getProfile(listener)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, "$e"))
                            }
                        } else {
                            // The failure message comes from the response's "msg" field or, if
                            // that field is missing, from the exception text.
                            val msg = try {
                                obj.getString("msg")
                            } catch (e: JSONException) {
                                e.toString()
                            }
                            listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, msg))
                        }
                    }
                }

                override fun onError(uiError: UiError) {
                    LoggerImpl.w("[Provider QQ] getProfile failed.")
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, uiError.errorMessage))
                    }
                }

                override fun onCancel() {
                    val msg = "[Provider QQ] getProfile cancled."
                    LoggerImpl.w(msg)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQCancelUploadProfile, msg))
                    }
                }

                // A warning is reported with the same code as a cancellation.
                override fun onWarning(warning: Int) {
                    val msg = "[Provider QQ] getProfile warning."
                    LoggerImpl.w(msg)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(ResultAPI(-8, ResultAPI.Code.AuthV4QQCancelUploadProfile, msg))
                    }
                }

            })
        }
    }


    /**
     * Having a key means the lazily resolved app id is non-blank. The first call here is what
     * triggers QQ_ID's resolution.
     */
    override fun isProvisionalKey(): Boolean {
        return !QQ_ID.isNullOrBlank()

    }

}
