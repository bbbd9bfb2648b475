/*
 * Shows a themed popup that asks the user to charge Lebi, with the current balance in the message,
 * and reports the choice once the dialog closes. Button clicks only set isCharge; the dismiss
 * listener reads it and calls onCharge or onCancel. On a configuration change the old dialog is
 * closed silently, and a new one is built and shown for the new activity.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

internal class LebiStoreChargeDialog(activity: Activity, private val balance: Int,
                                     private val chargeListener: LebiChargeListener?) {

    /**
     * Stays false unless the main button was pressed, so any other dismissal reports onCancel; it
     * belongs to this object, so it survives onConfigurationChanged.
     */
    private var isCharge = false
    private var isShowing = false

    private var textTitle: String = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
    private var textMessage: String = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
    private var textBtnLeft: String = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
    private var textBtnRight: String = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

    private var lebiChargeDialog: HiveDefaultPopupDialog = createDialog(activity)

    private fun createDialog(activity: Activity): HiveDefaultPopupDialog {
        val builder = HiveDefaultPopupDialog.Builder(activity)

        val messageColor: String
        val balanceColor: String

        if (Configuration.hiveTheme == HiveTheme.HiveLight) {
            messageColor = "#627793"
            balanceColor = "#E21212"
        } else {
            messageColor = "#828FAB"
            balanceColor = "#F25A5A"
        }

        val messageHtml = "<font color=\"$messageColor\">$textMessage</font><font color=\"$balanceColor\">$balance<font>"

        builder.setTitle(textTitle)
        builder.setHtmlMessage(messageHtml)
        builder.setSubButton(textBtnLeft) { isCharge = false }
        builder.setMainButton(textBtnRight) { isCharge = true }
        builder.setDismissListener {
            if (isCharge) {
                chargeListener?.onCharge()
            } else {
                chargeListener?.onCancel()
            }
        }

        return builder.create()
    }

    fun isShowing() = lebiChargeDialog.isShowing

    fun show() {
        // Posting to the main looper lets callers on any thread call show; isShowing stays false
        // until the posted task runs.
        Handler(Looper.getMainLooper()).post {
            lebiChargeDialog.show()
        }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Detaching the listener first keeps this internal dismiss from firing onCharge or
        // onCancel.
        lebiChargeDialog.setOnDismissListener(null)
        lebiChargeDialog.dismiss()
        lebiChargeDialog = createDialog(activity)
        show()
    }

    fun dismiss() {
        lebiChargeDialog.dismiss()
    }

    interface LebiChargeListener {
        fun onCharge()
        fun onCancel()
    }
}
