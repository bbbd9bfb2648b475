/*
 * Checks ADM remote push against the ADM client: registration, lifecycle tracking, unregistration
 * and message delivery. setUp removes any registration left by an earlier test, blanks the stored
 * id, marks the handler as backgrounded, runs AmazonAdmInitializer and fetches the ADM push
 * instance, so each test starts unregistered. Registration and unregistration arrive as broadcasts
 * that take effect only once the main looper is idled, which is why idle() follows those calls.
 * Broadcasts are counted before and after a repeated call to show that the second call sends
 * nothing new.
 */
package com.galvivo.push.amazon.adm

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.amazon.device.messaging.ADM
import com.galvivo.HiveActivity
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AdmPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var push: BaseRemotePush

    @Before
    fun setUp() {
        HiveCoreInitializer.initContext = app
        // ADM keeps registrations in a static map that outlives a test, so the earlier test's
        // registration is removed here, and idle delivers its unregistered broadcast before the id
        // is blanked.
        ADM(app).startUnregister()
        idle()
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, "")
        // Starting in the background lets the lifecycle test see onResume switch this to false.
        ADMMessageHandler.inBackground = true
        AmazonAdmInitializer().create(app)
        push = PushImpl.getRemotePushInstance(PushImpl.RemotePushType.ADM)!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun broadcasts(extra: String) = shadowOf(app).broadcastIntents.filter { it.hasExtra(extra) }

    /**
     * Base64 of the MD5 digest; Base64.DEFAULT also adds a trailing newline, so the handler must
     * compare against the same encoding.
     */
    private fun checksum(data: String) =
        Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data.toByteArray()), Base64.DEFAULT)

    private fun message(vararg extras: Pair<String, String>) = Bundle().apply {
        extras.forEach { (k, v) -> putString(k, v) }
        // Every message carries broadcastAction game.PUSH, the action the tests look for on
        // outgoing broadcasts.
        putString("broadcastAction", "game.PUSH")
    }

    @Test
    fun registersOnceAndStoresTheId() {
        push.initialize(null)
        idle()
        val id = ADM(app).registrationId
        // The id ADM issued must reach Property, the hive_property shared preferences and the
        // registration token.
        assertEquals(id, Property.INSTANCE.getValue(PushKeys.REGID_AMAZON))
        assertEquals(id, app.getSharedPreferences("hive_property", Context.MODE_PRIVATE).getString(PushKeys.REGID_AMAZON, null))
        assertEquals(id, PushImpl.getRegistration(PushImpl.RemotePushType.ADM)!!.token)

        // A second initialize must not cause another registration broadcast.
        val registrations = broadcasts("registration_id").size
        push.initialize(null)
        idle()
        assertEquals(registrations, broadcasts("registration_id").size)
    }

    @Test
    fun followsTheLifecycleAndUnregistersOnce() {
        push.initialize(null)
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        HiveActivity.onResume(activity)
        assertFalse(ADMMessageHandler.inBackground)
        HiveActivity.onStop(activity)
        assertTrue(ADMMessageHandler.inBackground)

        val unregistered = broadcasts("unregistered").size
        // Two onDestroy calls must unregister once: the id becomes null and exactly one more
        // unregistered broadcast appears.
        push.onDestroy()
        push.onDestroy()
        idle()
        assertNull(ADM(app).registrationId)
        assertEquals(unregistered + 1, broadcasts("unregistered").size)
    }

    @Test
    fun aStartOnARegisteredDeviceFollowsTheLifecycle() {
        push.initialize(null)
        idle()
        // A fresh initializer on a device that is already registered; onResume must still reach
        // the new instance and bring the handler to the foreground.
        AmazonAdmInitializer().create(app)
        PushImpl.getRemotePushInstance(PushImpl.RemotePushType.ADM)!!.initialize(null)
        HiveActivity.onResume(Robolectric.buildActivity(Activity::class.java).get())
        assertFalse(ADMMessageHandler.inBackground)
    }

    @Test
    fun receiverHandsMessagesToTheJobHandler() {
        push.initialize(null)
        idle()
        // sendMessage broadcasts RECEIVE to the package holding the id and returns true only when
        // a holder is found.
        assertTrue(ADM.sendMessage(app, ADM(app).registrationId, message("title" to "Hi")))
        idle()
        // The message must be enqueued under job id 1324124 with ADMMessageHandlerJob as its
        // service, and no service may be started.
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1324124)
        assertEquals(ADMMessageHandlerJob::class.java.name, job!!.service.className)
        assertNull(shadowOf(app).nextStartedService)
        val out = shadowOf(app).broadcastIntents.single { it.action == "game.PUSH" }
        assertEquals(app.packageName, out.`package`)
        assertEquals("Hi", out.getStringExtra("title"))
    }

    @Test
    fun checksumMismatchIsOnlyLogged() {
        fun deliver(extras: Bundle): Int {
            val intent = Intent("com.amazon.device.messaging.intent.RECEIVE").putExtras(extras)
            // Runs the handler service directly with a RECEIVE intent; the warning count it
            // returns is cumulative over the test.
            Robolectric.buildService(ADMMessageHandler::class.java, intent).create().startCommand(0, 1)
            idle()
            return ShadowLog.getLogsForTag("ADM").count { it.type == Log.WARN && it.msg.contains("checksum") }
        }
        val right = message("title" to "Hi", "body" to "b", "collapse_key" to "c")
        // For no warning to appear, the handler's checksum must cover body, broadcastAction and
        // title in key order as key:value pairs, leaving out collapse_key, the md5 itself and the
        // int badge.
        right.putString("adm_message_md5", checksum("body:b,broadcastAction:game.PUSH,title:Hi"))
        right.putInt("badge", 3)
        assertEquals(0, deliver(right))
        val wrong = message("title" to "Hi", "adm_message_md5" to checksum("title:Hi"))
        // The mismatch adds one warning, yet the next assertion shows that both messages were
        // still broadcast.
        assertEquals(1, deliver(wrong))
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == "game.PUSH" && it.`package` == app.packageName })

        val silent = message("title" to "quiet")
        // isRemotePushOperation false suppresses the game.PUSH broadcast, so the count stays at 2.
        silent.putBoolean("isRemotePushOperation", false)
        deliver(silent)
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == "game.PUSH" })
    }
}
