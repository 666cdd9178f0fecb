/*
 * Maps the three bottom navigation items to activities and starts the chosen one from the given
 * activity, which stays on the back stack.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.scan.historic.HistoyiqueScanActivity

/**
 * The product detail's bottom navigation: the main menu, the search and the history.
 */
class BottomNavigationListener(private val activity: Activity) :
    BottomNavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // An unknown item id returns false before any intent is built, and the view then does not
        // mark that item as selected.
        val target = when (item.itemId) {
            R.id.nav_home -> MainActivity::class.java
            R.id.nav_search -> SearchMenu::class.java
            R.id.nav_history -> HistoyiqueScanActivity::class.java
            else -> return false
        }
        activity.startActivity(Intent(activity, target))
        return true
    }
}
