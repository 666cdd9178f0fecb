/*
 * Drives a product analysis from barcode to result pages under Robolectric. TransitionClass
 * receives the code, classifies the product, writes it to the history database and starts
 * PagerActiviy, whose IsItHalalFragment and DetailsFragment pages the tests then read. The
 * top-level helpers are shared with HistoryTest: codeIntent builds a launching intent, history
 * opens the database, analyse runs a whole analysis and returns the pager intent, page finds a
 * fragment's view, and colourOf reads the colour of one word. Each test calls OffStandIn.start()
 * first; the last test stops it again to reach the failure path.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.AddProductActivity
import deen.app.mrschak.myhalalscanner.classes.AllMyStatics
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.fragments.DetailsFragment
import deen.app.mrschak.myhalalscanner.scan.fragments.IsItHalalFragment
import deen.app.mrschak.myhalalscanner.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * TransitionClass and PagerActiviy both take the barcode under the "produit_code" extra, and
 * analyse checks that the forwarded intent keeps the same key and value.
 */
internal fun codeIntent(screen: Class<*>, code: String): Intent =
    Intent(RuntimeEnvironment.getApplication(), screen).putExtra("produit_code", code)

/**
 * A new handler on the application context is built on each call, so reads made after an analysis
 * see the rows the activities wrote.
 */
internal fun history() = MyHistoriqueDatabaseHandler(RuntimeEnvironment.getApplication())

/** Opens TransitionClass on [code] and returns the result pages' intent it starts once the analysis is done. */
internal fun analyse(code: String): Intent {
    // setup() takes the activity through create, start and resume, so the analysis has begun when
    // this returns; its result arrives later, which is why the next line polls.
    val transition = Robolectric.buildActivity(TransitionClass::class.java, codeIntent(TransitionClass::class.java, code)).setup().get()
    var next: Intent? = null
    // nextStartedActivity removes the intent it returns from the queue, so the polled value is
    // kept in next and not read a second time.
    waitUntil { next = shadowOf(transition).nextStartedActivity; next != null }
    assertEquals(PagerActiviy::class.java.name, next!!.component!!.className)
    assertEquals(code, next!!.getStringExtra("produit_code"))
    return next!!
}

/**
 * Returns the view of the first attached fragment of type F; first throws if no fragment matches,
 * and requireView throws if that fragment has no view, so the pager must be set up before this is
 * called.
 */
internal inline fun <reified F : Fragment> PagerActiviy.page(): View =
    supportFragmentManager.fragments.first { it is F }.requireView()

