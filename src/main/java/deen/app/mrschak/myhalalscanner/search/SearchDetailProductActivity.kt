/*
 * Fetches one product's record from the Open Food Facts API by the barcode passed in the launching
 * intent, then fills a detail screen with its name, image, brand, store, labels, traces and
 * ingredients. In onCreate the theme is picked from shared preferences, the ads and bottom
 * navigation are set up, and a connectivity probe runs with a timeout; if it fails, an offline
 * dialog is shown in place of the request. JsonTask shows a wait dialog, downloads and parses the
 * JSON on a background thread into the activity's String fields, and then reads those fields on
 * the UI thread to fill or hide each view. The wait dialog is created in onPreExecute and
 * dismissed either in onPostExecute or when instance state is saved.
 */
package deen.app.mrschak.myhalalscanner.search

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import dmax.dialog.SpotsDialog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class SearchDetailProductActivity : AppCompatActivity() {

    /**
     * Set to true only when the response's "status" equals 1; onPostExecute shows a toast when it
     * stays false.
     */
    private var productFound = false
    /**
     * Barcode read from the "produit_code" extra, inserted into the request URL, and saved and
     * restored under the key "lecode".
     */
    private var codeProduit: String = ""
    private var nomProduit: String = ""
    /**
     * Marker text rather than a real resource reference: onPostExecute only checks whether the
     * path contains "image_non_disponible" and, if so, loads the bundled unavailable-image
     * drawable.
     */
    private var imageProduitPath = "R.drawable.image_non_disponible"
    /**
     * Built in onPreExecute, so it is uninitialized until a request starts; onSaveInstanceState
     * checks isInitialized before touching it.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * These text fields are written by doInBackground and read by onPostExecute; an empty string
     * makes the matching view, and its title where there is one, hidden.
     */
    private var marque: String = ""
    private var origine: String = ""
    private var labels: String = ""
    private var listeIngredients: String = ""
    private var traces: String = ""
    private var genericName: String = ""
    private var store: String = ""


    //----------------------------------ON CREATE--
    @SuppressLint("ResourceAsColor")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the inflated layout uses the chosen style;
        // "mode_night" defaults to false, which gives the light theme.
        val sharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val modenight = sharedPreferences.getBoolean("mode_night", false) // si true = mode night
        if (modenight) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)

        }

        setContentView(R.layout.activity_search_detail_product)

        // Loads the banner into the layout's ad view, which exists only after setContentView.
        MyFunctions(this).showBannerAd(this, findViewById<AdView>(R.id.adView_search_details))

        MobileAds.initialize(this)
        // Interstitial loading starts here, in the background, while the screen is being built.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest)


        // Bottom navigation menu
        bottomNavigation()

        //on recupere le code produit transmis a l'activite
        val extras = intent.extras
        // Both non-null assertions throw if the activity is started without extras or without a
        // "produit_code" string.
        codeProduit = extras!!.getString("produit_code")!!

        // isConnected waits on a future, so this call can hold the UI thread for up to 5000 ms
        // before either branch runs.
        if (isConnected(5000)) {

            // execute runs onPreExecute on the UI thread, then doInBackground with this URL as
            // params[0], then onPostExecute back on the UI thread.
            JsonTask().execute(
                    "https://world.openfoodfacts.org/api/v0/product/$codeProduit.json"
            )

        } else {

            // The last argument joins the "pays" and "nom_produit" extras with "???", so the
            // values "x" and "y" become "x???y"; a missing extra appears as the text "null".
            var cdc = CustomDialogClass(
                    this,
                    getString(R.string.error_connextion),
                    getString(R.string.no_internet),
                    R.drawable.no_internet,
                    getString(R.string.cancel),
                    getString(R.string.try_again),
                    "serach",
                    extras.getString("pays") + "???" + extras.getString("nom_produit")
            )
            // A transparent window background leaves only the dialog's own layout visible.
            cdc.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            cdc.show()

        }

    }

    /**
     * Uses reflection on the private field "mShiftingMode"; if getDeclaredField throws, the
     * exception is swallowed before the loop runs, so no item is changed.
     */
    private fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            val shiftingMode = menuView::class.java.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            for (i in 0 until menuView.childCount) {
                // The cast assumes every child of the menu view is a BottomNavigationItemView.
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)
                // set once again checked value, so view will be updated
                item.setChecked(item.itemData!!.isChecked)
            }
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalAccessException) {
        }
    }

    private fun bottomNavigation() {
        // Shift mode is turned off before the listener is attached; the listener receives this
        // activity.
        disableShiftMode(findViewById<BottomNavigationView>(R.id.bottomNavigationView))
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener(BottomNavigationListener(this))
    }

    //DETECTE S'IL Y A INTERNET OU PAS
    //INTERNET TESTING
    private fun isConnected(timeOut: Int) : Boolean{
        // Stays null when the probe throws, fails or times out, which makes the method return
        // false.
        var inetAddress : InetAddress? = null
        val executor = Executors.newSingleThreadExecutor()
        try{

            // The probe runs on its own single thread; get waits at most timeOut milliseconds, so
            // 5000 gives a five-second limit.
            val future = executor.submit(ConnectivityCheck)
            inetAddress = future.get(timeOut.toLong(), TimeUnit.MILLISECONDS)
            future.cancel(true)


        }catch (e: java.lang.InterruptedException){
            e.printStackTrace()
        }catch (e: java.util.concurrent.ExecutionException){
            e.printStackTrace()
        }catch (e: java.util.concurrent.TimeoutException){
            e.printStackTrace()
        }
        // On timeout, cancel is skipped by the exception, and shutdownNow interrupts the
        // still-running probe thread.
        executor.shutdownNow()

        return  inetAddress != null
    }

    /**
     * Runs after onCreate, so the saved barcode replaces the one already read from the extras; the
     * assertion throws if "lecode" is absent.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        this.codeProduit = savedInstanceState.getString("lecode")!!
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("lecode", this.codeProduit)
        // le dialog n'existe que si la requete a ete lancee
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    //SETTEXT HTML METHOD
    fun setTextHTML(html: String): Spanned {
        // From API 24 the two-argument form with FROM_HTML_MODE_LEGACY is used; older versions
        // only have the single-argument form.
        val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {

            Html.fromHtml(html)
        }
        return result
    }

    //CLASS ENGLOBANT LES CONXIONS APPEL API -JSON --ASYNC TASK
    @SuppressLint("StaticFieldLeak")
    private inner class JsonTask : AsyncTask<String, String, String?>() {

        //PARTIE DEBUT
        override fun onPreExecute() {
            super.onPreExecute()
            // Built non-cancelable, so the user cannot dismiss it while the request is running.
            dialog =
                SpotsDialog.Builder().setContext(this@SearchDetailProductActivity).setMessage(R.string.please_wait).setCancelable(false).build()
            dialog.show()
        }

        //CORPS DE LA METHODE
        override fun doInBackground(vararg params: String): String? {
            //--------------------- appel api avec la connexion HTTP-------
            var connection: HttpURLConnection? = null
            var reader: BufferedReader? = null

            try {
                val url = URL(params[0])
                connection = url.openConnection() as HttpURLConnection
                connection.connect() // CONNEXION

                // For HTTP error statuses HttpURLConnection throws an IOException here, so the
                // method ends by returning null.
                val stream = connection.inputStream

                // On récupere la réponse quon stocke dans un BufferedReader
                reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))

                // lineSequence strips line breaks, so each line gets its newline back in the
                // buffer.
                val buffer = StringBuilder()
                for (line in reader.lineSequence()) {
                    buffer.append(line)
                    buffer.append("\n")
                }
                // Closing the reader again in finally has no further effect.
                reader.close()
                //---RECUPERATION DE LA VALEUR JSON asociée -----------

                val response = JSONObject(buffer.toString())

                // Parsing continues even when status is not 1. If "product" is absent, every field
                // keeps its default and onPostExecute tells the product was not found.
                if (response.getInt("status") == 1) {
                    productFound = true
                }


                // A missing or non-object "product" becomes an empty object, so every has check
                // below is false and the fields keep their defaults.
                val product = response.optJSONObject("product") ?: JSONObject()


                // Fallback order: "product_name", then the key named by the product_name_langue
                // string resource, then "product_name_en", then the unknown-name text.
                nomProduit = if (
                        (product.has("product_name"))
                ) {
                    product.getString("product_name")

                } else if ((product.has(getString(R.string.product_name_langue)))
                ) {
                    product.getString(getString(R.string.product_name_langue))

                } else if ((product.has("product_name_en"))
                ) {
                    product.getString("product_name_en")

                } else {
                    getString(R.string.nom_inconnu)
                }

                imageProduitPath = if (product.has("image_url")) {
                    product.getString("image_url")
                } else {
                    "R.drawable.image_non_disponible"
                }

                // brands_tags is read only when "brands" is missing. If it is missing or empty too,
                // the brand stays empty.
                if (product.has("brands")) {
                    marque = product.getString("brands")
                } else if (marque.isEmpty()) {
                    // optString(0) returns an empty string when the array is empty, and a missing
                    // array gives "" through the elvis operator.
                    marque = product.optJSONArray("brands_tags")?.optString(0) ?: ""
                }

                if (product.has("origins")) {
                    origine = product.getString("origins")
                }

                if (product.has("stores")) {
                    store = product.getString("stores")
                }

                if (product.has("labels")) {
                    labels = product.getString("labels")
                    // A space is added after each comma: "en:organic,en:halal" becomes
                    // "en:organic, en:halal".
                    labels = labels.replace(Regex(","), ", ")
                } else if (product.has("labels_tags")) {
                    val arrayLabel = product.getJSONArray("labels_tags")
                    if (arrayLabel.length() > 0) {
                        labels = Arrays.toString(Array(arrayLabel.length()) {
                            arrayLabel.get(it).toString()
                        })


                    }
                }
                if (labels.isNotEmpty()) {
                    // Traced from "en:organic, en:halal": replacing "en:" with a space gives "
                    // organic,  halal", and the ",\s*" rule then gives " organic, halal", leaving
                    // a leading space.
                    labels = labels.replace(Regex("en:"), " ")
                    labels = labels.replace(Regex("fr:"), "")
                    labels = labels.replace(Regex("de:"), "")
                    labels = labels.replace(Regex("es:"), "")
                    labels = labels.replace(Regex("fr:"), "")
                    labels = labels.replace(Regex("pt:"), "")
                    labels = labels.replace(Regex(",\\s*"), ", ")
                    labels = labels.replace(Regex("\\["), "")
                    labels = labels.replace(Regex("]"), "")
                }

                // getString returns the text "null" for a JSON null, hence the explicit check; the
                // language-specific key must be longer than one character, while the generic
                // "ingredients_text" only has to be non-empty.
                if (
                        (product.has(getString(R.string.ingredients_text_lang))) &&
                        ((product.getString(getString(R.string.ingredients_text_lang)).length) > 1) &&
                        (product.getString(
                                getString(R.string.ingredients_text_lang)
                        ) != "null")
                ) {
                    listeIngredients =
                            product.getString(this@SearchDetailProductActivity.getString(R.string.ingredients_text_lang))

                } else if (
                        (product.has("ingredients_text")) &&
                        ((product.getString("ingredients_text").length) > 0) &&
                        (product.getString(
                                "ingredients_text"
                        ) != "null")
                ) {
                    listeIngredients =
                            product.getString("ingredients_text")
                } else if (
                        (product.has("ingredients_text_en")) &&
                        ((product.getString("ingredients_text_en").length) > 1)
                ) {
                    // The remaining branches try the English, French, Spanish and Arabic keys in
                    // turn and need more than one character; if none matches, listeIngredients
                    // stays empty.
                    listeIngredients =
                            product.getString("ingredients_text_en")
                } else if (
                        (product.has("ingredients_text_en")) &&
                        ((product.getString("ingredients_text_en").length) > 1)
                ) {
                    listeIngredients =
                            product.getString("ingredients_text_en")
                } else if (
                        (product.has("ingredients_text_fr")) &&
                        ((product.getString("ingredients_text_fr").length) > 1)
                ) {
                    listeIngredients =
                            product.getString("ingredients_text_fr")

                } else if (
                        (product.has("ingredients_text_es")) &&
                        ((product.getString("ingredients_text_es").length) > 1)
                ) {
                    listeIngredients =
                            product.getString("ingredients_text_es")

                } else if (
                        (product.has("ingredients_text_ar")) &&
                        ((product.getString("ingredients_text_ar").length) > 1)
                ) {
                    listeIngredients =
                            product.getString("ingredients_text_ar")


                }
                if (product.has("traces")) {
                    // For example "en:milk,en:nuts" becomes "en:milk, en:nuts" and then "milk,
                    // nuts" once the prefixes are removed.
                    traces = product.getString("traces").replace(Regex(","), ", ")
                            .replace("en:", "")
                            .replace("fr:", "")
                            .replace("es:", "")
                            .replace("ar:", "")
                            .replace("al:", "")
                    traces = traces.replace(Regex("de:"), "")


                }
                if (product.has("generic_name")) {

                    genericName = product.getString("generic_name")
                }

                // The raw body is returned; onPostExecute only checks whether it is null.
                return buffer.toString()

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                // Runs on both success and failure, so the connection is released either way.
                connection?.run { disconnect() }
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            //------------------------ end appel api --------------
            return null
        }

        //-----VALEUR DE LA REPONSE-------------------------------------------------
        @SuppressLint("ResourceAsColor")
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Also runs when doInBackground returned null. In that case every field keeps its
            // default, the name is blank and the no-ingredients view is shown, under a message
            // telling the request failed or the product was not found.
            dialog.dismiss()
            // The toast appears only when status was not 1: a null result shows the
            // connection-error text, otherwise the not-found text.
            if (!productFound) Toast.makeText(this@SearchDetailProductActivity,
                if (result == null) R.string.error_connextion else R.string.produit_introuvable, Toast.LENGTH_LONG).show()



            val productName = findViewById<TextView>(R.id.nom_produit)
            productName.text = nomProduit

            // An empty store hides both the value view and its title.
            if (store.isEmpty()) {
                val store = findViewById<TextView>(R.id.tv_store)
                store.visibility = GONE

                val storeTitre = findViewById<TextView>(R.id.Store_titre)
                storeTitre.visibility = GONE

            } else {
                val store = findViewById<TextView>(R.id.tv_store)
                // The local val shadows the field, so the field is reached through the outer-class
                // qualifier; the same pattern is used for traces and marque.
                store.text = this@SearchDetailProductActivity.store

            }

            if (genericName.isEmpty()) {
                val geneticName = findViewById<TextView>(R.id.tv_genetic_name)
                geneticName.visibility = GONE

            } else {
                val geneticName = findViewById<TextView>(R.id.tv_genetic_name)
                geneticName.text = genericName

            }

            // Only the marker check decides the source: the bundled drawable, or the URL taken
            // from "image_url".
            if (imageProduitPath.contains("image_non_disponible")) {
                Picasso.with(applicationContext).load(R.drawable.image_unavailable)
                    .into(findViewById<ImageView>(R.id.image_produit))
            } else {
                Picasso.with(applicationContext).load(imageProduitPath)
                    .into(findViewById<ImageView>(R.id.image_produit))
            }

            if (traces.isEmpty()) {
                val tvTiteTraces = findViewById<TextView>(R.id.tv_titre_traces)
                tvTiteTraces.visibility = GONE

                val tvtraces = findViewById<TextView>(R.id.tv_traces)
                tvtraces.visibility = GONE
            } else {
                val traces = findViewById<TextView>(R.id.tv_traces)

                traces.text = this@SearchDetailProductActivity.traces

            }

            if (labels.isEmpty()) {
                val labeltvTile = findViewById<TextView>(R.id.labels_titre)
                labeltvTile.visibility = GONE
                val labeltv = findViewById<TextView>(R.id.tv_labels)
                labeltv.visibility = GONE
            } else {
                val labelTextView = findViewById<TextView>(R.id.tv_labels)
                // Labels are lowercased before the helpers are given the lowercase word "halal" to
                // color green and make bold.
                labelTextView.text = labels.lowercase(Locale.getDefault())
                // color et bold si la chaine contient Halal ou derivé
                val functions = MyFunctions(this@SearchDetailProductActivity)
                functions.colorWord(
                        labelTextView,
                        "halal",
                        R.color.green_500
                )
                functions.boldWord(labelTextView, "halal")
            }

            if (marque.isEmpty()) {
                val marque = findViewById<TextView>(R.id.tv_marque)
                marque.visibility = GONE
            } else {
                val marque = findViewById<TextView>(R.id.tv_marque)
                marque.text = this@SearchDetailProductActivity.marque

            }

            // Shown only when at least two characters long and not the literal "null"; otherwise
            // the placeholder view is shown.
            if (listeIngredients.length >= 2 && listeIngredients != "null") {
                // The ingredients text is rendered as HTML through setTextHTML, so markup in the
                // API text is interpreted.
                val ingredients = findViewById<TextView>(R.id.tv_liste_ingredients)

                ingredients.text = setTextHTML(listeIngredients)
            } else {
                // Only the placeholder is made visible; the ingredient list view keeps its layout
                // state.
                findViewById<TextView>(R.id.pas_dingredients).run {

                    visibility = VISIBLE
                }

            }

        }

    }
}
