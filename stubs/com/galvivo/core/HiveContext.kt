// Stand-in for the platform SDK's HiveContext.
package com.galvivo.core

import android.content.Context

object HiveContext {
    fun getResourceContext(): Context = HiveCoreInitializer.initContext
}
