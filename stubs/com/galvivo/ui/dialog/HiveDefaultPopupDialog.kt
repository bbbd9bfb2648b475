// Stand-in for the platform SDK's HiveDefaultPopupDialog: the platform's title/HTML-message dialog with a
// main and a sub button, built as an android AlertDialog in the platform theme.
package com.galvivo.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import com.galvivo.core.Configuration
import com.galvivo.core.configuration.HiveTheme

class HiveDefaultPopupDialog private constructor(context: Context, theme: Int) : AlertDialog(context, theme) {

    class Builder(private val context: Context) {
        private var title: String = ""
        private var htmlMessage: String = ""
        private var mainButton: Pair<String, () -> Unit>? = null
        private var subButton: Pair<String, () -> Unit>? = null
        private var dismissListener: (() -> Unit)? = null

        fun setTitle(title: String) = apply { this.title = title }

        fun setHtmlMessage(html: String) = apply { htmlMessage = html }

        fun setMainButton(text: String, action: () -> Unit) = apply { mainButton = text to action }

        fun setSubButton(text: String, action: () -> Unit) = apply { subButton = text to action }

        fun setDismissListener(listener: () -> Unit) = apply { dismissListener = listener }

        fun create(): HiveDefaultPopupDialog {
            val theme = if (Configuration.hiveTheme == HiveTheme.HiveLight)
                android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
            else
                android.R.style.Theme_DeviceDefault_Dialog_Alert
            return HiveDefaultPopupDialog(context, theme).apply {
                if (title.isNotEmpty()) setTitle(title)
                setMessage(Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY))
                mainButton?.let { (text, action) -> setButton(DialogInterface.BUTTON_POSITIVE, text) { _, _ -> action() } }
                subButton?.let { (text, action) -> setButton(DialogInterface.BUTTON_NEGATIVE, text) { _, _ -> action() } }
                dismissListener?.let { listener -> setOnDismissListener { listener() } }
            }
        }
    }
}
