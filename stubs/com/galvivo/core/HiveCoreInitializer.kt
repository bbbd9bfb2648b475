// Stand-in for the platform SDK's HiveCoreInitializer: the androidx.startup initializer that keeps the
// application context every platform part works with.
package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext ?: context
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    companion object {
        lateinit var initContext: Context

        fun isInitContextInitialized(): Boolean = ::initContext.isInitialized
    }
}
