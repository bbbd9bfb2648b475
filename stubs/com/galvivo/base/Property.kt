// Stand-in for the platform SDK's Property: the platform's key/value store, written out to the app's
// SharedPreferences and read back from there.
package com.galvivo.base

import android.content.Context
import com.galvivo.core.HiveCoreInitializer

class Property private constructor() {

    private val values = HashMap<String, String>()
    private var loaded = false

    @Synchronized
    fun getValue(key: String): String? {
        load()
        return values[key]
    }

    @Synchronized
    fun setValue(key: String, value: String) {
        load()
        values[key] = value
    }

    @Synchronized
    fun writeProperties() {
        load()
        prefs()?.edit()?.apply {
            clear()
            values.forEach { (k, v) -> putString(k, v) }
        }?.commit()
    }

    private fun load() {
        if (loaded) return
        val prefs = prefs() ?: return
        prefs.all.forEach { (k, v) -> if (v is String && k !in values) values[k] = v }
        loaded = true
    }

    private fun prefs() = if (HiveCoreInitializer.isInitContextInitialized())
        HiveCoreInitializer.initContext.getSharedPreferences(FILE, Context.MODE_PRIVATE) else null

    companion object {
        private const val FILE = "hive_property"

        @JvmField
        val INSTANCE = Property()
    }
}
