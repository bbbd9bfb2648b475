/*
 * Sends ADM intents to ADMMessageHandler and, when the SDK contains the job base class, also
 * registers ADMMessageHandlerJob.
 */
package com.galvivo.push.amazon.adm

import com.amazon.device.messaging.ADMMessageReceiver

class ADMReceiver : ADMMessageReceiver(ADMMessageHandler::class.java) {
    init {
        var existClazz = true
        try {
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase")
        } catch (e: ClassNotFoundException) {
            existClazz = false
        }
        if (existClazz) {
            registerJobServiceClass(ADMMessageHandlerJob::class.java, 1324124)
        }
    }
}
