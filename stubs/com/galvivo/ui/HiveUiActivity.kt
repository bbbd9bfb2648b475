// Stand-in for the platform SDK's HiveUiActivity: a blank host activity that a caller launches to run a flow
// needing its own activity; its lifecycle and activity results go to the caller's OnActivityLifecycle.
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class HiveUiActivity : ComponentActivity() {

    private var lifecycleCallback: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleCallback = pending.remove(intent.getIntExtra(EXTRA_ID, -1))
        if (lifecycleCallback == null) {
            finish()
            return
        }
        lifecycleCallback?.onCreate(this, savedInstanceState)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycleCallback?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun finish() {
        lifecycleCallback?.onFinish()
        super.finish()
    }

    override fun onDestroy() {
        lifecycleCallback?.onDestroy(this)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ID = "com.galvivo.ui.HiveUiActivity.id"
        private val ids = AtomicInteger()
        private val pending = ConcurrentHashMap<Int, OnActivityLifecycle>()

        fun launch(activity: Activity, lifecycle: OnActivityLifecycle) {
            val id = ids.incrementAndGet()
            pending[id] = lifecycle
            activity.startActivity(Intent(activity, HiveUiActivity::class.java).putExtra(EXTRA_ID, id))
        }
    }
}
