/*
 * Handles ADM callbacks on the job-based path. The message and registration handling matches
 * ADMMessageHandler, except that no MD5 checksum is verified. onMessage marks the extras as
 * remote, runs them through PushConfig and may broadcast inside the app. onRegistered persists the
 * ID and triggers token registration on the ADM instance.
 */
package com.galvivo.push.amazon.adm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.amazon.device.messaging.ADMMessageHandlerJobBase
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys

class ADMMessageHandlerJob : ADMMessageHandlerJobBase() {
    override fun onMessage(context: Context, intent: Intent?) {
        LoggerImpl.d("[ADMMessageHandlerJob] onMessage : ${intent?.extras}")

        val extras = intent?.extras ?: Bundle()

        // This local shadows the parameter. The shared context is preferred; otherwise the job's
        // context is used, and its application context is stored.
        val context = if (HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext
        } else {
            context.also {
                HiveCoreInitializer.initContext = it.applicationContext
            }
        }

        for (key in extras.keySet()) {
            // Logging uses getString, so values that are not Strings print as null.
            LoggerImpl.d("[ADMMessageHandlerJob] $key = ${extras.getString(key)}")
        }
        extras.putBoolean("isRemotePush", true)
        // If setReceiveData returns null, processing stops. A missing "isRemotePushOperation"
        // counts as true.
        PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, Intent().also { it.putExtras(extras) }))
            ?.let { data ->
                if (!data.getBooleanExtra("isRemotePushOperation", true)) return

                LoggerImpl.i(ADMMessageHandler.TAG, "setPushType")
                PushConfig.setPushType(context, data)

                val broadcastAction = data.getStringExtra("broadcastAction")
                if (!broadcastAction.isNullOrBlank()) {
                    LoggerImpl.i(ADMMessageHandler.TAG, "start broadcasting")
                    val broadcastIntent = Intent(broadcastAction).also {
                        it.putExtras(data)
                        // Limits the broadcast to receivers in this app's package.
                        it.setPackage(context.packageName)
                    }
                    LoggerImpl.i(ADMMessageHandler.TAG, "context.getPackageName() : ${context.packageName}")
                    context.sendBroadcast(broadcastIntent)
                }
            }
    }

    override fun onRegistrationError(context: Context, error: String) {
        LoggerImpl.w("[ADMMessageHandlerJob] onRegistrationError - $error")
    }

    override fun onRegistered(context: Context, registrationId: String) {
        LoggerImpl.d("[ADMMessageHandlerJob] onRegistered : $registrationId")

        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = context.applicationContext
        }

        // This is the key ADM.initialize reads to decide whether to register again.
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, registrationId)
        Property.INSTANCE.writeProperties()

        PushImpl.getRemotePushInstance(PushImpl.RemotePushType.ADM)
            ?.registerToken(null, "initialize")
    }

    override fun onUnregistered(context: Context, registrationId: String) {
        LoggerImpl.w("[ADMMessageHandlerJob] onUnregistered - $registrationId")
    }
}
