/*
 * Handles ADM callbacks on the service-based path. onMessage turns incoming extras into an Intent
 * and runs it through PushConfig. It may then send a broadcast limited to the app's package.
 * onRegistered saves the registration ID and asks the ADM push instance to register the token. The
 * companion holds the process-wide inBackground flag that ADM's lifecycle hooks write. The inner
 * calculator rebuilds the sender's MD5 checksum so it can be compared.
 */
package com.galvivo.push.amazon.adm

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import java.io.Serializable
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.TreeMap

class ADMMessageHandler : ADMMessageHandlerBase(ADMMessageHandler::class.java.name) {
    private val ENCODING = "UTF-8"
    private val ALGORITHM = "MD5"

    init {
        LoggerImpl.d(Push.TAG, "ADMMessageHandler : ${ADMMessageHandler::class.java.name}")
    }

    companion object {
        private const val serialVersionUID = 6169953562234080912L
        val TAG = "ADM"
        private val savedMessage: String? = null
        /**
         * Starts true until ADM.onResume clears it.
         */
        var inBackground = true
        var numberOfMissedMessages = 0
            private set

        /**
         * Reading this resets numberOfMissedMessages to zero, so the getter has a side effect.
         */
        val mostRecentMissedMessage: String?
            get() {
                numberOfMissedMessages = 0
                return savedMessage
            }
    }

    override fun onMessage(intent: Intent?) {
        LoggerImpl.d(Push.TAG, "onMessage : ${intent?.extras}")

        // A null intent or missing extras become an empty Bundle, so the steps below run over no
        // keys.
        val extras = intent?.extras ?: Bundle()

        // The shared context wins when it is already set; otherwise the service's base context is
        // used here, and its application context is stored for later callers.
        val initContext = if (HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext
        } else {
            baseContext.also {
                HiveCoreInitializer.initContext = it.applicationContext
            }
        }

        // Runs before "isRemotePush" is added, so that flag never enters the digest.
        verifyMD5Checksum(extras)

        for (key in extras.keySet()) {
            LoggerImpl.i(TAG, "$key = ${extras.get(key)}")
        }
        extras.putBoolean("isRemotePush", true)
        // The result of setReceiveDataNew is fed into setReceiveData, and a null result ends
        // processing.
        PushConfig.setReceiveData(initContext, PushConfig.setReceiveDataNew(initContext, Intent().also { it.putExtras(extras) }))
            ?.let { data ->
                if (!data.getBooleanExtra("isRemotePushOperation", true)) return

                // Reached when "isRemotePushOperation" is absent or true; only an explicit false
                // stops processing before the push type and broadcast steps.
                LoggerImpl.i(TAG, "setPushType")
                PushConfig.setPushType(initContext, data)

                val broadcastAction = data.getStringExtra("broadcastAction")
                if (!broadcastAction.isNullOrBlank()) {
                    LoggerImpl.i(TAG, "start broadcasting")
                    val broadcastIntent = Intent(broadcastAction).also {
                        it.putExtras(data)
                        // Pinning the package means only receivers inside this app get the
                        // broadcast; a blank or missing action sends nothing.
                        it.setPackage(initContext.packageName)
                    }
                    LoggerImpl.i(TAG, "context.getPackageName() : ${initContext.packageName}")
                    initContext.sendBroadcast(broadcastIntent)
                }
            }
    }

    override fun onRegistered(registrationId: String) {
        Log.i(TAG, "onRegistered : $registrationId")

        if (!HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext = baseContext.applicationContext
        }

        // ADM.initialize checks this same key to decide whether to register again.
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, registrationId)
        Property.INSTANCE.writeProperties()

        // Does nothing if no ADM instance has been added; AmazonAdmInitializer normally adds one.
        PushImpl.getRemotePushInstance(PushImpl.RemotePushType.ADM)
            ?.registerToken(null, "initialize")
    }

    override fun onRegistrationError(error: String) {
        Log.e(TAG, "onRegistrationError : $error")
    }

    override fun onUnregistered(registrationId: String) {
        Log.i(TAG, "onUnregistered : $registrationId")
    }

    /**
     * Compares the "adm_message_md5" extra with an MD5 checksum calculated over the remaining
     * string extras (except "collapse_key") and only logs a warning on mismatch.
     */
    private fun verifyMD5Checksum(extras: Bundle) {
        val keys: Set<String> = extras.keySet()
        val data = HashMap<String, String>()
        for (key: String in keys) {
            if ("adm_message_md5" != key && "collapse_key" != key) {
                // Bundle.getString returns null for non-String values, so those keys are left out
                // of the checksum input.
                extras.getString(key)?.let { data[key] = it }
            }
        }
        val locallyCalculatedMD5OfMessageData = ADMSampleMD5ChecksumCalculator().calculateChecksum(data)
        val md5OfMessageDataFromExtras = extras.getString("adm_message_md5")

        // A missing "adm_message_md5" extra gives null, which never matches, so the warning is
        // logged.
        if (md5OfMessageDataFromExtras?.trim() != locallyCalculatedMD5OfMessageData.trim()) {
            Log.w(TAG, "[verifyMD5Checksum] SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors")
        }
    }


    inner class ADMSampleMD5ChecksumCalculator {
        fun calculateChecksum(input: Map<String, String>): String {
            val message = getSerializedMap(input)
            // Base64.DEFAULT ends its output with a newline, which the trim calls in
            // verifyMD5Checksum remove before comparing.
            return String(Base64.encode(getMd5Bytes(message), Base64.DEFAULT))
        }

        private fun getSerializedMap(input: Map<String, String>): String {
            // Sorting makes the string independent of Bundle order: for example, {b=2, a=1}
            // becomes "a:1,b:2".
            val sortedMap = TreeMap<String, String>(UTF8CodeUnitStringComparator())
            sortedMap.putAll(input)
            val message = StringBuilder()
            var i = 1
            for ((key, value) in sortedMap) {
                message.append(String.format("%s:%s", key, value))
                // The counter adds a comma after every entry except the last; one entry gives
                // "k:v", and an empty map gives "".
                if (i++ < sortedMap.size) message.append(",")
            }
            return message.toString()
        }

        private fun getMd5Bytes(input: String): ByteArray {
            val bytes = try {
                input.toByteArray(Charset.forName(ENCODING))
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException("$ENCODING not supported!", e)
            }
            val digester = try {
                MessageDigest.getInstance(ALGORITHM)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("$ALGORITHM not supported!", e)
            }
            digester.update(bytes)
            return digester.digest()
        }

        private inner class UTF8CodeUnitStringComparator : Comparator<String>, Serializable {
            /**
             * Compares the UTF-8 bytes one at a time, and the first differing byte decides the
             * order. If one string is a prefix of the other, the length decides: "ab" against
             * "abc" returns 2-3 = -1, so the shorter string sorts first.
             */
            override fun compare(s1: String, s2: String): Int {
                try {
                    val s1Bytes = s1.toByteArray(Charset.forName(ENCODING))
                    val s2Bytes = s2.toByteArray(Charset.forName(ENCODING))
                    val compLength = Math.min(s1Bytes.size, s2Bytes.size)
                    for (i in 0 until compLength) {
                        val b1 = s1Bytes[i]
                        val b2 = s2Bytes[i]
                        if (b1 != b2) return b1 - b2
                    }
                    return s1Bytes.size - s2Bytes.size
                } catch (e: UnsupportedEncodingException) {
                    throw RuntimeException("UTF-8 not supported!", e)
                }
            }
        }
    }
}
