// Stand-in for the platform SDK's Resource: reads the app's resources by name through the init context.
package com.galvivo.ui

import com.galvivo.core.HiveCoreInitializer

object Resource {
    fun getString(name: String): String? {
        if (!HiveCoreInitializer.isInitContextInitialized()) return null
        val context = HiveCoreInitializer.initContext
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
