/*
 * Without OffStandIn.start(), analysing a barcode finishes TransitionClass without starting the
 * result pages and without storing the product.
 */
package deen.app.mrschak.myhalalscanner.scan

import deen.app.mrschak.myhalalscanner.waitUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanOfflineTest {
    @Test
    fun analysisClosesWithoutAConnection() {
        val transition = Robolectric.buildActivity(TransitionClass::class.java, codeIntent(TransitionClass::class.java, "3760145210029")).setup().get()
        // The failure arrives after setup, so the test polls until the activity is finishing.
        waitUntil { transition.isFinishing }
        assertNull(shadowOf(transition).nextStartedActivity)
        assertFalse(history().hasItem("3760145210029"))
    }
}
