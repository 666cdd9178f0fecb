/*
 * Covers the search screens when the connection check fails. SearchListOfProductsActivity and
 * SearchDetailProductActivity both show the CustomDialogClass no-internet dialog: its second
 * button restarts the same search, and its first returns to SearchMenu. The intents come from
 * searchFrom in SearchTest, and OffStandIn is never started here.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** google.com does not resolve here: the search's connection check fails. */
@RunWith(RobolectricTestRunner::class)
class SearchOfflineTest {

    /** Waits for the no-internet dialog on [screen], clicks [button] and returns the screen it starts. */
    private fun answerDialog(screen: Activity, button: Int): Intent {
        // Polls until a CustomDialogClass is showing, because the connection check finishes after
        // setup; other dialogs are ignored.
        waitUntil { ShadowDialog.getLatestDialog().let { it is CustomDialogClass && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.error_connextion), dialog.findViewById<TextView>(R.id.titre_dialog).text)
        assertEquals(screen.getString(R.string.no_internet), dialog.findViewById<TextView>(R.id.txt_dialog).text)
        dialog.findViewById<TextView>(button).performClick()
        // Either button closes the dialog before the next screen is read.
        assertFalse(dialog.isShowing)
        return shadowOf(screen).nextStartedActivity
    }

    private fun assertSearch(country: String, name: String, intent: Intent) {
        assertEquals(SearchListOfProductsActivity::class.java.name, intent.component!!.className)
        // The picked country travels lowercased in "pays"; "US" in the picker gives "us".
        assertEquals(country, intent.getStringExtra("pays"))
        assertEquals(name, intent.getStringExtra("nom_produit"))
    }

    @Test
    fun theListOfflineOffersToSearchAgain() {
        val list = Robolectric.buildActivity(SearchListOfProductsActivity::class.java, searchFrom("US", "cookies")).setup().get()
        val again = answerDialog(list, R.id.btn_dialog_2)
        // The second button restarts the list with the same country and name.
        assertSearch("us", "cookies", again)
        // the same search again: the dialog again
        val second = Robolectric.buildActivity(SearchListOfProductsActivity::class.java, again).setup().get()
        assertEquals(SearchMenu::class.java.name, answerDialog(second, R.id.btn_dialog_1).component!!.className)
    }

    @Test
    fun theDetailOfflineOffersToSearchAgain() {
        // the extras a tapped row of the search "oatmeal raisin" in the US gives
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchDetailProductActivity::class.java)
                .putExtras(searchFrom("US", "oatmeal raisin")).putExtra("produit_code", "0076145210031")
        val detail = Robolectric.buildActivity(SearchDetailProductActivity::class.java, intent).setup().get()
        assertSearch("us", "oatmeal raisin", answerDialog(detail, R.id.btn_dialog_2))
    }
}
