/*
 * Exercises SettingsActivity under Robolectric through the shared preference file PREFS: dark
 * mode, language choice and clearing the cache. Each test builds the screen, acts on a view or on
 * the apply menu item, then checks the stored keys and the intents the screen recorded. next
 * builds each recorded target, so that screen's own theme and locale logic runs. Switching the
 * language changes the JVM-wide default locale, so the original locale is restored after each test
 * to keep later tests unaffected.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.RadioGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val systemLocale = Locale.getDefault()
    /**
     * Robolectric gives each test a fresh application, so this file starts empty unless the test
     * writes to it first.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    @After
    fun restoreLocale() = Locale.setDefault(systemLocale)

    private fun settings(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    /** Starts the next screen [from] started, checking its class. */
    private fun <T : android.app.Activity> next(from: android.app.Activity, screen: Class<T>): T {
        // Takes the intent off the queue, so the following call sees the next start.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    @Test
    fun darkModeFlipsTheFlagAndTheNextScreenTakesDarkTheme() {
        val light = settings()
        // With mode_night never written, the screen applies LightTheme.
        assertEquals(R.style.LightTheme, shadowOf(light).callGetThemeResId())
        val button = light.findViewById<Button>(R.id.btn_enable_darkmode)
        assertEquals("Enable", button.text)
        button.performClick()
        // The default false makes a missing write fail here as surely as a wrong value would.
        assertTrue(prefs.getBoolean("mode_night", false))
        // The click finishes this screen and starts a new one; it does not recreate the screen in
        // place.
        assertTrue(light.isFinishing)
        // the screen restarts itself with the dark theme, and so does every later screen
        val dark = next(light, SettingsActivity::class.java)
        assertEquals(R.style.DarkTheme, shadowOf(dark).callGetThemeResId())
        // Screens built afterwards also take DarkTheme, so the flag is read at creation by the
        // main menu and the splash, not only by settings.
        assertEquals(R.style.DarkTheme, shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).callGetThemeResId())
        assertEquals(R.style.DarkTheme, shadowOf(Robolectric.buildActivity(SplashScreen::class.java).setup().get()).callGetThemeResId())
        // a second click turns it off again
        dark.findViewById<Button>(R.id.btn_enable_darkmode).also { assertEquals("Disable", it.text) }.performClick()
        // The default true makes this assert catch a missing write as well as a wrong value.
        assertFalse(prefs.getBoolean("mode_night", true))
        assertEquals(R.style.LightTheme, shadowOf(next(dark, SettingsActivity::class.java)).callGetThemeResId())
    }

    @Test
    fun frenchRestartsThroughTheSplashAndTheMainMenuSpeaksFrench() {
        // Both keys start as en, so choosing French is a real change.
        prefs.edit().putString("langue_par_default", "en").putString("langue_actuelle", "en").commit()
        val settings = settings()
        settings.findViewById<RadioGroup>(R.id.group_lang).check(R.id.fr)
        shadowOf(settings).clickMenuItem(R.id.apply)
        assertEquals("fr", prefs.getString("langue_actuelle", null))
        assertTrue(prefs.getBoolean("language_has_changed", false))
        val restart = shadowOf(settings).nextStartedActivity
        // no way back to the old main menu
        assertNull(shadowOf(settings).nextStartedActivity)
        assertEquals(BeforeSplash::class.java.name, restart.component!!.className)
        val before = Robolectric.buildActivity(BeforeSplash::class.java, restart).setup().get()
        assertTrue(before.isFinishing)
        val intent = shadowOf(before).peekNextStartedActivity()
        // The flags must be exactly these two, so the splash opens as the root of a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val splash = next(before, SplashScreen::class.java)
        // The splash waits five seconds on the main looper before opening the menu; idleFor moves
        // the paused clock past that delay.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        val main = next(splash, MainActivity::class.java)
        // The French button text shows that the new locale reached the resources of a screen built
        // after the restart.
        assertEquals("Scanner un produit", main.findViewById<Button>(R.id.btn_scan).text)
        // Once the splash has run, the default language follows the current choice.
        assertEquals("fr", prefs.getString("langue_par_default", null))
    }

    @Test
    fun theSavedLanguageIsCheckedAndApplyingItAgainGoesBackToTheMainMenu() {
        // With es stored as both the current and the default language, the radio group preselects
        // es, and applying it changes nothing.
        prefs.edit().putString("langue_par_default", "es").putString("langue_actuelle", "es").commit()
        val settings = settings()
        assertEquals(R.id.es, settings.findViewById<RadioGroup>(R.id.group_lang).checkedRadioButtonId)
        shadowOf(settings).clickMenuItem(R.id.apply)
        // No change means no language_has_changed flag; the screen only finishes and opens the
        // main menu.
        assertFalse(prefs.getBoolean("language_has_changed", false))
        assertTrue(settings.isFinishing)
        next(settings, MainActivity::class.java)
    }

    @Test
    fun clearCacheEmptiesTheCacheDirectory() {
        val settings = settings()
        // The file sits in a subdirectory, so the test also checks that clearing reaches below the
        // top level.
        val file = File(File(settings.cacheDir, "picasso-cache").apply { mkdirs() }, "image").apply { writeText("x") }
        File(settings.cacheDir, "top").writeText("y")
        settings.findViewById<Button>(R.id.clear_cache).performClick()
        assertFalse(file.exists())
        // File.list() returns null when the directory itself is gone, so isNullOrEmpty accepts
        // both an emptied and a removed cache directory.
        assertTrue(settings.cacheDir.list().isNullOrEmpty())
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
    }
}
