/*
 * Tests the search flow against OffStandIn: SearchMenu starts SearchListOfProductsActivity, which
 * lists products matching the name in the picked country and tagged halal, and a tapped row opens
 * SearchDetailProductActivity. searchFrom fills SearchMenu and returns the list intent, and
 * SearchOfflineTest reuses it. list opens that intent, waits for the count in the title, then lays
 * the RecyclerView out so that rows() can read its children.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hbb20.CountryCodePicker
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.scan.historic.HistoyiqueScanActivity
import deen.app.mrschak.myhalalscanner.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** On SearchMenu: picks [country] in the picker, types [name] and presses Enter or the search button. */
fun searchFrom(country: String, name: String, enter: Boolean = false): Intent {
    // A new SearchMenu is built on every call, so each search starts from a fresh screen.
    val menu = Robolectric.buildActivity(SearchMenu::class.java).setup().get()
    menu.findViewById<CountryCodePicker>(R.id.country_code_picker).setCountryForNameCode(country)
    val edit = menu.findViewById<EditText>(R.id.edittext_nom_produit)
    edit.setText(name)
    if (enter) {
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    } else {
        menu.findViewById<View>(R.id.button_search).performClick()
    }
    val intent = shadowOf(menu).nextStartedActivity
    assertEquals(SearchListOfProductsActivity::class.java.name, intent.component!!.className)
    // A second read after one press must find nothing, so exactly one activity is started per
    // search.
    assertNull("one search per press", shadowOf(menu).nextStartedActivity)
    return intent
}

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun server() = OffStandIn.start()

    /** Opens the list of a search and waits for its result: the count in the title. */
    private fun list(country: String, name: String, enter: Boolean = false): SearchListOfProductsActivity {
        val list = Robolectric.buildActivity(SearchListOfProductsActivity::class.java, searchFrom(country, name, enter)).setup().get()
        // The title ends with ")" only once the result count has been added.
        waitUntil { list.supportActionBar!!.title.toString().endsWith(")") }
        val rows = list.findViewById<RecyclerView>(R.id.my_recycler_view)
        // An explicit measure and layout at 1080 by 1920 make the RecyclerView create its visible
        // rows, which rows() then reads as children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1920)
        return list
    }

    /** Each row's name, brand and store. */
    private fun rows(list: Activity): List<List<String>> {
        val rows = list.findViewById<RecyclerView>(R.id.my_recycler_view)
        return (0 until rows.childCount).map { i ->
            listOf(R.id.tv_nom_produit, R.id.tv_brand, R.id.tv_store).map { rows.getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
    }

    /**
     * For n = 1 this gives the liste_des_produits string followed by " (1)".
     */
    private fun title(list: Activity, n: Int) = list.getString(R.string.liste_des_produits) + " ($n)"

    /** Searches "zaytouna" in France, taps the row, and waits for the detail to load. */
    private fun merguezDetail(): SearchDetailProductActivity {
        val list = list("FR", "zaytouna")
        list.findViewById<RecyclerView>(R.id.my_recycler_view).getChildAt(0).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(SearchDetailProductActivity::class.java.name, intent.component!!.className)
        assertEquals("3760145210012", intent.getStringExtra("produit_code"))
        val detail = Robolectric.buildActivity(SearchDetailProductActivity::class.java, intent).setup().get()
        // The name field becomes non-empty only once the detail has loaded.
        waitUntil { detail.findViewById<TextView>(R.id.nom_produit).text.isNotEmpty() }
        return detail
    }

    @Test
    fun aNameSearchedInOneCountryListsItsHalalProducts() {
        val list = list("US", "zaytouna", enter = true)
        assertEquals(title(list, 1), list.supportActionBar!!.title)
        assertEquals(listOf(listOf("Beef Hot Dogs", "Zaytouna", "Corner Grocery")), rows(list))
    }

    @Test
    fun onlyTheCountrysHalalMatchesAreListed() {
        // A product with no store is shown with "Unknown" in the store column.
        val oatmeal = listOf("Oatmeal Raisin Cookies", "Crescent Bakery", "Unknown") // no store: "unknown"
        val cases = listOf(
                Triple("FR", "zaytouna", listOf("Merguez", "Zaytouna", "Marché Central")), // not the US hot dogs
                Triple("US", "cookies", oatmeal), // not the cookies without the halal label
                Triple("US", "oatmeal raisin", oatmeal)) // a name of two words
        for ((country, name, row) in cases) {
            val list = list(country, name)
            // The searched name is the assertion message, so a failure names the case.
            assertEquals(name, title(list, 1), list.supportActionBar!!.title)
            assertEquals(name, listOf(row), rows(list))
            assertEquals(View.GONE, list.findViewById<View>(R.id.liste_vide).visibility)
        }
    }

    @Test
    fun aNameThatMatchesNothingShowsTheEmptyList() {
        val list = list("FR", "nothing like it")
        assertEquals(title(list, 0), list.supportActionBar!!.title)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.liste_vide).visibility)
        // With no match, the empty view shows and the RecyclerView is hidden.
        assertEquals(View.GONE, list.findViewById<View>(R.id.my_recycler_view).visibility)
    }

    @Test
    fun tappingARowShowsTheProductsDetail() {
        val detail = merguezDetail()
        val text = { id: Int -> detail.findViewById<TextView>(id).text.toString() }
        assertEquals("Merguez", text(R.id.nom_produit))
        assertEquals("Zaytouna", text(R.id.tv_marque))
        assertEquals("Marché Central", text(R.id.tv_store))
        assertEquals("Saucisses de bœuf épicées", text(R.id.tv_genetic_name))
        assertEquals("Viande de bœuf 85 %, eau, sel, épices, ail, poivron, dextrose", text(R.id.tv_liste_ingredients))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.pas_dingredients).visibility)
        // halal in green and bold
        val labels = detail.findViewById<TextView>(R.id.tv_labels).text as Spanned
        assertEquals("halal", labels.toString())
        // single() fails unless exactly one colour span covers "halal", characters 0 to 5.
        val colour = labels.getSpans(0, 5, ForegroundColorSpan::class.java).single()
        assertEquals(ContextCompat.getColor(detail, R.color.green_500), colour.foregroundColor)
        assertEquals(Typeface.BOLD, labels.getSpans(0, 5, StyleSpan::class.java).single().style)
        // its traces are empty: hidden with their title
        for (id in listOf(R.id.tv_traces, R.id.tv_titre_traces)) assertEquals(View.GONE, detail.findViewById<View>(id).visibility)
    }

    @Test
    fun eachBottomNavigationItemOpensItsScreen() {
        val detail = merguezDetail()
        val screens = mapOf(R.id.nav_home to MainActivity::class.java, R.id.nav_search to SearchMenu::class.java,
                R.id.nav_history to HistoyiqueScanActivity::class.java)
        for ((item, screen) in screens) {
            detail.findViewById<View>(item).performClick()
            val intent = shadowOf(detail).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Each started screen is also built, which checks that it sets up without throwing.
            Robolectric.buildActivity(screen, intent).setup()
        }
    }

    @Test
    fun aProductWithoutANameIsListed() {
        // Posts a product that has no product name; the test then finds it with the search "sans
        // nom", where it shows an empty name and "Unknown" as its store.
        OffStandIn.post("code=2000000000558&lang=fr&brands=Sans Nom&labels=Halal&ingredients_text=Riz&countries=France")
        assertEquals(listOf(listOf("", "Sans Nom", "Unknown")), rows(list("FR", "sans nom")))
    }
}
