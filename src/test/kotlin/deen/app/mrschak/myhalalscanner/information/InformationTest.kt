/*
 * Checks the information pages. Each card on InformationActivity opens InformationDetailActivity
 * with its own title and the TextViews tv1 to tv17, in which every "Allah" must be coloured.
 * allahColours finds each occurrence and looks for a ForegroundColorSpan covering exactly that
 * range, giving 0 where there is none. An uncoloured or partly coloured word therefore makes the
 * list differ from an all-red list. The last test calls MyFunctions' colouring methods directly on
 * plain TextViews.
 */
package deen.app.mrschak.myhalalscanner.information

import android.content.Context
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InformationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Clicks [card] on the information menu and builds the page it opens. */
    private fun open(card: Int): InformationDetailActivity {
        val menu = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
        menu.findViewById<View>(card).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(InformationDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(InformationDetailActivity::class.java, intent).setup().get()
    }

    /** The colours of the spans over each "Allah" in [text]. */
    private fun allahColours(text: CharSequence): List<Int> {
        // A text without spans is not Spanned, so every occurrence in it yields 0.
        val spanned = text as? Spanned
        // range.last is inclusive, so last + 1 is the span's end: an "Allah" at 0 needs a span
        // running from 0 to 5.
        return Regex("Allah").findAll(text).map { m ->
            spanned?.getSpans(m.range.first, m.range.last + 1, ForegroundColorSpan::class.java)
                    ?.firstOrNull { spanned.getSpanStart(it) == m.range.first && spanned.getSpanEnd(it) == m.range.last + 1 }
                    ?.foregroundColor ?: 0
        }.toList()
    }

    /**
     * The views are looked up by name through getIdentifier, so every page must hold all seventeen
     * of them.
     */
    private fun texts(page: InformationDetailActivity) =
            (1..17).map { page.findViewById<TextView>(page.resources.getIdentifier("tv$it", "id", page.packageName)).text }

    @Test
    fun eachCardOpensItsPageWithItsTitleAndAllahColoured() {
        val red = app.getColor(R.color.red_600)
        for ((card, title) in listOf(R.id.card_halal to R.string.information, R.id.card_presure to R.string.the_rennet,
                R.id.card_gelatin to R.string.gelatin)) {
            val page = open(card)
            assertEquals(app.getString(title), page.supportActionBar!!.title)
            val colours = texts(page).flatMap { allahColours(it) }
            // Requiring at least one occurrence stops the equality below from passing on a page
            // without the word.
            assertTrue(colours.isNotEmpty())
            assertEquals(colours.map { red }, colours)
        }
    }

    @Test
    fun darkModeColoursInLighterRedAndFrenchGelatinShowsTheWebPage() {
        // Dark mode and French are stored before any screen is built, since the pages read these
        // keys when created.
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("mode_night", true).putString("langue_actuelle", "fr").commit()
        val colours = texts(open(R.id.card_halal)).flatMap { allahColours(it) }
        // In dark mode the word is coloured red_300 instead of red_600.
        assertEquals(colours.map { app.getColor(R.color.red_300) }, colours)
        val gelatin = open(R.id.card_gelatin)
        assertEquals("https://feeds.example/chan-1/all_p1.html",
                shadowOf(gelatin.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // No text on the French gelatin page is Spanned, so nothing on it is coloured.
        assertTrue(texts(gelatin).none { it is Spanned })
    }

    @Test
    fun colourWordMarksEveryExactOccurrence() {
        val red = app.getColor(R.color.red_600)
        val views = arrayListOf("lait de lait", "Lait", "la", "aaa").map { TextView(app).apply { text = it } }
        // colorWordMultiple colours the word in every view of the list: "lait" matches at 0 and at
        // 8 in "lait de lait".
        MyFunctions(app).colorWordMultiple(ArrayList(views), "lait", R.color.red_600)
        // colorWord on a single view finds "aa" in "aaa" at 0 and again at 1.
        MyFunctions(app).colorWord(views[3], "aa", R.color.red_600)
        // Each span is checked for red and reduced to its start and end, sorted by start because
        // getSpans does not promise an order.
        val spans = views.map { v ->
            (v.text as Spanned).let { t -> t.getSpans(0, t.length, ForegroundColorSpan::class.java)
                    .map { assertEquals(red, it.foregroundColor); t.getSpanStart(it) to t.getSpanEnd(it) }.sortedBy { it.first } }
        }
        // case-sensitive, nothing in a shorter text, overlapping occurrences each coloured
        assertEquals(listOf(listOf(0 to 4, 8 to 12), listOf(), listOf(), listOf(0 to 2, 1 to 3)), spans)
    }
}
