/*
 * Tests ScanActivity: manual barcode entry, refusal of invalid codes, decoded camera barcodes
 * handed to the activity, and scanner settings that persist. Each test builds a fresh activity
 * with scanner(). Private fields of ScanActivity and of the library's BarcodeView are read by
 * reflection to reach the popup menu and the decode handler. Settings are kept in the "PREFS"
 * shared preferences and read back by the next ScanActivity.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import deen.app.mrschak.myhalalscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private fun scanner() = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

    /** Types [code] in the manual entry field and presses enter. */
    private fun type(scan: ScanActivity, code: String) {
        // Enter is sent as a key-down followed by a key-up on the field after its text has been
        // set.
        val field = scan.findViewById<EditText>(R.id.quickView_searchByBarcode)
        field.setText(code)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    private fun popup(scan: ScanActivity) =
        ScanActivity::class.java.getDeclaredField("popup").apply { isAccessible = true }.get(scan) as PopupMenu

    /**
     * The BarcodeView inside the DecoratedBarcodeView holds the camera settings that the tests
     * check.
     */
    private fun barcodeView(scan: ScanActivity) = scan.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView

    @Test
    fun typedCodeOpensTheAnalysis() {
        val scan = scanner()
        // nothing scanned within 15 s: the manual entry opens by itself
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.quickView_searchByBarcode).visibility)
        type(scan, "3760145210029")
        val next = shadowOf(scan).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, next.component!!.className)
        assertEquals("3760145210029", next.getStringExtra("produit_code"))
        // A typed code closes the scanner, whereas a decoded barcode leaves it open.
        assertTrue(scan.isFinishing)
    }

    @Test
    fun shortCodesAndBookPrefixesAreRefused() {
        val scan = scanner()
        // Both codes get the same refusal toast: the first is too short and the second is refused
        // for its prefix.
        for ((i, code) in listOf("12", "9781234567897").withIndex()) {
            type(scan, code)
            // The toast count grows by one for each refused code, so it equals i + 1.
            assertEquals(i + 1, ShadowToast.shownToastCount())
            assertEquals(scan.getString(R.string.txtBarcodeNotValid), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(scan).nextStartedActivity)
        }
        assertFalse(scan.isFinishing)
    }

    @Test
    fun decodedBarcodeOpensTheAnalysisOnce() {
        val scan = scanner()
        // the scanner hands a decoded barcode to the activity's callback through its result handler
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler")
            .apply { isAccessible = true }.get(barcodeView(scan)) as Handler
        fun decode(code: String) {
            val result = BarcodeResult(Result(code, null, null, BarcodeFormat.EAN_13), null)
            // sendToTarget only queues the decode-succeeded message carrying the result; idling
            // the main looper delivers it.
            Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget()
            shadowOf(Looper.getMainLooper()).idle()
        }
        decode("0076145210024")
        val next = shadowOf(scan).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, next.component!!.className)
        assertEquals("0076145210024", next.getStringExtra("produit_code"))
        assertFalse(scan.isFinishing)
        // the same barcode seen again while the scanner stays open is not analysed twice
        decode("0076145210024")
        // A second decode of the same barcode starts nothing while the scanner stays open.
        assertNull(shadowOf(scan).nextStartedActivity)
    }

    @Test
    fun flashBeepAndAutofocusChoicesAreSaved() {
        val scan = scanner()
        scan.findViewById<View>(R.id.toggle_flash).performClick()
        scan.findViewById<View>(R.id.button_more).performClick()
        val menu = popup(scan).menu
        // Turns beep on, turns autofocus off and switches the camera, in that order, through the
        // popup menu's actions.
        menu.performIdentifierAction(R.id.toggleBeep, 0)
        menu.performIdentifierAction(R.id.toggleAutofocus, 0)
        menu.performIdentifierAction(R.id.toggleCamera, 0)
        // After the camera switch, the requested camera id is 1.
        assertEquals(1, barcodeView(scan).cameraSettings.requestedCameraId)
        val prefs = scan.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // The choices are saved under the keys "flash", "ring" and "focus"; each default is the
        // opposite of the expected value, so a missing key fails the test.
        assertTrue(prefs.getBoolean("flash", false))
        assertTrue(prefs.getBoolean("ring", false))
        assertFalse(prefs.getBoolean("focus", true))
        // the next scanner starts with them
        val again = scanner()
        val flash = shadowOf(again.findViewById<ImageView>(R.id.toggle_flash).drawable)
        // The new scanner's flash button starts with the ic_flash_on image.
        assertEquals(R.drawable.ic_flash_on, flash.createdFromResId)
        assertTrue(popup(again).menu.findItem(R.id.toggleBeep).isChecked)
        assertFalse(popup(again).menu.findItem(R.id.toggleAutofocus).isChecked)
        assertFalse(barcodeView(again).cameraSettings.isAutoFocusEnabled)
    }
}
