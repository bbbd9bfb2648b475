// Stand-in for the platform SDK's HiveLifecycle: the signed-in account and the listeners told when the
// platform finished initialization and setup.
package com.galvivo.standalone

import java.util.concurrent.CopyOnWriteArrayList

object HiveLifecycle {

    class HiveAccount(val accountUuid: String = "", val vidType: String = "", val vid: String = "")

    interface HiveLifecycleListener {
        fun onInitializeFinished() {}
        fun onSetupFinished() {}
    }

    var account = HiveAccount()

    private val listeners = CopyOnWriteArrayList<HiveLifecycleListener>()

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        listeners.add(listener)
    }

    fun onInitializeFinished() = listeners.forEach { it.onInitializeFinished() }

    fun onSetupFinished() = listeners.forEach { it.onSetupFinished() }
}
