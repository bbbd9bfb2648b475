/*
 * Registers a QQ login module with HiveModuleManager when androidx.startup runs it, after the two
 * initializers it lists as dependencies. Name, version and login calls are answered here, but the
 * provider work goes to the AuthV4ProviderQQ singleton. Two lifecycle callbacks touch
 * SocialV4ProviderQQ so that object is built once initialization or setup finishes.
 */
package com.galvivo.authv4.provider.qq

import android.app.Activity
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.authv4.AuthV4Module
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.galvivo.social.provider.SocialV4ProviderQQ
import com.galvivo.standalone.HiveLifecycle

class QqInitializer : Initializer<QqInitializer>, ProviderQq, AuthV4Module {
    override fun getHiveModuleName(): String {
        return super<ProviderQq>.getHiveModuleName()
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.Hive_Authv4_Qq, "24.2.0")
            try {
                put(ModuleCheckName.Tencent_Connect_Common, "3.5.14.lite")
            } catch (t: Throwable) {
            }
        }
    }

    override fun create(context: Context): QqInitializer {
        HiveModuleManager.discover(this)
        // Both callbacks only reference the object. Kotlin builds a singleton on first access, so
        // whichever event fires first creates it and the other does nothing more.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() {
                // SocialV4ProviderQQ 객체 초기화
                SocialV4ProviderQQ
            }
            override fun onSetupFinished() {
                // SocialV4ProviderQQ 객체 초기화
                SocialV4ProviderQQ
            }
        })
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // androidx.startup runs these before create(), so the core setup is done before discover()
        // receives this module.
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getProviderModuleInstance(): AuthV4ProviderAdapter {
        return AuthV4ProviderQQ
    }

    override fun login(activity: Activity, listener: AuthV4ProviderAdapter.ProviderLoginListener) {
        AuthV4ProviderQQ.login(activity, listener)
    }
}
