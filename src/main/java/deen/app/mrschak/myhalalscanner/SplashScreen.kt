/*
 * Splash screen that picks the light or dark theme and logo from "mode_night", runs the logo and
 * text animations, syncs language preferences and starts MainActivity after 5 s. The pause and
 * launchMissed flags tie the delayed launch to the lifecycle: if the delay ends while the activity
 * is paused, the launch is recorded and run from onPostResume instead. chargeLang either applies a
 * previously chosen language or records the system language as both default and current.
 */
package deen.app.mrschak.myhalalscanner

import android.animation.Animator
import android.animation.AnimatorInflater
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import kotlinx.android.synthetic.main.activity_splashscreen.*
import java.util.Locale

class SplashScreen: AppCompatActivity() {
    private lateinit var  prefs: SharedPreferences
    /**
     * True while paused; mLaunchTask checks it to decide whether it may start MainActivity now.
     */
    private var pause=true
    private var launchMissed=false
    /**
     * Starts MainActivity only if the activity is not paused when the 5 s delay ends. Otherwise
     * the next resume starts it.
     */
    private val mLaunchTask = {
        val intent = Intent(this@SplashScreen, MainActivity::class.java)
        if(!pause){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                val options = ActivityOptions.makeSceneTransitionAnimation(this@SplashScreen)
                startActivity(intent, options.toBundle())
            } else {
                startActivity(intent)
            }
        } else launchMissed = true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("PREFS",Context.MODE_PRIVATE)
        // The theme must be set before setContentView so the layout inflates with it.
        if(prefs.getBoolean("mode_night",false)) setTheme(R.style.DarkTheme)
        else setTheme(R.style.LightTheme)

        setContentView(R.layout.activity_splashscreen)
            if(prefs.getBoolean("mode_night",false))  Picasso.with(this).load(R.drawable.logo_insanyya_darkmode).into(splash)
             else  Picasso.with(this).load(R.drawable.logo).into(splash)

        val set: Animator? = AnimatorInflater.loadAnimator(this, R.animator.alpha_in_out)
        set?.apply {
            setTarget(splash)
            start()
        }

        val set2: Animator? = AnimatorInflater.loadAnimator(this, R.animator.alpha_n_scale)
        set2?.apply {
            setTarget(icon_app)
            // The icon animation waits 1 s, so it follows the splash fade.
            startDelay = 1000
            start()
        }

        val bottomToTop = AnimationUtils.loadAnimation(this, R.anim.push_down)
        iv_app_name.startAnimation(bottomToTop)
        val topToBottom = AnimationUtils.loadAnimation(this, R.anim.push_up)
        ayat_splash.startAnimation(topToBottom)
        sourat_ayat.startAnimation(topToBottom)

        val handler = Handler()
        pause = false
        chargeLang()
        // Handler() binds to the main thread's looper here, so the launch runs on the UI thread
        // after 5000 ms.
        handler.postDelayed(mLaunchTask, 5000)

    }

    override fun onPostResume() {
        super.onPostResume()
        pause = false
        // Runs a launch that came due while paused, clearing the flag first so it runs once.
        if (launchMissed) {
            launchMissed = false
            mLaunchTask()
        }
    }

    override fun onPause() {
        super.onPause()
        pause = true
    }

    private fun chargeLang(){
        val editor = getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
        val prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)

        // Once Settings has marked a change, the stored language wins over the system one.
        if(prefs.getBoolean("language_has_changed",false)){
            var myFunctions=MyFunctions(this)
            myFunctions.setLocale(prefs.getString("langue_actuelle","en")!!)
        }
        else{
            val systemLocale = Locale.getDefault()
            // Keeps the first two characters of the locale string, e.g. "fr_FR" gives "fr".
            editor.putString("langue_par_default", systemLocale.toString().substring(0,2))
            editor.putString("langue_actuelle", systemLocale.toString().substring(0,2))
            editor.apply()
        }

        // After a change, current may differ from default; e.g. default "en" and current "ar" sets
        // default to "ar", so Settings compares the next choice against it.
        if(prefs.getString("langue_par_default","123")!=prefs.getString("langue_actuelle","456")) {
            editor.putString("langue_par_default", prefs.getString("langue_actuelle",""))
            editor.apply()
        }
    }
}
