/*
 * Drives the main menu under Robolectric, which records every intent an activity starts instead of
 * opening a screen. Each test clicks a button on the MainActivity and reads the intent that click
 * recorded. open checks that intent's target class, then builds that screen from the same intent,
 * so the new screen's setup runs with the extras it would really get. startedScreen drains every
 * recorded start and keeps the last one that names a component. The camera test uses it to show
 * that nothing opened while the permission was pending or refused.
 */
package deen.app.mrschak.myhalalscanner

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import deen.app.mrschak.myhalalscanner.classes.AllMyStatics
import deen.app.mrschak.myhalalscanner.information.InformationActivity
import deen.app.mrschak.myhalalscanner.scan.ScanActivity
import deen.app.mrschak.myhalalscanner.scan.historic.HistoyiqueScanActivity
import deen.app.mrschak.myhalalscanner.search.SearchMenu
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * setup() runs create, start and resume. JUnit makes a new instance of the test class for each
     * test, so every test gets a fresh menu with an empty start queue.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Clicks [button] and builds the screen it starts, which must be [screen]. */
    private fun open(button: Int, screen: Class<out android.app.Activity>) {
        main.findViewById<View>(button).performClick()
        // nextStartedActivity removes the intent from the queue, so each call to open checks the
        // intent of its own click and not one left by an earlier click.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        Robolectric.buildActivity(screen, intent).setup()
    }

    /** The app screen started last, if any (the permission dialog is not one). */
    private fun startedScreen() = generateSequence { shadowOf(main).nextStartedActivity }
            .mapNotNull { it.component?.className }.lastOrNull()

    @Test
    fun eachButtonOpensItsScreen() {
        assertEquals(main.getString(R.string.app_name), main.supportActionBar!!.title)
        open(R.id.btn_search, SearchMenu::class.java)
        open(R.id.btn_history, HistoyiqueScanActivity::class.java)
        open(R.id.btn_information, InformationActivity::class.java)
        open(R.id.btn_settings, SettingsActivity::class.java)
    }

    @Test
    fun scanOpensOnlyWithTheCameraPermission() {
        main.findViewById<View>(R.id.btn_scan).performClick()
        // The first click only asks for the camera permission, so no screen with a component may
        // have been started.
        assertNull(startedScreen())
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(AllMyStatics.MY_PERMISSIONS_REQUEST_CAMERA, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // refused: nothing opens
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // After a denial the queue still holds no started screen.
        assertNull(startedScreen())
        // granted: the scanner opens, and later clicks open it at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The granted result starts the scanner straight from the callback, with no second click.
        assertEquals(ScanActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        open(R.id.btn_scan, ScanActivity::class.java)
        // assertSame shows that the later click made no new permission request: the last recorded
        // request is still the first one.
        assertSame(request, shadowOf(main).lastRequestedPermission)
    }
}
