/*
 * Stand-in for the d-max spots-dialog library (dmax.dialog.SpotsDialog), whose Builder API is not
 * served by any registry. Only what the app calls: Builder().setContext().setMessage(Int)
 * .setCancelable().build(), which gives an AlertDialog showing a spinning ProgressBar and the
 * message.
 */
package dmax.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * Unlike the library's dialog, which animates a row of spots, this one shows a ProgressBar beside
 * the message, and a message id of 0 leaves the text blank.
 */
class SpotsDialog private constructor() {

    class Builder {
        private var context: Context? = null
        private var messageId = 0
        private var cancelable = true

        fun setContext(context: Context): Builder = apply { this.context = context }

        fun setMessage(messageId: Int): Builder = apply { this.messageId = messageId }

        fun setCancelable(cancelable: Boolean): Builder = apply { this.cancelable = cancelable }

        fun build(): AlertDialog {
            val ctx = context ?: throw IllegalStateException("setContext must be called before build")
            val padding = (24 * ctx.resources.displayMetrics.density).toInt()
            val layout = LinearLayout(ctx)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER_VERTICAL
            layout.setPadding(padding, padding, padding, padding)
            layout.addView(ProgressBar(ctx))
            val text = TextView(ctx)
            if (messageId != 0) text.setText(messageId)
            text.setPadding(padding, 0, 0, 0)
            layout.addView(text)
            return AlertDialog.Builder(ctx).setView(layout).setCancelable(cancelable).create()
        }
    }
}