/** The colour [word] is shown in within [view], or null if it is not coloured. */
internal fun colourOf(view: TextView, word: String): Int? {
    // A TextView holding a plain string has no spans, so an uncoloured text gives null here.
    val text = view.text as? Spanned ?: return null
    // Only the first occurrence is checked; in "sucre, porc, porc" the word starts at index 7, and
    // the spans there decide the result.
    val at = text.indexOf(word)
    if (at < 0) return null
    // If several colour spans cover the word, the last one returned wins; a word with no
    // ForegroundColorSpan gives null, which is what the cheese-with-coagulant case expects.
    return text.getSpans(at, at + word.length, ForegroundColorSpan::class.java).lastOrNull()?.foregroundColor
}

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Resolves a colour resource to its int so that it can be compared with span colours and
     * currentTextColor.
     */
    private fun colour(id: Int) = ContextCompat.getColor(app, id)

    @Before
    fun standIn() = OffStandIn.start()

    @Test
    fun productIsClassifiedStoredAndShown() {
        val intent = analyse("3760145210029")
        val stored = history().getHistoriqueItemWithNumber("3760145210029")
        assertEquals("Saucisson sec pur porc", stored.nom)
        // Status 1 is haram; the maps in the next test give all four: -1 unknown, 0 seems halal, 1
        // haram, 2 mushbooh.
        assertEquals(1, stored.statut)
        assertEquals("✦ porc", stored.explicationNotHalal)
        // The pager is built from the intent that the analysis itself produced, not from a new
        // one.
        val pager = Robolectric.buildActivity(PagerActiviy::class.java, intent).setup().get()
        val halal = pager.page<IsItHalalFragment>()
        assertEquals(app.getString(R.string.haram), halal.findViewById<TextView>(R.id.yes_or_no).text.toString())
        // The word "porc" must be red both in the not-halal list on the first page and in the full
        // ingredient list on the details page.
        assertEquals(colour(R.color.red_500), colourOf(halal.findViewById(R.id.not_halal_ingredients), "porc"))
        val details = pager.page<DetailsFragment>()
        assertEquals(colour(R.color.red_500), colourOf(details.findViewById(R.id.liste_ingredients_scan), "porc"))
        // a code in history opens its result pages at once, without a new analysis
        val again = Robolectric.buildActivity(TransitionClass::class.java, codeIntent(TransitionClass::class.java, "3760145210029")).setup().get()
        // There is no polling here: the pager intent is already queued right after setup, because
        // the code is found in the history.
        assertEquals(PagerActiviy::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun eachRuleGivesItsStatusTextColourAndColouredWords() {
        // Each status code gives one string and one colour; for example, 2 gives the mushbooh text
        // in orange_500 on both the status text and the title background.
        val statusText = mapOf(-1 to R.string.unknown, 0 to R.string.seems_halal, 1 to R.string.haram, 2 to R.string.mushbooh)
        val statusColour = mapOf(-1 to R.color.purple_300, 0 to R.color.green_500, 1 to R.color.red_500, 2 to R.color.orange_500)
        // code, status, the view and word that must be coloured, its colour
        val cases = listOf(
            listOf("3760145210012", 0, R.id.tv_labels, "halal", R.color.green_500),                          // halal label
            listOf("0076145210024", 2, R.id.doubtful_ingredients, "e471", R.color.orange_500),               // doubtful word
            listOf("3760145210074", -1, R.id.unknown_ingredients, "arôme naturel", R.color.purple_300),      // unknown word
            listOf("3760145210043", 1, R.id.not_halal_ingredients, app.getString(R.string.alcoholic_beverages_haram), R.color.red_500),
            listOf("3760145210050", 2, R.id.doubtful_ingredients, app.getString(R.string.rennet), R.color.red_500), // cheese
            listOf("0076145210048", 0, R.id.doubtful_ingredients, app.getString(R.string.rennet), null))      // cheese with coagulant
        // Each case is analysed, and its stored status, status text, text colour, title background
        // and coloured word are checked; the code is passed as the assertion message so that a
        // failure names the product.
        for (case in cases) {
            val code = case[0] as String
            val statut = case[1] as Int
            val intent = analyse(code)
            assertEquals(code, statut, history().getHistoriqueItemWithNumber(code).statut)
            val pager = Robolectric.buildActivity(PagerActiviy::class.java, intent).setup().get()
            val page = pager.page<IsItHalalFragment>()
            val status = page.findViewById<TextView>(R.id.yes_or_no)
            assertEquals(code, app.getString(statusText.getValue(statut)), status.text.toString())
            assertEquals(code, colour(statusColour.getValue(statut)), status.currentTextColor)
            assertEquals(code, colour(statusColour.getValue(statut)),
                (page.findViewById<View>(R.id.is_it_halal_title).background as ColorDrawable).color)
            // A null expected colour means the word must carry no colour span. The plain cheese
            // shows rennet in red although its status is 2 (mushbooh), while the cheese with a
            // coagulant leaves it uncoloured.
            assertEquals(code, (case[4] as Int?)?.let { colour(it) }, colourOf(page.findViewById(case[2] as Int), case[3] as String))
        }
        // the unknown product lists its doubtful word too; the cheese shows the rennet note under "Note"
        assertTrue(history().getHistoriqueItemWithNumber("3760145210074").explicationMashbooh.contains("glycérine"))
        // The cheese's doubtful explanation is exactly the rennet note behind a "✦ " prefix, while
        // the alcohol's not-halal explanation below has no prefix.
        val cheese = history().getHistoriqueItemWithNumber("3760145210050")
        assertEquals("✦ " + app.getString(R.string.may_contain_rennet), cheese.explicationMashbooh)
        val alcohol = history().getHistoriqueItemWithNumber("3760145210043")
        assertEquals(app.getString(R.string.alcoholic_beverages_haram), alcohol.explicationNotHalal)
        // Opened by code alone: the pager finds the cheese in the history that the loop filled,
        // and no analysis runs.
        val cheesePage = Robolectric.buildActivity(PagerActiviy::class.java, codeIntent(PagerActiviy::class.java, "3760145210050"))
            .setup().get().page<IsItHalalFragment>()
        // For this product, the title of the doubtful section shows the note string.
        assertEquals(app.getString(R.string.note), cheesePage.findViewById<TextView>(R.id.titre_douteux).text.toString())
    }

    @Test
    fun incompleteListIsUnknownAndOffersToEditIt() {
        val intent = analyse("3760145210067")
        val stored = history().getHistoriqueItemWithNumber("3760145210067")
        assertEquals(-1, stored.statut)
        // The incomplete list is stored as 0 in isIngredientsListCompleted, and the status stays
        // -1 (unknown).
        assertEquals(0, stored.isIngredientsListCompleted)
        val pager = Robolectric.buildActivity(PagerActiviy::class.java, intent).setup().get()
        // In place of ingredients, the details page shows the missing-list message.
        assertEquals(app.getString(R.string.list_ingredients_is_missing),
            pager.page<DetailsFragment>().findViewById<TextView>(R.id.liste_ingredients_scan).text.toString())
        // Building the pager raises the incomplete-list dialog; its second button must open
        // AddProductActivity in edit mode for this code.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.ingredients_list_incomplete), dialog.findViewById<TextView>(R.id.titre_dialog).text)
        dialog.findViewById<View>(R.id.btn_dialog_2).performClick()
        val add = shadowOf(pager).nextStartedActivity
        assertEquals(AddProductActivity::class.java.name, add.component!!.className)
        // Edit mode is used here, whereas a product that is not found at all opens the same screen
        // with PARAM_NEW.
        assertEquals(AllMyStatics.PARAM_EDIT, add.getStringExtra(AllMyStatics.PARAM_EDIT_OR_NEW))
        assertEquals("3760145210067", add.getStringExtra(AllMyStatics.PRODUCT_CODE))
    }

    @Test
    fun missingProductOffersToAddIt() {
        val code = "2000000000510"
        // No pager is started for a code with no product; instead a dialog appears once the
        // request returns, so the next line polls for it.
        val transition = Robolectric.buildActivity(TransitionClass::class.java, codeIntent(TransitionClass::class.java, code)).setup().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.produit_introuvable), dialog.findViewById<TextView>(R.id.titre_dialog).text)
        dialog.findViewById<View>(R.id.btn_dialog_2).performClick()
        // Idling the main looper runs any work left pending by the click before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val add = shadowOf(transition).nextStartedActivity
        assertEquals(AddProductActivity::class.java.name, add.component!!.className)
        assertEquals(AllMyStatics.PARAM_NEW, add.getStringExtra(AllMyStatics.PARAM_EDIT_OR_NEW))
        assertEquals(code, add.getStringExtra(AllMyStatics.PRODUCT_CODE))
        // The transition screen closes after handing over to AddProductActivity, and the unknown
        // code is never written to history.
        assertTrue(transition.isFinishing)
        assertFalse(history().hasItem(code))
    }

    @Test
    fun wordsWithABracketAfterNoSpaceAreColoured() {
        val code = "2000000000527"
        val noImage = "R.drawable.image_non_disponible"
        // The row is written straight into history, so no analysis runs. Each word has its
        // bracketed part attached with no space, and each colour list holds one such word followed
        // by the same fixed text.
        history().addToHistorique(HistoriqueObj(num = code, nom = "Brackets", imagePath = noImage, imagePathSmall = noImage, isIngredientsListCompleted = 1, statut = 1,
            ingredients = "sucre, gélatine(porc), e471(colza), arôme(vanille)", wordListToColorRed = "gélatine(porc)منال و أمال",
            wordListToColorOrange = "e471(colza)منال و أمال", wordListToColorGrey = "arôme(vanille)منال و أمال"))
        // The pager reads this row by its code alone.
        val pager = Robolectric.buildActivity(PagerActiviy::class.java, codeIntent(PagerActiviy::class.java, code)).setup().get()
        val list = pager.page<DetailsFragment>().findViewById<TextView>(R.id.liste_ingredients_scan)
        // Each word, bracket included, takes its list's colour: the red list gives red_500, the
        // orange list orange_500 and the grey list purple_300.
        assertEquals(colour(R.color.red_500), colourOf(list, "gélatine(porc)"))
        assertEquals(colour(R.color.orange_500), colourOf(list, "e471(colza)"))
        assertEquals(colour(R.color.purple_300), colourOf(list, "arôme(vanille)"))
    }

    @Test
    fun aFailedRequestClosesWithoutCallingTheProductMissing() {
        // OffStandIn is stopped before the activity starts, so the product request fails.
        OffStandIn.stop()
        val transition = Robolectric.buildActivity(TransitionClass::class.java, codeIntent(TransitionClass::class.java, "3760145210036")).setup().get()
        waitUntil { transition.isFinishing }
        // No dialog appears: a failed request is not reported as a missing product, and nothing is
        // stored.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(history().hasItem("3760145210036"))
    }
}
