// Stand-in for the platform SDK's HiveModuleManager: modules register themselves through discover() and
// the platform looks them up by the interface it needs.
package com.galvivo.module

import com.galvivo.logger.LoggerImpl
import java.util.concurrent.CopyOnWriteArrayList

object HiveModuleManager {

    private val modules = CopyOnWriteArrayList<HiveModule>()

    fun discover(module: HiveModule) {
        modules.removeAll { it.javaClass == module.javaClass }
        modules.add(module)
        LoggerImpl.d("[HiveModuleManager] discover ${module.javaClass.name} ${module.getVersionInfo()}")
    }

    fun <T> getModules(type: Class<T>): List<T> = modules.filterIsInstance(type)

    fun <T> getModule(type: Class<T>): T? = getModules(type).firstOrNull()
}
