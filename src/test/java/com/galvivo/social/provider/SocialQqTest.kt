/*
 * Exercises the QQ social provider through SocialV4ProviderAdapter: a user-token request through
 * the HiveUiActivity round trip, then logout, plus a cancelled request and a request made with no
 * activity. setUp starts the game, checks that the QQ auth module is installed and logs it out so
 * each test begins disconnected, and only then finishes platform setup and fetches the provider.
 * Each provider answer is appended to answers and read from the end.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.Game
import com.daldavel.birdiecrush.normal.freefull.google.global.android.common.UnityPlayerActivity
import com.galvivo.SocialV4
import com.galvivo.authv4.AuthV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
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
class SocialQqTest {
    private lateinit var game: ActivityController<UnityPlayerActivity>
    private lateinit var social: SocialV4ProviderAdapter
    private val answers = mutableListOf<JSONObject>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        game = Game.start()
        idle()
        val module = HiveModuleManager.getModule(ProviderQq::class.java)!!
        assertTrue(module.getVersionInfo().containsKey(ModuleCheckName.Hive_Authv4_Qq))
        (module as AuthV4Module).getProviderModuleInstance().logout {}
        HiveLifecycle.onSetupFinished()
        idle()
        social = SocialV4.getProvider(SocialV4.ProviderType.QQ)!!
    }

    @After
    fun tearDown() {
        game.pause().stop().destroy()
    }

    /**
     * The request starts HiveUiActivity from the game, which must start an activity for result
     * with code 11101; the test then returns resultCode and a key_response extra to it.
     */
    private fun requestUserToken(resultCode: Int, response: String) {
        social.handleSocialRequestUserTokenScheme { answers += it }
        val ui = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game.get()).nextStartedActivity).setup().get()
        val request = shadowOf(ui).nextStartedActivityForResult
        assertEquals(11101, request.requestCode)
        shadowOf(ui).receiveResult(request.intent, resultCode, Intent().putExtra("key_response", response))
        idle()
        // The UI activity must finish itself once the result is handled.
        assertTrue(ui.isFinishing)
    }

    @Test
    fun requestUserTokenThenLogout() {
        assertFalse(social.isConnected())
        // ret 0 must give error_code 0, with openid and access_token returned as openId and token.
        requestUserToken(Activity.RESULT_OK, """{"ret":0,"openid":"OPEN3","access_token":"TOKEN3"}""")
        val token = answers.last()
        assertEquals("qq", token.getString("service"))
        assertEquals("social/request_user_token", token.getString("type"))
        assertEquals("TOKEN3", token.getString("token"))
        assertEquals("OPEN3", token.getString("openId"))
        assertEquals(0, token.getInt("error_code"))
        assertTrue(social.isConnected())

        // The first logout reports result 1 and disconnects; a second one, with nothing connected,
        // reports 0.
        social.handleSocialLogoutScheme { answers += it }
        idle()
        assertEquals(1, answers.last().getInt("result"))
        assertFalse(social.isConnected())
        social.handleSocialLogoutScheme { answers += it }
        assertEquals(0, answers.last().getInt("result"))
    }

    @Test
    fun failedRequestUserTokenGivesMinus9() {
        // A cancelled result gives error_code -9, no token and no connection.
        requestUserToken(Activity.RESULT_CANCELED, "")
        assertEquals(-9, answers.last().getInt("error_code"))
        assertFalse(answers.last().has("token"))
        assertFalse(social.isConnected())
    }

    @Test
    fun requestUserTokenWithoutAnActivityAnswersMinus9() {
        // With the game destroyed, the request answers -9 at once, without idling the looper.
        game.pause().stop().destroy()
        social.handleSocialRequestUserTokenScheme { answers += it }
        assertEquals(-9, answers.single().getInt("error_code"))
        // A new game is started so tearDown has a live controller to destroy.
        game = Game.start()
    }
}
