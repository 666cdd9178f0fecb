/*
 * Checks how SplashScreen opens the main menu and how it applies the language saved under the
 * PREFS keys langue_actuelle, langue_par_default and language_has_changed. The splash delays its
 * start by five seconds on the main looper, so the tests advance Robolectric's paused clock with
 * idleFor instead of waiting in real time. The splash changes the JVM default locale, so the
 * original locale is put back after each test.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val systemLocale = Locale.getDefault()
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    @Test
    fun splashOpensTheMainMenuAfterFiveSeconds() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // peek leaves the queue untouched; nothing has started before the delay passes.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun splashAppliesTheSavedLanguage() {
        prefs.edit().putBoolean("language_has_changed", true).putString("langue_actuelle", "es")
                .putString("langue_par_default", "en").commit()
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        // The activity's configuration, the JVM default locale and a string resolved through the
        // splash's resources all report es.
        assertEquals("es", splash.resources.configuration.locale.language)
        assertEquals("es", Locale.getDefault().language)
        assertEquals("Escanear un producto", splash.getString(R.string.main_scan))
        // the default follows the current choice
        assertEquals("es", prefs.getString("langue_par_default", null))
    }

    @Test
    fun withoutAChoiceSplashSavesTheSystemLanguage() {
        // language_has_changed is not set, so the stored langue_actuelle ar is replaced by the
        // system language fr, and the default is set to fr as well.
        Locale.setDefault(Locale.FRANCE)
        prefs.edit().putString("langue_actuelle", "ar").commit()
        Robolectric.buildActivity(SplashScreen::class.java).setup()
        assertEquals("fr", prefs.getString("langue_actuelle", null))
        assertEquals("fr", prefs.getString("langue_par_default", null))
    }

    @Test
    fun aPausedSplashOpensTheMainMenuOnceResumed() {
        val controller = Robolectric.buildActivity(SplashScreen::class.java).setup()
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        // While the splash is paused, the elapsed delay opens nothing.
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        controller.resume()
        // The main menu opens on resume, with no further clock advance.
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
