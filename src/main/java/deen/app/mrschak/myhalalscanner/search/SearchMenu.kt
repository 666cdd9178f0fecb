/*
 * Shows a search screen where the user picks a country and types a product name, then opens the
 * product list screen with both values. onCreate sets the layout, toolbar title, preferences and
 * banner ad. It then fills pays from the country picker and keeps it updated. Finally it wires
 * both the Enter key and the search button to searchFor. searchFor reads pays and the text field
 * at call time and passes them as extras. pays is assigned before either listener is attached, so
 * no search can read it unset.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.ads.AdView
import com.hbb20.CountryCodePicker
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import java.util.Locale

class SearchMenu : BaseActivity() {

    /**
     * Lowercased country code from the picker, for example "FR" becomes "fr"; Locale.ROOT keeps
     * the lowercasing independent of the device language.
     */
    private lateinit var pays: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_menu)


        val title = getString(R.string.search)
        setToolBarTitle(title)

        val prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        setPrefs(prefs)



        //Affichage publicité
        val myFunctions = MyFunctions(this)
        val adView = findViewById<AdView>(R.id.adView_search_menu)
        myFunctions.showBannerAd(this, adView)


        //position du pays
        pays = findViewById<CountryCodePicker>(R.id.country_code_picker).selectedCountryNameCode.lowercase(Locale.ROOT)
        // Without this listener, a country changed after the screen opens would not reach the
        // search.
        findViewById<CountryCodePicker>(R.id.country_code_picker).setOnCountryChangeListener { pays =
            findViewById<CountryCodePicker>(R.id.country_code_picker).selectedCountryNameCode.lowercase(
                Locale.ROOT
            )
        }





        //Lancer la recherche avec enter
        findViewById<EditText>(R.id.edittext_nom_produit).setOnKeyListener(object : View.OnKeyListener {
            // Only Enter on key-up starts a search and consumes the event; every other key returns
            // false so the EditText handles it.
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                //If the keyevent is a key-up event on the "enter" button
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Acting on key-up alone means one press gives one search rather than one for
                    // down and one for up.
                    if (event.action == KeyEvent.ACTION_UP) {
                        searchFor()

                        return true
                    }
                }
                return false
            }
        })

        //Lancer la recherche avec le bouton
        val btnSearch = findViewById<Button>(R.id.button_search)
        btnSearch.setOnClickListener { searchFor()}
    }

    /**
     * The query is read when searchFor runs, so an empty field is sent as an empty string.
     */
    private fun searchFor() {

        val intent = Intent(this, SearchListOfProductsActivity::class.java)
        val bundle = Bundle()
        // The list screen receives the country under "pays" and the query under "nom_produit".
        bundle.putString("pays", pays)
        bundle.putString("nom_produit", findViewById<EditText>(R.id.edittext_nom_produit).text.toString() )
        intent.putExtras(bundle)

        // The scene transition needs API 21, so older devices start the screen without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        } else {
            startActivity(intent)
        }
    }
}
