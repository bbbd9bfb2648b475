// Stand-in for the platform SDK's HiveInitializer: sets the platform up once the core context exists and,
// when this startup pass is over, tells the lifecycle listeners that initialization finished.
package com.galvivo.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.standalone.HiveLifecycle

class HiveInitializer : Initializer<HiveInitializer> {

    override fun create(context: Context): HiveInitializer {
        Handler(Looper.getMainLooper()).post { HiveLifecycle.onInitializeFinished() }
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
