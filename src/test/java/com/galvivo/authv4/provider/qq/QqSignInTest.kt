/*
 * Drives the QQ sign-in provider through login, profile, friends and logout under Robolectric.
 * setUp launches the game and empties the static UserInfo.USERS table that profile lookups read,
 * keyed by openid. It then gets the provider from the module manager and logs out, so each test
 * starts signed out. qqAppAnswers answers the activity-for-result that login starts with a JSON
 * string under key_response. Callbacks append to results, and the main looper is idled before
 * results are read.
 */
package com.galvivo.authv4.provider.qq

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.UnityPlayerActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Module
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.tencent.connect.UserInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class QqSignInTest {
    private lateinit var game: ActivityController<UnityPlayerActivity>
    private lateinit var qq: AuthV4ProviderAdapter
    /**
     * Every callback appends here, so results.last() is the answer to the latest call.
     */
    private val results = mutableListOf<ResultAPI>()

    /**
     * Runs all queued main-looper tasks, which the provider's callbacks may be waiting on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        game = Game.start()
        idle()
        UserInfo.USERS.clear()
        // The provider instance comes from the module registered for ProviderQq.
        qq = (HiveModuleManager.getModule(ProviderQq::class.java) as AuthV4Module).getProviderModuleInstance()
        qq.logout {}
        idle()
    }

    @After
    fun tearDown() {
        game.pause().stop().destroy()
    }

    /**
     * Requires the pending request to use code 11101, then delivers the result code and the
     * response to the game activity.
     */
    private fun qqAppAnswers(resultCode: Int, response: String) {
        val request = shadowOf(game.get()).nextStartedActivityForResult
        assertEquals(11101, request.requestCode)
        shadowOf(game.get()).receiveResult(request.intent, resultCode, Intent().putExtra("key_response", response))
        idle()
    }

    @Test
    fun loginProfileFriendsLogout() {
        qq.login { results += it }
        // ret 0 with openid and access_token signs in: userId becomes OPEN1 and userToken TOKEN1.
        qqAppAnswers(Activity.RESULT_OK, """{"ret":0,"openid":"OPEN1","access_token":"TOKEN1"}""")
        assertTrue(results.last().isSuccess)
        assertEquals("OPEN1", qq.userId)
        assertEquals("TOKEN1", qq.userToken)
        assertTrue(qq.isLogIn())

        // The profile image must come from figureurl_qq_2 (q100), not figureurl (f30).
        UserInfo.USERS["OPEN1"] = JSONObject("""{"nickname":"Mei","figureurl":"f30","figureurl_qq_2":"q100"}""")
        qq.getProfile { results += it }
        idle()
        assertTrue(results.last().isSuccess)
        assertEquals("Mei", qq.userName)
        assertEquals("q100", qq.userProfileImage)

        // Friends are not supported and answer with errorCode -2 and
        // AuthV4ProviderNotSupportGetFriends.
        qq.getFriends { r, _ -> results += r }
        idle()
        assertEquals(-2, results.last().errorCode)
        assertEquals(ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, results.last().code)

        // Logout resets id and token to empty strings, not null.
        qq.logout { results += it }
        idle()
        assertTrue(results.last().isSuccess)
        assertEquals("", qq.userId)
        assertEquals("", qq.userToken)
        assertFalse(qq.isLogIn())
    }

    @Test
    fun resultCodes() {
        qq.login { results += it }
        // A non-zero ret (100) fails with -8 and leaves the provider signed out, even though
        // openid and token are present.
        qqAppAnswers(Activity.RESULT_OK, """{"ret":100,"openid":"OPEN2","access_token":"TOKEN2"}""")
        assertEquals(-8, results.last().errorCode)
        assertFalse(qq.isLogIn())

        qq.login { results += it }
        // A cancelled result gives -6 with AuthV4QQCancel and leaves userId empty.
        qqAppAnswers(Activity.RESULT_CANCELED, "")
        assertEquals(-6, results.last().errorCode)
        assertEquals(ResultAPI.Code.AuthV4QQCancel, results.last().code)
        assertEquals("", qq.userId)
        assertFalse(qq.isLogIn())

        // Sign in for real as OPEN2, which has no USERS entry.
        qq.login { results += it }
        qqAppAnswers(Activity.RESULT_OK, """{"ret":0,"openid":"OPEN2","access_token":"TOKEN2"}""")
        val before = results.size
        // When already signed in, login starts no new activity and adds exactly one success
        // result.
        qq.login { results += it }
        idle()
        assertNull(shadowOf(game.get()).nextStartedActivityForResult)
        assertEquals(before + 1, results.size)
        assertTrue(results.last().isSuccess)

        // With no USERS entry for OPEN2, the profile call fails with -8 and a message starting "no
        // user".
        qq.getProfile { results += it }
        idle()
        assertEquals(-8, results.last().errorCode)
        assertTrue(results.last().message.startsWith("no user"))
    }
}
