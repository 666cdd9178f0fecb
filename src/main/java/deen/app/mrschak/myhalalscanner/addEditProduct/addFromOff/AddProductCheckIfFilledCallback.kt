/*
 * Reports the end of a product upload on the given activity: success shows a toast and finishes
 * the activity, failure shows a toast holding the reason.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff

import android.app.Activity
import android.widget.Toast
import deen.app.mrschak.myhalalscanner.R

/**
 * Tells the user how sending the product ended: once saved, a toast and the form closes; when
 * Open Food Facts refuses it or it cannot be reached, a toast with the reason and the form stays.
 */
class AddProductCheckIfFilledCallback(private val activity: Activity) {

    fun onSaved() {
        Toast.makeText(activity, R.string.product_saved, Toast.LENGTH_LONG).show()
        activity.finish()
    }

    fun onNotSaved(reason: String?) {
        // A null reason is formatted as an empty string.
        Toast.makeText(activity, activity.getString(R.string.product_not_saved, reason ?: ""), Toast.LENGTH_LONG).show()
    }
}
