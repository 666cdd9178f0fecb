/*
 * Runs under Robolectric with native graphics and saves the app's first two screens as PNG files.
 * It starts the manifest's launcher activity and moves the main looper's clock past the splash
 * wait. It then builds whichever activity the splash started and saves that screen too.
 */
package deen.app.mrschak.myhalalscanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's start on this machine, where Robolectric is its host: launches the launcher activity of the
 * real manifest, lets the splash delay pass and writes a PNG of each screen to target/start/. Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        OffStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // idleFor moves the simulated clock forward, so delayed runnables posted within that span
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        screenshot(splash, "1-splash")
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        // nextStartedActivity is the intent the splash passed to startActivity. If none was
        // started it is null, and reading its component then fails the test.
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        screenshot(main, "2-" + main.javaClass.simpleName)
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // coerceAtLeast(1) is needed because createBitmap rejects a zero width or height, which a
        // view that has not been laid out would give.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.dir"), "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
