/*
 * An App Startup initializer that runs after the core and base initializers listed in
 * dependencies. It registers itself with the module manager and adds one ADM remote push instance,
 * built on the application context. ADMMessageHandler later looks that instance up by type.
 * getVersionInfo reports this module's version under its module check name.
 */
package com.galvivo.push.amazon.adm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.AmazonAdm
import com.galvivo.push.PushImpl

class AmazonAdmInitializer : Initializer<AmazonAdmInitializer>, AmazonAdm {

    override fun getHiveModuleName(): String = super<AmazonAdm>.getHiveModuleName()

    override fun create(context: Context): AmazonAdmInitializer {
        HiveModuleManager.discover(this)
        PushImpl.addRemotePushInstance(ADM(context.applicationContext, PushImpl.RemotePushType.ADM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getVersionInfo(): Map<String, String> = HashMap<String, String>().apply {
        put(ModuleCheckName.Hive_Push_Amazon_Adm, "24.2.0")
    }
}
