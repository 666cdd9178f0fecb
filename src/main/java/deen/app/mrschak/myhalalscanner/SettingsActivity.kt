/*
 * Settings screen that toggles night mode, picks the app language and clears the cache, storing
 * choices in the private "PREFS" preferences. The night-mode button flips "mode_night" and
 * restarts this activity with no animation. The apply menu item writes the chosen code to
 * "langue_actuelle", and when it differs from "langue_par_default" it sets "language_has_changed",
 * applies the locale and starts BeforeSplash. SplashScreen later reads these same keys to pick a
 * theme and locale.
 */
package deen.app.mrschak.myhalalscanner

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Toast
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import kotlinx.android.synthetic.main.activity_settings.*
import java.io.File

class SettingsActivity : BaseActivity() {
    /**
     * Set once a language change relaunches the app, so the handler skips going back to
     * MainActivity.
     */
    private var languageChanged = false
    private lateinit var editor: SharedPreferences.Editor
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content transitions must be requested before setContentView, so this block runs first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            setupWindowAnimations()
        }

        setContentView(R.layout.activity_settings)
        setToolBarTitle(getString(R.string.settings))
        prefs = getSharedPreferences("PREFS",Context.MODE_PRIVATE)
        editor= getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()

        // The label names the action the button will take, not the current state.
        if(prefs.getBoolean("mode_night",false)) btn_enable_darkmode.text = getString(R.string.disable)
        else btn_enable_darkmode.text = getString(R.string.enable)

        btn_enable_darkmode.setOnClickListener {
            if (!prefs.getBoolean("mode_night", false)) {
                editor.putBoolean("mode_night", true)
            } else {
                editor.putBoolean("mode_night", false)

            }
            // apply updates the in-memory preferences at once, so the restarted activity already
            // reads the new "mode_night" value.
            editor.apply()
            this.finish()
            //Au lieu de supprimer l'activité précédente puis la recréer, on supprime l'animation de la recréation
            this.overridePendingTransition(0, 0)
            // Restarting with the same intent runs onCreate again so the new mode takes effect.
            this.startActivity(this.intent)
            this.overridePendingTransition(0, 0)

        }

        var myFunctions=MyFunctions(this)
        myFunctions.showBannerAd(this,adView_settings)
        prefs = getSharedPreferences("PREFS",Context.MODE_PRIVATE)
        // Any stored value other than "fr", "ar" or "es" selects English, including the literal
        // fallback "langue_actuelle" when the key is absent.
        when(prefs.getString("langue_par_default", "langue_actuelle")){
            "fr" -> group_lang.check(R.id.fr)
            "ar" -> group_lang.check(R.id.ar)
            "es" -> group_lang.check(R.id.es)
            else-> group_lang.check(R.id.en)
        }

        clear_cache.setOnClickListener {
            deleteCache(this)
            Toast.makeText(this,getString(R.string.cache_cleared),Toast.LENGTH_LONG).show()
        }
    }

    override fun onBackPressed() {
        // MainActivity is started before this screen finishes, so going back always lands on it.
        startActivity(Intent(this,MainActivity::class.java))
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        editor= getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
        if(item.itemId==R.id.apply){
            // Radio buttons are checked in the order fr, ar, es, and anything else saves "en".
            if(fr.isChecked) editor.putString("langue_actuelle", "fr")
            else if (ar.isChecked) editor.putString("langue_actuelle", "ar")
            else if (es.isChecked) editor.putString("langue_actuelle", "es")
            else editor.putString("langue_actuelle", "en")
            editor.apply()

            // The two fallbacks differ, so a missing key counts as a change; with default "fr" and
            // chosen "ar" the app relaunches.
            if(prefs.getString("langue_par_default","123")!=prefs.getString("langue_actuelle","456")) {
                editor.putBoolean("language_has_changed",true)
                editor.apply()
                languageChanged=true
                var myFunctions=MyFunctions(this)
                myFunctions.setLocale(prefs.getString("langue_actuelle","en")!!)
                val intent = Intent(this, BeforeSplash::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                } else {
                    startActivity(intent)
                }
            }
        }
        // Any other item, or apply with an unchanged language, goes back to MainActivity.
        if (!languageChanged) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("ObsoleteSdkInt")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setupWindowAnimations() {
        // Both fades last 500 ms; enter decelerates, exit accelerates.
        val fade = Fade()
        fade.duration = 500
        fade.interpolator = DecelerateInterpolator()
        window.enterTransition = fade

        // Exit gets its own Fade, so enter keeps the decelerate interpolator.
        val fadeOut = Fade()
        fadeOut.duration = 500
        fadeOut.interpolator = AccelerateInterpolator()

        window.exitTransition = fadeOut
    }

    private fun deleteCache(context: Context) {
        // Any failure while deleting is swallowed, and the caller still shows the cleared toast.
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {}
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false; plain files
     * are deleted directly, and null or a path that is neither file nor directory returns false.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (child in children!!) {
                val success = deleteDir(File(dir,child))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else dir != null && dir.isFile && dir.delete()
    }
}
