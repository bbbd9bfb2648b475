// Stand-in for the platform SDK's IapV4Initializer (androidx.startup): billing is set up after the core.
package com.galvivo.iapv4

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer

class IapV4Initializer : Initializer<IapV4Initializer> {
    override fun create(context: Context): IapV4Initializer = this

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
