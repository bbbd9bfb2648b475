// Stand-in for the platform SDK's PushConfig: takes in a received remote push and keeps it for the game.
package com.galvivo.push

import android.content.Context
import android.content.Intent
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl

object PushConfig {

    var recentRemotePush: Intent? = null
        private set

    var recentPushType: String? = null
        private set

    /** The push's data intent; the payload form here is already the platform's. */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent = intent

    /** Keeps the push as the most recent one; a push without data gives null. */
    fun setReceiveData(context: Context, intent: Intent?): Intent? {
        if (intent?.extras?.isEmpty != false) return null
        recentRemotePush = intent
        return intent
    }

    fun setPushType(context: Context, data: Intent) {
        recentPushType = data.getStringExtra("type")
        LoggerImpl.d(Push.TAG, "push type: $recentPushType")
    }
}
