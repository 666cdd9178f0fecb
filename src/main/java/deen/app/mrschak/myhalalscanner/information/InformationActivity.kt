/*
 * Shows the information menu, starts a banner ad, and makes three cards open
 * InformationDetailActivity. Each card passes a layout resource and a title as the extras "layout"
 * and "title", which the detail screen reads back. setContentView must run before the findViewById
 * lookups, and setListeners relies on all three card ids being present in information_activity.
 */
package deen.app.mrschak.myhalalscanner.information

import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdView

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

class InformationActivity : BaseActivity(), View.OnClickListener {

    /**
     * Appelé lors de la création de l'activité.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.information_activity)
        setToolBarTitle(getString(R.string.information))

        val functions = MyFunctions(this)
        val adView = findViewById(R.id.adView_info_menu) as AdView
        // The ad view is looked up and cast without a null check, so this layout must contain
        // adView_info_menu.
        functions.showBannerAd(this, adView)

        setListeners()
    }


    private fun setListeners() {
        (findViewById(R.id.card_halal) as CardView).setOnClickListener(this)
        (findViewById(R.id.card_presure) as CardView).setOnClickListener(this)
        (findViewById(R.id.card_gelatin) as CardView).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Only the three cards registered in setListeners route here; any other id is ignored. The
        // halal card reuses the general information title rather than a title of its own.
        when(v.id) {
            R.id.card_gelatin ->
                startActivityWith(R.layout.information_gelatin,
                        getString(R.string.gelatin))
            R.id.card_halal ->
                startActivityWith(R.layout.information_halal,
                        getString(R.string.information))
            R.id.card_presure ->
                startActivityWith(R.layout.information_presure,
                        getString(R.string.the_rennet))
        }
    }

    private fun startActivityWith(layoutAPasser: Int, title: String) {
        // The extra keys "layout" and "title" must match the keys read by
        // InformationDetailActivity.onCreate, which fails if either extra is missing.
        val i = Intent(baseContext, InformationDetailActivity::class.java)
        i.putExtra("layout",layoutAPasser)
        i.putExtra("title",title)
        // makeSceneTransitionAnimation exists only from API 21, so older devices get a plain start
        // with no shared transition.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            startActivity(i, ActivityOptions
                    .makeSceneTransitionAnimation(this).toBundle())
        }else{
            startActivity(i)
        }
    }
}
