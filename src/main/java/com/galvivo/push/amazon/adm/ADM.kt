/*
 * Connects Amazon Device Messaging to the shared remote push base class. The constructor turns
 * push on only when the availability check for the ADM class name passes; otherwise initialize
 * just logs. initialize validates the manifest and starts registration when needed. The ADM
 * library answers asynchronously through the handler classes' onRegistered, which stores the ID.
 * The lifecycle hooks flip ADMMessageHandler.inBackground, and onDestroy unregisters.
 */
package com.galvivo.push.amazon.adm

import android.app.Activity
import android.content.Context
import com.amazon.device.messaging.ADMManifest
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.standalone.HiveLifecycle

class ADM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    init {
        isEnablePush = checkForAvailability("com.amazon.device.messaging.ADM")
        packageName = "com.amazon.device.messaging.ADM"
    }

    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)
        if (isEnablePush) {
            try {
                LoggerImpl.d(Push.TAG, "AmazonPush try initialize")

                // A bad manifest throws here; the catch below then turns push off for this
                // instance.
                ADMManifest.checkManifestAuthoredProperly(context)
                val adm = com.amazon.device.messaging.ADM(context)
                if (adm.isSupported) {
                    LoggerImpl.d(Push.TAG, "AmazonPush adm isSupported true")
                    // Registers again when either side lacks an ID: for example, if ADM still
                    // holds an ID but the stored property is blank, re-registering lets
                    // onRegistered write it back.
                    if (adm.registrationId == null || Property.INSTANCE.getValue(PushKeys.REGID_AMAZON).isNullOrBlank()) {
                        LoggerImpl.d(Push.TAG, "AmazonPush adm startRegister")
                        adm.startRegister()
                    } else {
                        LoggerImpl.d(Push.TAG, "AmazonPush registered")
                    }
                    // Set even while registration is still pending, so the lifecycle hooks work
                    // before the ID arrives.
                    isInitializedPush = true
                } else {
                    LoggerImpl.w(Push.TAG, "AmazonPush not supported")
                }
            } catch (e: Exception) {
                // Clearing both flags makes onResume, onPause and onDestroy do nothing after a
                // failed start.
                isEnablePush = false
                isInitializedPush = false
                LoggerImpl.d(Push.TAG, "AmazonPush initialize failed : $e")
            }
        } else {
            LoggerImpl.d(Push.TAG, "AmazonPush disabled")
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        // The lifecycle hooks act only after this instance registered, now or on an earlier start.
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onResume;")
            ADMMessageHandler.inBackground = false
        }
    }

    override fun onPause(activity: Activity) {
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush onPause;")
            // Set before super.onPause runs, while onResume clears it only after super.onResume.
            ADMMessageHandler.inBackground = true
        }
        super.onPause(activity)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isInitializedPush) {
            LoggerImpl.d(Push.TAG, "AmazonPush disablePush;")
            // Cleared before unregistering, so a repeated onDestroy does not unregister twice.
            isInitializedPush = false
            com.amazon.device.messaging.ADM(context).startUnregister()
        }
    }
}
