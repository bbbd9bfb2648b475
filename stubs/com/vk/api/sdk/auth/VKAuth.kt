/*
 * Stand-in for the VK Android SDK's auth types (com.vk.api.sdk.auth): scopes, the token, the login result and the
 * contract that asks the VK app to sign in (app id from the integer resource com_vk_sdk_AppId) and reads the
 * result it returns (extras "access_token" and "user_id"; anything else is a failure).
 */
package com.vk.api.sdk.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

enum class VKScope { FRIENDS, WALL, EMAIL, OFFLINE }

class VKAccessToken(val userId: Long, val accessToken: String)

sealed class VKAuthenticationResult {
    class Success(val token: VKAccessToken) : VKAuthenticationResult()
    class Failed(val exception: Exception) : VKAuthenticationResult()
}

class VKAuthResultContract : ActivityResultContract<Collection<VKScope>, VKAuthenticationResult>() {
    override fun createIntent(context: Context, input: Collection<VKScope>): Intent {
        val res = context.resources
        val appId = res.getInteger(res.getIdentifier("com_vk_sdk_AppId", "integer", context.packageName))
        return Intent("com.vkontakte.android.action.SDK_AUTH").setPackage("com.vkontakte.android")
            .putExtra("client_id", appId)
            .putExtra("scope", input.joinToString(",") { it.name.lowercase() })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): VKAuthenticationResult {
        val accessToken = intent?.getStringExtra("access_token")
        @Suppress("DEPRECATION")
        val userId = intent?.extras?.get("user_id")?.toString()?.toLongOrNull()
        return if (resultCode == Activity.RESULT_OK && accessToken != null && userId != null)
            VKAuthenticationResult.Success(VKAccessToken(userId, accessToken))
        else
            VKAuthenticationResult.Failed(Exception(intent?.getStringExtra("error") ?: "VK authorization failed (result $resultCode)"))
    }
}
