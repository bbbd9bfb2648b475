/*
 * Registers the Samsung market module with the module manager when androidx Startup runs it.
 * Startup runs it after the core, base and IAP initializers it lists. It hands out the GalaxyStore
 * object as its market API and reports version info for module checks.
 */
package com.galvivo.iapv4.market.samsung

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung

class GalaxyStoreInitializer: Initializer<GalaxyStoreInitializer>, MarketSamsung, IapV4Module {

    override fun getMarketModuleInstance(): BaseMarketAPI {
        return GalaxyStore
    }

    override fun create(context: Context): GalaxyStoreInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, IapV4Initializer::class.java)


    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Iapv4_Samsung, "24.2.0")
            // This entry is wrapped in runCatching, so a failure here still leaves the first entry
            // in the map.
            runCatching { put(ModuleCheckName.samsung_Sdk_Iap, "6.1.1.001") }
        }
    }
}
