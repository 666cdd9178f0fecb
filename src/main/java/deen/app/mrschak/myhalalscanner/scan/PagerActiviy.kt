/*
 * Shows a scanned product's result as three swipeable pages, but only when the product is already
 * in scan history. Otherwise it hands the same extras to TransitionClass and closes itself. The
 * theme comes from the stored night-mode flag and is set before any layout is inflated.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.fragments.AlternativesFragment
import deen.app.mrschak.myhalalscanner.scan.fragments.DetailsFragment
import deen.app.mrschak.myhalalscanner.scan.fragments.IsItHalalFragment

/**
 * The result pages of one product ("produit_code"): is it halal, details and alternatives. The
 * fragments read the product from history, so a code history lacks goes through TransitionClass,
 * which analyses it and opens this screen again.
 */
class PagerActiviy : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //CHANGE THEME
        if (getSharedPreferences("PREFS", Context.MODE_PRIVATE).getBoolean("mode_night", false)) {
            this.setTheme(R.style.DarkTheme)
        } else {
            this.setTheme(R.style.LightTheme)
        }

        // Both !! throw if the intent has no extras or no produit_code string.
        val codeProduit = intent.extras!!.getString("produit_code")!!
        if (!MyHistoriqueDatabaseHandler(this).hasItem(codeProduit)) {
            startActivity(Intent(this, TransitionClass::class.java).putExtras(intent.extras!!))
            finish()
            // The return skips building the pager for an activity that is already finishing.
            return
        }

        setContentView(R.layout.activity_pager)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.setPageTransformer(true, DepthPageTransformation())
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, while the pages
        // next to it stay started.
        viewPager.adapter = object : FragmentPagerAdapter(
            supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getCount(): Int = 3

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> IsItHalalFragment()
                1 -> DetailsFragment()
                else -> AlternativesFragment()
            }
        }
    }
}
