/*
 * Drives the VK sign-in provider under Robolectric. Login passes through two activities: vk.login
 * starts a HiveUiActivity, which startLogin builds from the game's next started intent. That
 * activity starts another for a result, which vkAppAnswers answers. setUp clears the static
 * VK.USERS and VK.FRIENDS tables, which feed the profile and friends calls, and logs out so each
 * test begins signed out.
 */
package com.galvivo.authv4.provider.vk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.UnityPlayerActivity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.HiveUiActivity
import com.vk.api.sdk.VK
import com.vk.sdk.api.users.dto.UsersUserFull
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class VkSignInTest {
    private lateinit var game: ActivityController<UnityPlayerActivity>
    private lateinit var vk: AuthV4ProviderAdapter
    private val results = mutableListOf<ResultAPI>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        game = Game.start()
        idle()
        VK.USERS.clear()
        VK.FRIENDS.clear()
        // The provider is looked up by type; the !! fails the setup if none is registered.
        vk = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.VK)!!
        vk.logout {}
        idle()
    }

    @After
    fun tearDown() {
        game.pause().stop().destroy()
    }

    /**
     * Consumes the game's next started intent and returns the controller, so a test can destroy
     * the UI activity before it is answered.
     */
    private fun startLogin(): ActivityController<HiveUiActivity> {
        vk.login { results += it }
        return Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup()
    }

    /**
     * Delivers resultCode and data to the request the UI activity started; data may be null, as in
     * a cancel.
     */
    private fun vkAppAnswers(ui: HiveUiActivity, resultCode: Int, data: Intent?) {
        val request = shadowOf(ui).nextStartedActivityForResult
        shadowOf(ui).receiveResult(request.intent, resultCode, data)
        idle()
    }

    /**
     * A successful answer carries access_token and a Long user_id; the provider reports the id as
     * a string, so 42 becomes "42".
     */
    private fun signIn(userId: Long, token: String): HiveUiActivity {
        val ui = startLogin().get()
        vkAppAnswers(ui, Activity.RESULT_OK, Intent().putExtra("access_token", token).putExtra("user_id", userId))
        return ui
    }

    @Test
    fun loginProfileFriendsLogout() {
        val ui = signIn(42, "VKTOKEN")
        assertTrue(results.last().isSuccess)
        // The UI activity is expected to finish itself once login succeeds.
        assertTrue(ui.isFinishing)
        assertEquals("VKTOKEN", vk.userToken)
        assertEquals("42", vk.userId)
        assertTrue(vk.isLogIn())

        // User 7 has no photo. Friends of 42 are 7 and 8, and both come back as strings even
        // though 8 has no USERS entry.
        VK.USERS[42] = UsersUserFull(42, "Ivan", "photo42")
        VK.USERS[7] = UsersUserFull(7, "Olga")
        VK.FRIENDS[42] = listOf(7, 8)
        vk.getProfile { results += it }
        idle()
        assertTrue(results.last().isSuccess)
        assertEquals("Ivan", vk.userName)
        assertEquals("photo42", vk.userProfileImage)

        var friends: List<String>? = null
        // The friends callback passes the id list alongside the result.
        vk.getFriends { r, list -> results += r; friends = list }
        idle()
        assertTrue(results.last().isSuccess)
        assertEquals(listOf("7", "8"), friends)

        vk.logout { results += it }
        idle()
        assertTrue(results.last().isSuccess)
        assertFalse(vk.isLogIn())
    }

    @Test
    fun resultCodes() {
        // A login started while another is pending fails at once with -3.
        val pending = startLogin().get()
        vk.login { results += it }
        idle()
        assertEquals(-3, results.last().errorCode)
        // The pending login answered with CANCELED and no data yields -8 with
        // AuthV4VKResponseError, not a cancel code.
        vkAppAnswers(pending, Activity.RESULT_CANCELED, null)
        assertEquals(-8, results.last().errorCode)
        assertEquals(ResultAPI.Code.AuthV4VKResponseError, results.last().code)

        // Destroying the UI activity before it is answered reports -6 with AuthV4VKCancelLogin.
        startLogin().destroy()
        idle()
        assertEquals(-6, results.last().errorCode)
        assertEquals(ResultAPI.Code.AuthV4VKCancelLogin, results.last().code)

        // Without a session, getFriends answers synchronously with AuthV4VKInvalidSession, since
        // no idle runs before the check.
        vk.getFriends { r, _ -> results += r }
        assertEquals(ResultAPI.Code.AuthV4VKInvalidSession, results.last().code)

        // User 43 has no USERS entry, so getProfile fails with -99; the closing logout leaves the
        // provider signed out.
        signIn(43, "T43")
        vk.getProfile { results += it }
        idle()
        assertEquals(-99, results.last().errorCode)
        vk.logout {}
        idle()
    }
}
