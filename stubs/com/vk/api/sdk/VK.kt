/*
 * Stand-in for the VK Android SDK's entry point (com.vk.api.sdk.VK), its API callback and request types.
 * Login is an ActivityResult launcher whose result the VK app returns; the session is the token that came back.
 * API calls are answered on the main thread by an in-process VK server: USERS (profiles by user id) and FRIENDS
 * (friend ids by user id), filled only by a test's own calls, for the signed-in user.
 */
package com.vk.api.sdk

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthResultContract
import com.vk.api.sdk.auth.VKAuthenticationResult
import com.vk.api.sdk.auth.VKScope
import com.vk.sdk.api.users.dto.UsersUserFull

object VK {
    @JvmField val USERS = HashMap<Long, UsersUserFull>()
    @JvmField val FRIENDS = HashMap<Long, List<Long>>()
    private var token: VKAccessToken? = null

    fun login(activity: ComponentActivity, callback: (VKAuthenticationResult) -> Unit): ActivityResultLauncher<Collection<VKScope>> =
        activity.registerForActivityResult(VKAuthResultContract()) { result ->
            if (result is VKAuthenticationResult.Success) token = result.token
            callback(result)
        }

    fun isLoggedIn(): Boolean = token != null

    fun logout() {
        token = null
    }

    fun <T> execute(request: VKRequest<T>, callback: VKApiCallback<T>) {
        Handler(Looper.getMainLooper()).post {
            val userId = token?.userId
            if (userId == null) callback.fail(IllegalStateException("User authorization failed: no access token passed."))
            else callback.success(request.answer(userId))
        }
    }
}

interface VKApiCallback<T> {
    fun success(result: T)
    fun fail(error: Exception)
}

/** A request the in-process server answers for the signed-in user's id. */
class VKRequest<T>(internal val answer: (Long) -> T)
