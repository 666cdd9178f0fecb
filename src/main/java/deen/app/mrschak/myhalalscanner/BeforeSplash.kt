/*
 * Launches SplashScreen as the root of a new, empty task and closes at once, so it never shows a
 * screen of its own.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Started after a language change: starts SplashScreen afresh, clearing the back stack, so that
 * its chargeLang applies the saved language.
 */
class BeforeSplash : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, SplashScreen::class.java)
        // CLEAR_TASK only takes effect together with NEW_TASK; together they finish every activity
        // already in the task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
