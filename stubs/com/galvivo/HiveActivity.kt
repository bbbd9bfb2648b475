// Stand-in for the platform SDK's HiveActivity: the game activity forwards its lifecycle here; the platform
// records the current activity and passes the lifecycle on to push instances and markets.
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.authv4.AuthV4Module
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.push.PushImpl

object HiveActivity {

    private var recentActivity: Activity? = null

    fun getRecentActivity(): Activity = recentActivity ?: throw IllegalStateException("HiveActivity has no activity yet")

    @JvmStatic
    fun isActivityInitialized(): Boolean = recentActivity != null

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        recentActivity = activity
    }

    @JvmStatic
    fun onStart(activity: Activity) {
        recentActivity = activity
    }

    @JvmStatic
    fun onRestart(activity: Activity) {
        recentActivity = activity
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        recentActivity = activity
        PushImpl.remotePushInstances().forEach { it.onResume(activity) }
    }

    /** The game is no longer visible: push instances learn the app went to the background. */
    @JvmStatic
    fun onStop(activity: Activity) {
        PushImpl.remotePushInstances().forEach { it.onPause(activity) }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        recentActivity = activity
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
        BaseMarketAPI.createdMarkets.forEach { it.onDestroy(activity) }
        if (recentActivity === activity) recentActivity = null
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        if (hasFocus) recentActivity = activity
    }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        LoggerImpl.d("[HiveActivity] permissions result $requestCode")
    }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveActivity] activity result $requestCode $resultCode")
        HiveModuleManager.getModules(AuthV4Module::class.java).forEach {
            it.getProviderModuleInstance().onResult(requestCode, resultCode, data)
        }
    }
}
