/*
 * Tests the history screen, HistoyiqueScanActivity, over two products that setup analyses with
 * analyse from AnalysisTest: newest-first order, reopening a product, swipe-to-delete with undo,
 * clearing everything, and lookups of absent entries. Time moves only when the main looper is
 * idled, and a swiped row is deleted from the database only once its snackbar has gone, so the
 * tests idle for set seconds. swipe turns a finger drag into MotionEvents sent to the
 * RecyclerView.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.scan.historic.HistoyiqueScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * screen and list are assigned in scanTwoProducts before every test.
     */
    private lateinit var screen: HistoyiqueScanActivity
    private lateinit var list: RecyclerView

    /** Scans the sausage, then the cookies, and opens the history. */
    @Before
    fun scanTwoProducts() {
        OffStandIn.start()
        // The order matters: the cookies are analysed second, so they come first in the
        // newest-first list.
        analyse("3760145210029")
        analyse("0076145210024")
        screen = Robolectric.buildActivity(HistoyiqueScanActivity::class.java).setup().get()
        list = screen.findViewById(R.id.my_recycler_view)
        // Idling for zero seconds runs the tasks already due on the main looper without moving the
        // clock.
        idle(0)
    }

    /**
     * idleFor moves the clock forward and runs every task due in that time, such as a snackbar's
     * timeout.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /**
     * Reads only the rows attached as children, from top to bottom.
     */
    private fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nom_produit).text.toString() }

    /**
     * The codes are sorted so that the comparison does not depend on the order the database
     * returns them in.
     */
    private fun codes() = history().getAllMyHistorique().map { it.num }.sorted()

    /** Drags row [row] across the list, as a finger does. */
    private fun swipe(row: Int) {
        val item = list.getChildAt(row)
        val y = item.top + item.height / 2f
        val start = SystemClock.uptimeMillis()
        // Every event shares the down time start and has the event time start + at, with no meta
        // state; y stays at the row's vertical centre.
        fun touch(action: Int, x: Float, at: Long) = list.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 5f, 0)
        // Ten moves of a tenth of the width each, 10 ms apart; with a width of 1000 they go to x
        // 105, 205 and so on up to 1005.
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, 5f + step * list.width / 10f, step * 10L)
        touch(MotionEvent.ACTION_UP, list.width.toFloat(), 110)
        // A second of idling lets the removal and any posted work finish before the list is read.
        idle(1)
    }

    @Test
    fun historyListsNewestFirstAndATapReopens() {
        // The title carries the number of stored products in brackets.
        assertEquals(screen.getString(R.string.history) + " (2)", screen.supportActionBar!!.title)
        assertEquals(listOf("Chocolate Chip Cookies", "Saucisson sec pur porc"), names())
        // Row 1 is the older product, the sausage; tapping it starts TransitionClass again with
        // that code.
        list.getChildAt(1).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, next.component!!.className)
        assertEquals("3760145210029", next.getStringExtra("produit_code"))
    }

    @Test
    fun swipeRemovesWithUndoAndDeletesOnceTheSnackbarIsGone() {
        swipe(0)
        assertEquals(listOf("Saucisson sec pur porc"), names())
        // Clicking the snackbar's action button undoes the swipe.
        screen.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        // After four seconds the undone row is back in the list and both codes are still stored.
        idle(4)
        assertEquals(listOf("Chocolate Chip Cookies", "Saucisson sec pur porc"), names())
        assertEquals(listOf("0076145210024", "3760145210029"), codes())
        swipe(0)
        // While the snackbar shows, the swiped row is gone from the list but still in the
        // database; only after idling past the snackbar is it deleted.
        assertEquals(listOf("0076145210024", "3760145210029"), codes())
        idle(4)
        assertEquals(listOf("Saucisson sec pur porc"), names())
        assertEquals(listOf("3760145210029"), codes())
    }

    @Test
    fun aSecondSwipeWhileTheFirstSnackbarShowsDeletesBoth() {
        swipe(0)
        // The second swipe on row 0 now hits the sausage while the first snackbar still shows;
        // both products end up deleted, and the empty history starts MainActivity.
        swipe(0)
        idle(4)
        assertTrue(codes().isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearAllEmptiesTheHistoryAfterConfirmation() {
        // The history_btn menu item only asks for confirmation; nothing is deleted until the
        // positive button is clicked.
        shadowOf(screen).clickMenuItem(R.id.history_btn)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, codes().size)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1)
        assertTrue(codes().isEmpty())
        assertEquals(screen.getString(R.string.history) + " (0)", screen.supportActionBar!!.title)
        assertEquals(0, list.childCount)
    }

    @Test
    fun aCodeOrNameNotInTheHistoryGivesABlankEntry() {
        // Lookups of an absent code or name return an entry with empty fields rather than null.
        assertEquals("", history().getHistoriqueItemWithNumber("2000000000510").nom)
        assertEquals("", history().getHistoriqueItemNamed("Not scanned").num)
    }
}
