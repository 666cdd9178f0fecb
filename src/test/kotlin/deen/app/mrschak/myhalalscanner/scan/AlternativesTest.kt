/*
 * Drives AlternativesFragment, the third page of PagerActiviy, against the local Open Food Facts
 * server. The first test adds two halal yogurts and checks that the fragment lists halal products
 * of the scanned product's category. It then widens the search from cheeses to dairies with the
 * extend menu item and follows a tap through to the alternative's own result pager. The second
 * test destroys the screen while the search is still running and keeps pumping the looper after
 * the search ends, so a late result must not touch views that are gone.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.scan.fragments.AlternativesFragment
import deen.app.mrschak.myhalalscanner.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlternativesTest {

    /** Adds halal dairy products that are not cheeses to the stand-in, under this test's own codes; the second has no ingredient list. */
    private fun addHalalYogurts() {
        // The Halal label and the categories Dairies, Yogurts place these products under dairies
        // but not under cheeses, so they can only appear after the search is widened.
        OffStandIn.post("code=0076145219905&lang=en&product_name=Alternatives Yogurt&brands=Test Dairy&categories=Dairies, Yogurts&labels=Halal&ingredients_text=Milk, cultures&countries=Canada")
        OffStandIn.post("code=0076145219912&lang=en&product_name=Plain Yogurt&brands=Test Dairy&categories=Dairies, Yogurts&labels=Halal&countries=Canada")
    }

    private fun names(list: RecyclerView): List<String> {
        // idle first, so rows from the latest adapter change are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Reads the visible children, not the adapter, so only rows actually shown are counted.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_nom_produit).text.toString() }
    }

    @Test
    fun alternativesListHalalProductsOfTheCategoryWidenAndOpen() {
        OffStandIn.start()
        addHalalYogurts()
        val pager = Robolectric.buildActivity(PagerActiviy::class.java, analyse("3760145210050")).setup().get()
        // Page 2 is the alternatives fragment; the idle lets it start its search.
        pager.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        val page = pager.page<AlternativesFragment>()
        val found = page.findViewById<TextView>(R.id.numbre_products_textview)
        val list = page.findViewById<RecyclerView>(R.id.my_recycler_view)
        // The count text is filled when the search ends, so it serves as the signal that the
        // search is done.
        waitUntil { found.text.isNotEmpty() }
        assertEquals(listOf("Mozzarella"), names(list))
        // extend: from cheeses to dairies
        found.text = ""
        shadowOf(pager).clickMenuItem(R.id.extend)
        // the shown rows keep their list while the wider search runs
        assertEquals(1, list.adapter!!.itemCount)
        waitUntil { found.text.isNotEmpty() }
        assertEquals("  dairies /", page.findViewById<TextView>(R.id.categories_textview).text.toString())
        assertEquals(listOf("Mozzarella", "Alternatives Yogurt"), names(list))
        // a product without an ingredient list is counted too, below them
        assertTrue(found.text.endsWith("(3)"))
        // a tap opens the alternative's result pages, through its analysis as history lacks it
        list.getChildAt(1).performClick()
        val next = shadowOf(pager).nextStartedActivity
        assertEquals(PagerActiviy::class.java.name, next.component!!.className)
        // The code travels under the extra key produit_code.
        assertEquals("0076145219905", next.getStringExtra("produit_code"))
        val alternative = Robolectric.buildActivity(PagerActiviy::class.java, next).setup().get()
        // The new pager passes the same produit_code on to TransitionClass.
        val transition = shadowOf(alternative).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, transition.component!!.className)
        assertEquals("0076145219905", transition.getStringExtra("produit_code"))
        analyse("0076145219905")
        // The history row for the alternative is stored with statut 0.
        assertEquals(0, history().getHistoriqueItemWithNumber("0076145219905").statut)
    }

    @Test
    fun leavingWhileAlternativesLoadDoesNotCrash() {
        OffStandIn.start()
        val controller = Robolectric.buildActivity(PagerActiviy::class.java, analyse("3760145210050")).setup()
        controller.get().findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is taken from the fragment manager before the screen goes away, so it can
        // still be inspected after the activity is destroyed.
        val page = controller.get().supportFragmentManager.fragments.first { it is AlternativesFragment } as AlternativesFragment
        // pause, stop and destroy run in lifecycle order while the background search is still
        // under way.
        controller.pause().stop().destroy()
        // the search ends after the screen is gone
        waitUntil { page.searchObjList.isNotEmpty() }
        // Ten rounds of 50 ms give late callbacks time to post and run; a crash in any of them
        // fails the test.
        repeat(10) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
