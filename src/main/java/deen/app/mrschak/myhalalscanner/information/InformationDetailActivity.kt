/*
 * Shows one information page whose layout and toolbar title come from the launching intent's
 * extras. It picks a highlight color from the night-mode preference. For the gelatin layout with
 * the stored language "fr", it loads a web page into a WebView and hides the progress bar when
 * loading ends. Otherwise it gathers seventeen text views and colors selected words in them.
 */
package deen.app.mrschak.myhalalscanner.information

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.gms.ads.AdView

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

class InformationDetailActivity : BaseActivity() {

    /**
     * Holds a color resource id, not a resolved color value, and is passed as-is to
     * colorWordMultiple. It is set in onCreate before chargeHalalHaram reads it.
     */
    private var colorWord: Int = 0

    /**
     * Initialized only in chargeHalalHaram, so on the WebView path it stays unset and must not be
     * read.
     */
    private lateinit var textViewArray: ArrayList<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sheredPref = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // The following reads of prefs depend on this call having run first.
        setPrefs(sheredPref)

        val nightMode = prefs.getBoolean("mode_night",false)
        colorWord = if (nightMode) R.color.red_300 else R.color.red_600

        // The !! throws if the activity is started without extras, which is why
        // InformationActivity always supplies both keys.
        val bundle = intent.extras!!

        // The layout chosen by the caller must contain adView_info_menu, plus either webView and
        // mProgressBar or tv1 through tv17, because those views are cast without null checks.
        setContentView(bundle.getInt("layout"))
        setToolBarTitle(bundle.getString("title")!!)

        val functions = MyFunctions(this)
        val adView = findViewById(R.id.adView_info_menu) as AdView
        functions.showBannerAd(this, adView)

        // The default "manel" never equals "fr", so when no language is stored, the gelatin page
        // also falls through to the text layout.
        if(prefs.getString("langue_actuelle","manel")=="fr"
                && bundle.getInt("layout")==R.layout.information_gelatin) {
            val wv = findViewById(R.id.webView) as WebView
            wv.webViewClient = object : WebViewClient() {
                // Loads every clicked link inside this same WebView, and returning true tells the
                // WebView the navigation has been handled.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    view.loadUrl(url)
                    return true
                }

                // Can fire once per finished navigation. Hiding the progress bar again each time
                // has no further effect.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val p = findViewById(R.id.mProgressBar) as ProgressBar
                    p.visibility = View.GONE
                }
            }
            wv.loadUrl("https://feeds.example/chan-1/all_p1.html")
            val webSettings = wv.settings
            webSettings.javaScriptEnabled = true
        }else{

            chargeHalalHaram()
        }

    }

    /**
     * Calls colorWordMultiple once per token, each time over all collected views, so every
     * occurrence of each token gets colorWord.
     */
    private fun chargeHalalHaram() {
        val functions = MyFunctions(this)

        textViewArray = ArrayList()
        addTextViews()

        // Color the word Allah in the text
        functions.colorWordMultiple(textViewArray, "الله", colorWord)
        functions.colorWordMultiple(textViewArray, "لله", colorWord)
        functions.colorWordMultiple(textViewArray, "Allah", colorWord)
        // Also colors a single symbol character written as a Unicode escape.
        functions.colorWordMultiple(textViewArray, "\u2726", colorWord)
    }

    /**
     * The views are added in order tv1 to tv17, and each id must exist in the inflated layout.
     */
    private fun addTextViews() {
        textViewArray.add(findViewById(R.id.tv1) as TextView)
        textViewArray.add(findViewById(R.id.tv2) as TextView)
        textViewArray.add(findViewById(R.id.tv3) as TextView)
        textViewArray.add(findViewById(R.id.tv4) as TextView)
        textViewArray.add(findViewById(R.id.tv5) as TextView)
        textViewArray.add(findViewById(R.id.tv6) as TextView)
        textViewArray.add(findViewById(R.id.tv7) as TextView)
        textViewArray.add(findViewById(R.id.tv8) as TextView)
        textViewArray.add(findViewById(R.id.tv9) as TextView)
        textViewArray.add(findViewById(R.id.tv10) as TextView)
        textViewArray.add(findViewById(R.id.tv11) as TextView)
        textViewArray.add(findViewById(R.id.tv12) as TextView)
        textViewArray.add(findViewById(R.id.tv13) as TextView)
        textViewArray.add(findViewById(R.id.tv14) as TextView)
        textViewArray.add(findViewById(R.id.tv15) as TextView)
        textViewArray.add(findViewById(R.id.tv16) as TextView)
        textViewArray.add(findViewById(R.id.tv17) as TextView)
    }
}
