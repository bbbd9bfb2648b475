/*
 * Provides VK login, logout, profile and friend lookups as a singleton adapter over the VK Android
 * SDK. The app id is read once from an integer resource; login, logout and getProfile reject calls
 * when it is empty, and SDK availability is fixed when the object is created. Login runs inside a
 * short-lived HiveUiActivity. The stored login listener serves both as the callback and as the
 * in-progress flag, so each completion path clears it. Results reach callers through toMainThread
 * or mainThreadHandler.
 */
package com.galvivo.authv4.provider.vk

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.HiveContext
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.sdk.api.friends.FriendsService
import com.vk.sdk.api.friends.dto.FriendsGetFieldsResponse
import com.vk.sdk.api.users.UsersService
import com.vk.sdk.api.users.dto.UsersFields
import com.vk.sdk.api.users.dto.UsersUserFull

object AuthV4ProviderVK : AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {
    private const val TAG = "VK"
    private const val SDK_APP_ID: String = "com_vk_sdk_AppId"

    /**
     * AppId는 integer 리소스 com_vk_sdk_AppId에서 읽습니다.
     * 없으면 빈 문자열입니다.
     */
    private val VK_ID: String by lazy {
        // getIdentifier returns 0 when no such integer resource exists, and getInteger then
        // throws, which the catch turns into 0. A missing resource and a stored value of 0
        // therefore both end as the empty string.
        val resourceContext = HiveContext.getResourceContext()
        val resID = resourceContext.resources.getIdentifier(
            SDK_APP_ID,
            "integer",
            resourceContext.packageName
        )
        val vkID = try {
            resourceContext.resources.getInteger(resID)
        } catch (exception: Exception) {
            0
        }
        // A resource value of 123456 yields "123456". The lazy result is cached, so the resource
        // is never read again.
        if (vkID == 0) {
            LoggerImpl.e(TAG, "VK AppId is not added.")
            return@lazy ""
        }
        return@lazy vkID.toString()
    }

    /**
     * Non-null only while a login is pending; login and logout both refuse to start while it is
     * set.
     */
    private var providerLoginListener: AuthV4ProviderAdapter.ProviderLoginListener? = null
    /**
     * Set and cleared within a single logout call.
     */
    private var providerLogoutListener: AuthV4ProviderAdapter.ProviderLogoutListener? = null

    /**
     * Evaluated once, when the object is created, and false when the key is empty or the VK SDK
     * class is absent. It must stay declared after VK_ID, because isProvisionalKey reads that lazy
     * delegate, which would not yet exist if this initializer ran first.
     */
    private val isVKSdkInitialized: Boolean = try {
        if(!isProvisionalKey()) throw Exception("VK ID is empty.")
        Class.forName("com.vk.api.sdk.VK")
        true
    } catch (e: Exception) {
        LoggerImpl.w(TAG, e.toString())
        false
    }

    init {
        LoggerImpl.d(TAG, "AuthV4ProviderVK init")
    }

    override fun login(listener: ProviderLoginListener) {
        // Checks run in a fixed order: missing key, then SDK unavailable, then a login already
        // pending. Each rejection goes only to the new listener and leaves any pending one
        // untouched.
        if (!isProvisionalKey()) {
            toMainThread(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                ), listener
            )
            return
        }
        if(!isVKSdkInitialized)
        {
            toMainThread(
                ResultAPI(-7,
                    ResultAPI.Code.AuthV4VKNotInitialized,
                    ""), listener
            )
            return
        }

