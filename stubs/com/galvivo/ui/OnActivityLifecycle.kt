// Stand-in for the platform SDK's OnActivityLifecycle: what a caller of HiveUiActivity.launch runs in the
// launched activity's lifecycle.
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class OnActivityLifecycle {

    private var calledFinish = false

    /** Whether the activity was ended by finish() rather than closed some other way. */
    fun isCalledFinish(): Boolean = calledFinish

    internal fun onFinish() {
        calledFinish = true
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onDestroy(activity: Activity) {}
}
