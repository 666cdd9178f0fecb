/*
 * Picks the night or day theme for each screen from the private PREFS store before the activity is
 * created, and offers a shared prefs handle and a toolbar title setter to its subclasses.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Parent of the app's screens that have an action bar. Sets DarkTheme when the PREFS flag
 * "mode_night" is on, else LightTheme, before the subclass sets its content view.
 */
open class BaseActivity : AppCompatActivity() {

    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        if (prefs.getBoolean("mode_night", false)) setTheme(R.style.DarkTheme)
        else setTheme(R.style.LightTheme)
        // setTheme runs before super.onCreate because a theme set after the base class has created
        // the window would not reach views already styled.
        super.onCreate(savedInstanceState)
    }

    /**
     * The lateinit property already compiles to a JVM setter named setPrefs, so this function
     * takes another JVM name to avoid a signature clash.
     */
    @JvmName("assignPrefs")
    fun setPrefs(sharedPreferences: SharedPreferences) {
        prefs = sharedPreferences
    }

    fun setToolBarTitle(title: String) {
        supportActionBar?.title = title
    }
}
