/*
 * Shows a themed, untitled popup with one button that reports a failed Lebi purchase, and calls
 * listener when the dialog is dismissed. On a configuration change the old dialog is closed
 * without calling listener, and a new one is built for the new activity and shown.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

internal class LebiStorePurchaseErrorDialog(activity: Activity, private val listener: () -> Unit) {

    private val textTitle: String = ""
    private var textMessage: String = Resource.getString("hive_lebistore_purchase_error_dialog_message") ?: ""
    private var textBtn: String = Resource.getString("hive_lebistore_purchase_error_dialog_btn") ?: ""

    private var lebiPurchaseErrorDialog: HiveDefaultPopupDialog = createDialog(activity)

    private fun createDialog(activity: Activity): HiveDefaultPopupDialog {
        val builder = HiveDefaultPopupDialog.Builder(activity)

        val textColor = if (Configuration.hiveTheme == HiveTheme.HiveLight) {
            "#627793"
        } else {
            "#828FAB"
        }

        val messageHtml = "<font color=\"$textColor\">$textMessage</font>"

        builder.setTitle(textTitle)
        builder.setHtmlMessage(messageHtml)
        // The button has no action of its own; listener runs only from the dismiss listener.
        builder.setMainButton(textBtn) {}
        builder.setDismissListener { listener.invoke() }

        return builder.create()
    }

    fun show() {
        // Posted to the main looper, so show may be called from any thread.
        Handler(Looper.getMainLooper()).post {
            lebiPurchaseErrorDialog.show()
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Removing the listener before dismiss keeps the rebuild from calling listener, so it runs
        // only when the rebuilt dialog is dismissed.
        lebiPurchaseErrorDialog.setOnDismissListener(null)
        lebiPurchaseErrorDialog.dismiss()
        lebiPurchaseErrorDialog = createDialog(activity)
        show()
    }

    fun dismiss() {
        lebiPurchaseErrorDialog.dismiss()
    }
}