        if (providerLoginListener != null) {
            toMainThread(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4VKInProgress,
                    ""
                ), listener
            )
            return
        }

        // Stored before the activity launches, so a second login arriving meanwhile is rejected as
        // in progress.
        providerLoginListener = listener

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
            override fun onCreate(hiveUiActivity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(hiveUiActivity, savedInstanceState)
                // VK.login needs a ComponentActivity; any other activity is closed without
                // starting a login.
                if (hiveUiActivity is ComponentActivity) {
                    // The callback runs when the VK screen returns, and launch requests the
                    // friends, wall, email and offline scopes.
                    VK.login(hiveUiActivity) { result: VKAuthenticationResult ->
                        if (result is VKAuthenticationResult.Success) {
                            LoggerImpl.i(TAG, "login() is Success.")
                            // User passed authorization
                            userToken = result.token.accessToken
                            myProviderInfo.providerUserId = result.token.userId.toString()
                            // The app id comes from the resource-derived VK_ID, not from the
                            // token.
                            myProviderInfo.providerAppId = VK_ID
                            setLogIn(true)

                            // The listener is handed over before the field is reset, so the reset
                            // does not stop delivery. finish() comes last so that onDestroy sees
                            // the finish and sends no cancel result.
                            toMainThread(ResultAPI(), providerLoginListener)
                            providerLoginListener = null
                            hiveUiActivity.finish()
                        } else if (result is VKAuthenticationResult.Failed) {
                            // User didn't pass authorization
                            val message = "login() is Failed. exception: ${result.exception}"
                            LoggerImpl.w(TAG, message)
                            toMainThread(
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthV4VKResponseError,
                                    message
                                ), providerLoginListener
                            )
                            providerLoginListener = null
                            hiveUiActivity.finish()
                        }
                    }.launch(arrayListOf(VKScope.FRIENDS, VKScope.WALL, VKScope.EMAIL, VKScope.OFFLINE))
                } else {
                    hiveUiActivity.finish()
                }
            }

            override fun onDestroy(hiveUiActivity: Activity) {
                // finish() 호출 없이 Activity가 종료되면 로그인 취소로 처리합니다.
                if (!isCalledFinish()) {
                    // cancel
                    toMainThread(
                        ResultAPI(
                            -6,
                            ResultAPI.Code.AuthV4VKCancelLogin
                        ), providerLoginListener
                    )
                    // Clearing the field lets a later login start again.
                    providerLoginListener = null
                }
                super.onDestroy(hiveUiActivity)
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener) {
        if (!isProvisionalKey()) {
            toMainThread(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                ), listener
            )
            return
        }

        if(!isVKSdkInitialized)
        {
            toMainThread(
                ResultAPI(
                    ResultAPI.Code.AuthV4VKNotInitialized,
                    ""), listener
            )
            return
        }

        if (providerLoginListener != null) {
            toMainThread(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4VKInProgress,
                    ""
                ), listener
            )
            return
        }

        if (providerLogoutListener != null) {
            toMainThread(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4VKInProgress,
                    ""
                ), listener
            )
            return
        }
        providerLogoutListener = listener

        // Local token, ids and login state are reset whether or not the SDK still holds a session.
        userToken = null
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        setLogIn(false)

        // VK.logout() is called only for an SDK session; the success result is sent either way.
        if (VK.isLoggedIn()) {
            LoggerImpl.d(TAG, "Called VK.logout()")
            VK.logout()
        }

        toMainThread(ResultAPI(), providerLogoutListener)
        providerLogoutListener = null
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // The removal flag is ignored, so both overloads behave the same.
        logout(logoutListener)
    }

    override fun getProfile() {
        // With a null listener no result is reported, though a success still updates the stored
        // profile fields.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        if (!isProvisionalKey()) {
            mainThreadHandler.post {
                val result = ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
                listener?.onProviderGetProfileListener(result)
            }
            return
        }

        if (!isVKSdkInitialized) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(
                    ResultAPI(-7,
                        ResultAPI.Code.AuthV4VKNotInitialized,
                        "[Provider VK] need VK initialize")
                )
            }
            return
        }
        // No VK.isLoggedIn() check is made here, unlike getFriends.
        val getProfileRequest = UsersService().usersGet(
            fields = arrayListOf(UsersFields.PHOTO_100, UsersFields.NICKNAME)
        )

        VK.execute(getProfileRequest, object : VKApiCallback<List<UsersUserFull>> {
            override fun success(result: List<UsersUserFull>) {
                // An empty list is reported with the same code as a request failure.
                if(result.isEmpty())
                {
                    val message = "execute(UsersServices()) is success. but result is empty."
                    LoggerImpl.w(TAG, message)
                    mainThreadHandler.post {
                        listener?.onProviderGetProfileListener(
                            ResultAPI(-99, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, message)
                        )
                    }
                }
                else
                {
                    // Only the first user is used; its photo100 and nickname are stored before the
                    // base getProfile receives the listener.
                    userProfileImage = result[0].photo100
                    userName = result[0].nickname
                    super@AuthV4ProviderVK.getProfile(listener)
                }
            }

            override fun fail(error: Exception) {
                val message = "execute(UsersServices()) is failed. Exception: $error"
                LoggerImpl.w(TAG, message)
                mainThreadHandler.post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(-99, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, message)
                    )
                }
            }
        })
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        // Precondition failures call the listener directly on the calling thread with a null list.
        // Request results are posted to the main thread, and a failed request passes an empty list
        // instead.
        if(!isVKSdkInitialized)
        {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, ""), null)
            return
        }
        if(!VK.isLoggedIn())
        {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.Code.AuthV4VKInvalidSession, ""), null)
            return
        }
        // Asks for up to 5000 friends in one request. Only each item's id reaches the listener,
        // converted to a string.
        val getFriendsRequest = FriendsService().friendsGet(
            count = 5000,
            fields = arrayListOf(
                UsersFields.FIRST_NAME_NOM, UsersFields.LAST_NAME_NOM,
                UsersFields.LISTS, UsersFields.CONTACTS, UsersFields.EDUCATION
            )
        )
        VK.execute(getFriendsRequest, object : VKApiCallback<FriendsGetFieldsResponse> {
            override fun fail(error: Exception) {
                val message = "execute(FriendsService()) is failed. Exception: $error"
                LoggerImpl.w(TAG, message)
                mainThreadHandler.post {
                    listener.onProviderFriendsListener(
                        ResultAPI(-99, ResultAPI.Code.AuthV4VKResponseFailGetFriends, message),
                        ArrayList()
                    )
                }
            }

            override fun success(result: FriendsGetFieldsResponse) {
                LoggerImpl.d(TAG, "execute(FriendsService()) is success. count: ${result.count} item.size: ${result.items.size}")
                val friendList = ArrayList<String>()
                for (item in result.items) {
                    friendList.add(item.id.toString())
                }
                mainThreadHandler.post {
                    listener.onProviderFriendsListener(ResultAPI(), friendList)
                }
            }
        })
    }

    override fun isProvisionalKey(): Boolean = VK_ID.isNotBlank()

    override fun getAuthSDKVersion(): String {
        // Prefers a VKSdkVersion meta-data string from the recent activity's package. An empty
        // value, or any throwable such as absent metaData, falls through to a class-presence check
        // that returns "imported" or "not imported".
        try {
            val ai =
                HiveActivity.getRecentActivity().packageManager.getApplicationInfo(
                    HiveActivity.getRecentActivity().packageName,
                    PackageManager.GET_META_DATA
                )
            val bundle = ai.metaData
            val string = bundle.getString("VKSdkVersion")
            if (!string.isNullOrEmpty()) {
                return string
            }
        } catch (throwable: Throwable) {
        }
        try {
            Class.forName("com.vk.sdk.api.users.UsersService")
            return "imported"
        } catch (throwable: Throwable) {
            return "not imported"
        }
    }
}
