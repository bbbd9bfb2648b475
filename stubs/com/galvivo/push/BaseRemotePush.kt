// Stand-in for the platform SDK's BaseRemotePush: the base of a remote push service; registerToken hands the
// stored registration id to the platform's push registration.
package com.galvivo.push

import android.app.Activity
import android.content.Context
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

abstract class BaseRemotePush(protected val context: Context, val remotePushType: PushImpl.RemotePushType) {

    var isEnablePush = false
    var isInitializedPush = false
    var packageName = ""

    protected var account: HiveLifecycle.HiveAccount? = null

    protected fun checkForAvailability(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    open fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        account = cachedAccount
    }

    open fun onResume(activity: Activity) {}

    open fun onPause(activity: Activity) {}

    open fun onDestroy() {}

    fun registerToken(account: HiveLifecycle.HiveAccount?, reason: String) {
        val token = Property.INSTANCE.getValue(remotePushType.regIdKey)
        if (token.isNullOrBlank()) {
            LoggerImpl.w(Push.TAG, "[$remotePushType] registerToken($reason): no registration id")
            return
        }
        val owner = account ?: this.account ?: HiveLifecycle.account
        PushImpl.register(remotePushType, PushImpl.Registration(token, owner.accountUuid, reason))
        LoggerImpl.d(Push.TAG, "[$remotePushType] registerToken($reason)")
    }
}
