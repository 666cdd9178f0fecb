/*
 * Turns a scanned barcode into a saved halal verdict and then opens the product pager. onCreate
 * loads the keyword lists from a bundled JSON asset. It then either opens PagerActiviy at once
 * when the history database already holds the code, or starts JsonTask against the Open Food Facts
 * product API. JsonTask checks the network, then downloads and normalises the product fields on a
 * background thread, writing them straight into the activity's fields while its progress callbacks
 * move the StepView along. Its onPostExecute, on the UI thread, classifies the product into the
 * statut code and explanation strings, stores one HistoriqueObj and opens the pager, or shows a
 * not-found dialog, or closes the screen when offline.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.shuhart.stepview.StepView
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All working state lives in mutable fields of the activity instance: JsonTask fills them in
 * doInBackground and reads them in onPostExecute. The string and list fields start empty and are
 * appended to during one run, so one instance handles one product.
 */
class TransitionClass : AppCompatActivity() {
    /**
     * Created in onCreate for the cache lookup, and created again in onPostExecute just before the
     * insert.
     */
    private lateinit var dataBaseHistoric: MyHistoriqueDatabaseHandler
    /**
     * Set true once the host lookup succeeds, and back to false on an IOException or JSONException
     * during the download. onPostExecute closes the screen when it is false.
     */
    private var isConnection = false
    /**
     * 1 when the product's states string lacks "ingredients-to-be-completed", 0 otherwise. It is
     * saved with the history record.
     */
    private var isIngredientsListCompleted = 0
    /**
     * Set true in onPostExecute for cheese categories. When it is still true and statut is 0 after
     * the keyword scans, verifyCheese runs. The vegan/vegetarian branch clears it before the
     * cheese test can set it again.
     */
    private var verifyRennet = false
    /**
     * Raw text of halal_keywords.json, filled by loadJSONFromAsset. It stays empty if the asset
     * cannot be read.
     */
    private var json = ""
    /**
     * Four-step progress view built in setupStepView; JsonTask advances it by index.
     */
    private lateinit var stepView: StepView
    /**
     * Parsed keyword asset. fillKeyWords reads its Halal, Alcool, Mushbooh and Unknown arrays, so
     * it must be assigned before that call.
     */
    private lateinit var obj: JSONObject
    //qui sont forbidden sans aucun doute
    private var keywordsHaram: ArrayList<String> = ArrayList()
    //qui sont douteux
    private var keywordsMushbooh: ArrayList<String> = ArrayList()
    /**
     * Filled from the asset's Unknown array. A match in the ingredients sets statut to -1.
     */
    private var keywordsUnknownStatus: ArrayList<String> = ArrayList()
    /**
     * Matched haram words shown to the user, trimmed of one leading and one trailing space, with
     * "♦ " turned into an apostrophe. The list is deduplicated at the end of verifyIngredients and
     * joined into explicationNotHalal.
     */
    private var listOfWordsNotHalalToDisplay: ArrayList<String> =
        ArrayList()
    /**
     * Matched words, each followed by the fixed Arabic-script separator shared by all the ToColor
     * fields, saved in the history record. Unlike the display list, it can hold the same word more
     * than once.
     */
    private var listOfWordsNotHalalToColorRed: String = ""
    /**
     * Doubtful, unknown and trace words follow the same pairing. A display list is deduplicated
     * and turned into an explanation string, and a color string holds the words each followed by
     * the separator.
     */
    private var listOfWordsDoubtfulToDisplay: ArrayList<String> = ArrayList()
    private var listOfWordsDoubtfulToColor: String = ""
    private var listOfWordsUnknownToDisplay: ArrayList<String> = ArrayList()
    private var listOfWordsUnknownToColor: String = ""
    private var listOfWordsTracesTodisplay: ArrayList<String> = ArrayList()
    private var listOfWordsTracesToColor: String = ""
    /**
     * Verdict code saved with the record. It is 1 for a haram keyword in the ingredients or an
     * alcoholic category, and 2 for a doubtful match, a haram word in the traces or possible
     * animal rennet. It is -1 for an unknown keyword or an incomplete ingredient list, and 0 when
     * none of these apply or when the labels contain "halal".
     */
    private var statut = 0
    /**
     * Built at the end of verifyIngredients from the deduplicated display lists.
     * explicationNotHalal instead gets a fixed string for alcoholic categories.
     */
    private var explicationNotHalal: String = ""
    private var explicationDouteux: String = ""
    private var explicationUnknown: String = ""
    private var explicationTraces: String = ""
    /**
     * Barcode from the "produit_code" extra. It is used in the API URL, as the history key, and
     * passed on to PagerActiviy.
     */
    private var codeProduit = ""
    private var nomProduit = ""
    private var genericName: String = ""
    /**
     * Image URLs from the product JSON, or IMAGE_NOT_FOUND when the key is absent.
     */
    private var imageProduitPath = ""
    private var imageProduitPathSmall = ""
    private var imageIngredientsPath = ""
    private var category: String = ""
    private var categoryHiearchy: String = ""
    /**
     * Raw categories_hierarchy tags in order; category is built from it by index.
     */
    private var categoryHiearchyArray: ArrayList<String> = ArrayList()
    private var country: String = ""
    /**
     * Ingredient text used for matching. It is filtered by MyFunctions.filter, padded with one
     * space on each side and passed through enleverFauxPositifs, so keywords can be matched as "
     * word ".
     */
    private var listeIngredients = ""
    /**
     * Display copy of the filtered ingredient text, taken before the padding and the
     * enleverFauxPositifs step.
     */
    private var ingredientsForScreen: String = ""
    /**
     * tracesForScreen keeps the comma-separated display form, while traces holds the
     * space-separated form used for matching.
     */
    private var tracesForScreen: String = ""
    private var traces = ""
    private var labels = ""
    private var marque = ""
    /**
     * The default is one empty element. A product without additive tags therefore yields a single
     * separator in additifsString, and vitaminsString becomes a single space.
     */
    private var additifs: Array<String> = arrayOf("")
    private var vitamins: Array<String> = arrayOf("")
    private var additifsString: String = ""
    private var vitaminsString: String = ""
    /**
     * Set only when the API status is 1. With a connection but no product, onPostExecute shows the
     * not-found dialog.
     */
    private var productFound: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //CHANGE THEME
    var sharedPreferences : SharedPreferences = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // The theme is applied before setContentView so the layout inflates with it. mode_night
        // defaults to false, which gives the light theme.
        if (sharedPreferences.getBoolean("mode_night", false)) {
            this.setTheme(R.style.DarkTheme)
        } else  {
            this.setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.activity_transition_class)
        // Both the extras bundle and the "produit_code" string are required; a missing one throws
        // at its !! operator.
        val bundleArguments = intent.extras!!

        setupStepView()

        codeProduit = bundleArguments.getString("produit_code")!!
        //Creat Database instance
        dataBaseHistoric = MyHistoriqueDatabaseHandler(this@TransitionClass)
        //Connect with JSON file and fill KeyWords Arraylists
        loadJSONFromAsset()
        // A parse failure is only logged, and obj is then left unassigned for fillKeyWords.
        try {
            obj = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Keywords are loaded before either branch, though in this activity only the download path
        // uses them.
        fillKeyWords()

        //VERIFY IF PRODUCT FIND IN DATABASE.IF DONT FIND  ==>>  DOWNLOAD FROM URL
        if(dataBaseHistoric.hasItem(codeProduit)){

            //SEND DATA TO OTHERS CLASSES USING BUNDLE
            val bundle = Bundle()
            // A cached product skips the download and classification entirely. Only the barcode
            // travels to the pager, and this activity is not finished here.
            val intent = Intent(this@TransitionClass, PagerActiviy::class.java)
            bundle.putString("produit_code", codeProduit)
            intent.putExtras(bundle)
            startActivity(intent)
        }  else {
            // The barcode is inserted into the URL path unchanged. The task holds only a weak
            // reference to this activity, and its callbacks check it before touching any view.
            JsonTask(this@TransitionClass).execute("https://world.openfoodfacts.org/api/v0/product/${codeProduit}.json")
        }
    }

    /**
     * Sets the four step labels and the system's short animation time. Step indices 0 to 3 follow
     * the list order: JsonTask moves to index 1 after the connection check and to 2 once a product
     * is found.
     */
    private fun setupStepView() {

        stepView = findViewById<StepView>(R.id.step_view)
        stepView.state
            .animationType(2)
            .steps(
                listOf(
                    getString(R.string.connection),
                    getString(R.string.product_search),
                    getString(R.string.details),
                    getString(R.string.search_alternatives)
                )
            )
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit()
    }

    /**
     * JsonTask is a nested, non-inner class, so it carries no implicit reference to the activity
     * and reaches it only through its WeakReference.
     */
    companion object {
        /**
         * Stored as the image path when a product lacks an image key. It is this literal text, not
         * a resolved drawable id.
         */
        private const val IMAGE_NOT_FOUND = "R.drawable.image_non_disponible"
        //get a product info from url using HTTP and konvert the response (jsonObjet) to jsonObj
        private class JsonTask(context: TransitionClass) :
            AsyncTask<String, String, String?>() {
            /**
             * Count of completed stages, raised on the background thread right before each
             * publishProgress. onProgressUpdate reads this field rather than the published value.
             */
            var step = 0
            /**
             * Lets the task avoid keeping a closed activity alive. Every callback returns early
             * when the activity is gone or finishing.
             */
            private val activityReference: WeakReference<TransitionClass> = WeakReference(context)

            override fun onPreExecute() {
                super.onPreExecute()

                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return

                // Fades the step view in with the alpha_in animator before the background work
                // starts.
                val anim = AnimatorInflater.loadAnimator(activity, R.animator.alpha_in)
                anim?.setTarget(activity.stepView)
                anim?.start()
            }

            override fun onProgressUpdate(vararg values: String?) {
                super.onProgressUpdate(*values)

                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return
            // Moves the step view to the current counter with animation, for example to index 2
            // after the product is found.
            activity.stepView.go(step, true)
            }

            /**
             * Runs every network and parsing step off the UI thread and writes the results
             * directly into the activity's fields. The return value is always null, and
             * onPostExecute reads the fields instead. Without a host lookup within 5000 ms nothing
             * is downloaded and isConnection stays false.
             */
            override fun doInBackground(vararg params: String): String? {

                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return null

                if (activity.isConnected(5000)) {
                    publishProgress((++step).toString())
                    activity.isConnection = true
                    var connection: HttpURLConnection? = null
                    var reader: BufferedReader? = null

                    try {
                        // params[0] is the API URL built in onCreate.
                        val url = URL(params[0])
                        connection = url.openConnection() as HttpURLConnection
                        connection.connect()

                        reader = connection.inputStream.bufferedReader()
                        val builder = StringBuilder()
                        // The whole response body is read into memory line by line, with each
                        // line's newline added back, before it is parsed as one JSON object.
                        reader.lineSequence().forEach { builder.append(it).append("\n") }

                        val jObjetRacine = JSONObject(builder.toString())

                        // Any status other than 1 leaves productFound false, which onPostExecute
                        // treats as not found.
                        if (jObjetRacine.getInt("status") == 1) {
                            publishProgress((++step).toString())
                            activity.productFound = true

                            val jObjetProduit = jObjetRacine.getJSONObject("product")

                            // The name falls back from product_name to the key named by the
                            // product_name_langue resource, then product_name_en and
                            // product_name_fr, and finally the localized unknown-name string.
                            if (jObjetProduit.has("product_name")) {
                                activity.nomProduit = jObjetProduit.getString("product_name")
                            } else if (jObjetProduit.has(activity.getString(R.string.product_name_langue))) {
                                activity.nomProduit =
                                    jObjetProduit.getString(activity.getString(R.string.product_name_langue))
                            } else if (jObjetProduit.has("product_name_en")) {
                                activity.nomProduit =
                                    jObjetProduit.getString("product_name_en")
                            } else if (jObjetProduit.has("product_name_fr")) {
                                activity.nomProduit =
                                    jObjetProduit.getString("product_name_fr")
                            } else {
                                activity.nomProduit =
                                    activity.getString(R.string.nom_inconnu)
                            }

                            if (jObjetProduit.has("image_url")) {
                                activity.imageProduitPath = jObjetProduit.getString("image_url")
                            } else {
                                activity.imageProduitPath = IMAGE_NOT_FOUND
                            }

                            if (jObjetProduit.has("image_small_url")) {
                                activity.imageProduitPathSmall =
                                    jObjetProduit.getString("image_small_url")
                            } else {
                                activity.imageProduitPathSmall =
                                    IMAGE_NOT_FOUND
                            }

                            if (jObjetProduit.has("image_ingredients_url")) {
                                activity.imageIngredientsPath =
                                    jObjetProduit.getString("image_ingredients_url")
                            } else {
                                activity.imageIngredientsPath =
                                    IMAGE_NOT_FOUND
                            }

                            // A brands string wins. Otherwise the first brands_tags entry is used,
                            // and optString gives an empty string for an empty array. marque
                            // starts empty, so the isEmpty test passes on this path.
                            if (jObjetProduit.has("brands")) {
                                activity.marque = jObjetProduit.getString("brands")
                            } else if (activity.marque.isEmpty()) {
                                if (jObjetProduit.has("brands_tags")) {
                                    activity.marque = jObjetProduit.getJSONArray("brands_tags").optString(0)
                                }
                            }

                            // Each tag but the last gets its own ", " suffix before
                            // Arrays.toString adds brackets and a further ", " between elements. A
                            // labels_tags array that is present but empty leaves labels empty and
                            // skips the plain labels key.
                            if (jObjetProduit.has("labels_tags")) {
                                val labels = jObjetProduit.getJSONArray("labels_tags")
                                if (labels.length() > 0) {
                                    val labe = arrayOfNulls<String>(labels.length())
                                    for (i in 0 until labels.length()) {
                                        if (i < labels.length() - 1) {
                                            labe[i] = labels[i].toString() + ", "
                                        } else {
                                            labe[i] = labels[i].toString()
                                        }
                                    }
                                    activity.labels = Arrays.toString(labe)
                                }
                            } else if (jObjetProduit.has("labels")) {
                                activity.labels = jObjetProduit.getString("labels")
                            }

                            // For example, tags ["en:organic","fr:bio"] first read "[en:organic, ,
                            // fr:bio]". Comma widening, prefix removal and bracket removal give "
                            // organic,  ,  bio", and the final comma merges leave " organic,
                            // bio". Only "en:" becomes a space; the other prefixes are removed
                            // outright.
                            activity.labels = activity.labels.replace(",".toRegex(), ", ")
                            activity.labels = activity.labels.replace("en:".toRegex(), " ")
                            activity.labels = activity.labels.replace("fr:".toRegex(), "")
                            activity.labels = activity.labels.replace("de:".toRegex(), "")
                            activity.labels = activity.labels.replace("es:".toRegex(), "")
                            activity.labels = activity.labels.replace("fr:".toRegex(), "")
                            activity.labels = activity.labels.replace("it:".toRegex(), "")
                            activity.labels = activity.labels.replace("pt:".toRegex(), "")
                            activity.labels = activity.labels.replace("\\[".toRegex(), "")
                            activity.labels = activity.labels.replace("]".toRegex(), "")
                            activity.labels = activity.labels.lowercase(Locale.getDefault())

                            activity.labels = activity.labels.replace(",  ,", ",")
                            activity.labels = activity.labels.replace(", ,", ",")
                            activity.labels = activity.labels.replace(",,", ",")

                            // The key named by the ingredients_text_lang resource is preferred,
                            // then ingredients_text, then the en, fr, es and ar variants.
                            // org.json's getString renders a JSON null as the text "null", hence
                            // the "null" checks on the first two. If none qualifies,
                            // listeIngredients stays empty.
                            if (jObjetProduit.has(activity.getString(R.string.ingredients_text_lang))
                                && jObjetProduit.getString(activity.getString(R.string.ingredients_text_lang)).length > 1
                                && jObjetProduit.getString(activity.getString(R.string.ingredients_text_lang)) != "null"
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString(activity.getString(R.string.ingredients_text_lang))
                            } else if (jObjetProduit.has("ingredients_text")
                                && jObjetProduit.getString("ingredients_text").isNotEmpty()
                                && jObjetProduit.getString("ingredients_text") != "null"
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text")
                            } else if (jObjetProduit.has("ingredients_text_en")
                                && jObjetProduit.getString("ingredients_text_en").length > 1
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text_en")
                            } else if (jObjetProduit.has("ingredients_text_en")
                                && jObjetProduit.getString("ingredients_text_en").length > 1
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text_en")
                            } else if (jObjetProduit.has("ingredients_text_fr")
                                && jObjetProduit.getString("ingredients_text_fr").length > 1
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text_fr")
                            } else if (jObjetProduit.has("ingredients_text_es")
                                && jObjetProduit.getString("ingredients_text_es").length > 1
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text_es")
                            } else if (jObjetProduit.has("ingredients_text_ar")
                                && jObjetProduit.getString("ingredients_text_ar").length > 1
                            ) {
                                activity.listeIngredients =
                                    jObjetProduit.getString("ingredients_text_ar")
                            }
                            // Built with the activity as context and used for both filter and
                            // enleverFauxPositifs on the same ingredient text.
                            val myFunctions = MyFunctions(activity)

                            activity.listeIngredients =
                                myFunctions.filter(activity.listeIngredients)

                            // Order matters here. "&quot;" is turned into a quote before "&"
                            // becomes "and", or it would read "andquot;". "mono e " is parked as
                            // "%%%%%%%" so that the " e " to " e" join leaves it alone. For
                            // example "acide e 330" becomes "acide e330".
                            activity.ingredientsForScreen= activity.listeIngredients
                                .replace(":", ": ")
                                .replace("&quot;","\"")
                                .replace("mono e ","%%%%%%%")
                                .replace(" e ", " e")
                                .replace("%%%%%%%","mono e ")
                                .replace("(e ", "(e")
                                .replace("&","and")
                                .replace("  ", " ")
                                .replace("' ", "'")
                                .replace("ediglicéridos","e diglicéridos")
                                .replace("edigliceridi","e digliceridi")

                            // Generic name falls back from the localized resource key through the
                            // plain, en, fr, es and ar keys, and stays empty when none exists.
                            if (jObjetProduit.has(activity.getString(R.string.generic_name_lang))) {
                                    activity.genericName = jObjetProduit.getString(activity.getString(R.string.generic_name_lang))
                            } else if (jObjetProduit.has("generic_name")) {
                                activity.genericName = jObjetProduit.getString("generic_name")
                            } else if (jObjetProduit.has("generic_name_en")) {
                                activity.genericName = jObjetProduit.getString("generic_name_en")
                            } else if (jObjetProduit.has("generic_name_fr")) {
                                activity.genericName = jObjetProduit.getString("generic_name_fr")
                            } else if (jObjetProduit.has("generic_name_es")) {
                                activity.genericName = jObjetProduit.getString("generic_name_es")
                            }  else if (jObjetProduit.has("generic_name_ar")) {
                                activity.genericName = jObjetProduit.getString("generic_name_ar")
                            }

                            //TRACES
                            if (jObjetProduit.has("traces_tags")) {
                                // For example, ["en:nuts","en:sesame-seeds"] joins to "en:nuts,
                                // en:sesame-seeds" and loses its prefixes as "nuts, sesame-seeds".
                                // tracesForScreen then becomes "nuts, sesame seeds".
                                val traces = jObjetProduit.getJSONArray("traces_tags")
                                var tracesSt = ""
                                for (i in 0 until traces.length()) {
                                    if (i == 0)  {
                                        tracesSt += traces[i]
                                    } else {
                                        tracesSt += ", " + traces[i]

                                    }
                                }

                                tracesSt = tracesSt.lowercase(Locale.getDefault())
                                tracesSt = tracesSt.replace("en:", "")
                                tracesSt = tracesSt.replace("fr:", "")
                                tracesSt = tracesSt.replace("es:", "")
                                tracesSt = tracesSt.replace("ar:", "")
                                tracesSt = tracesSt.replace("al:", "")
                                tracesSt = tracesSt.replace("de:", "")
                                tracesSt = tracesSt.replace("it:", "")
                                activity.traces = tracesSt
                            if(activity.traces.isNotEmpty()){
                                activity.tracesForScreen = activity.traces.substring(0,activity.traces.length).replace(", ,", ",").replace("-", " ")
                        }
                            }
                            // The matching form turns commas, hyphens and dots into spaces and
                            // adds a leading space, so the example becomes " nuts  sesame seeds".
                            if (activity.traces.isNotEmpty()) {
                                activity.traces = activity.traces.lowercase(Locale.getDefault())
                                activity.traces = activity.traces.replace(",", " ")
                                activity.traces = activity.traces.replace("-", " ")
                                activity.traces = activity.traces.replace(".", " ")
                                activity.traces = " " + activity.traces
                            }

                            // These steps run even without traces. On an empty string each step
                            // leaves it empty, and after the block above there are no commas left
                            // to widen.
                            activity.traces = activity.traces.lowercase(Locale.getDefault())
                            activity.traces = activity.traces.replace(",", ", ")
                            activity.traces = activity.traces.replace("en:", "")
                            activity.traces = activity.traces.replace("fr:", "")
                            activity.traces = activity.traces.replace("es:", "")
                            activity.traces = activity.traces.replace("ar:", "")
                            activity.traces = activity.traces.replace("al:", "")
                            activity.traces = activity.traces.replace("de:", "")

                            // additives_original_tags is preferred over additives_tags, and each
                            // tag such as "en:e330" becomes "E330". With neither key, or an empty
                            // array, additifs keeps its one-element default.
                            var additifsJabro: JSONArray? = null
                            if (jObjetProduit.has("additives_original_tags")) {
                                additifsJabro =
                                    jObjetProduit.getJSONArray("additives_original_tags")
                            } else if (jObjetProduit.has("additives_tags")) {
                                additifsJabro = jObjetProduit.getJSONArray("additives_tags")
                            }

                            if (additifsJabro != null && additifsJabro.length() > 0) {
                                activity.additifs = Array(additifsJabro.length()) { "" }
                                for (m in 0 until additifsJabro.length()) {
                                    activity.additifs[m] = additifsJabro[m].toString()
                                    activity.additifs[m] = activity.additifs[m].replace("en:e", "E")
                                }
                            }

                            // Without vitamin tags the additive array must not be read as vitamins.
                            if (jObjetProduit.has("vitamins_tags")) {
                                additifsJabro =
                                    jObjetProduit.getJSONArray("vitamins_tags")
                            } else additifsJabro = null

                            // Each vitamin tag loses its "en:" prefix and its hyphens, so
                            // "en:vitamin-c" becomes "vitamin c".
                            if (additifsJabro != null && additifsJabro.length() > 0) {
                                activity.vitamins = Array(additifsJabro.length()) { "" }
                                for (m in 0 until additifsJabro.length()) {
                                    activity.vitamins[m] = additifsJabro[m].toString()
                                    activity.vitamins[m] =
                                        activity.vitamins[m].replace("en:", "").replace("-", " ")
                                }
                            }
                            // The single space on each end lets the " word " matching in
                            // verifyIngredients hit the first and last ingredients as well. Only a
                            // padded text longer than 3 characters (at least two characters of
                            // content) goes through enleverFauxPositifs, whose first result
                            // replaces the list, with traces passed alongside.
                            activity.listeIngredients = " " + activity.listeIngredients
                            activity.listeIngredients = activity.listeIngredients + " "
                            if (activity.listeIngredients.length > 3) {
                                activity.listeIngredients =
                                    myFunctions.enleverFauxPositifs(activity.listeIngredients, activity.traces)[0]
                            }

                            // optString yields an empty string when states is missing, which
                            // counts as complete. A later haram match, alcoholic category or halal
                            // label overrides this -1. The doubtful, trace and rennet checks act
                            // only while statut is 0, so they keep it.
                            val states: String = jObjetProduit.optString("states")
                            if (states.contains("ingredients-to-be-completed")) {
                                activity.statut = -1
                                activity.isIngredientsListCompleted = 0
                            } else {
                                activity.isIngredientsListCompleted = 1
                            }

                            // Each additive is followed by the separator, so ["E330","E471"] gives
                            // E330, separator, E471, separator.
                            for (s in activity.additifs.indices) {
                                activity.additifsString =
                                    activity.additifsString + activity.additifs[s] + "منال و أمال"
                            }

                            // Each vitamin is followed by a space, so ["vitamin c"] gives "vitamin
                            // c ". The Mushbooh check looks for a keyword plus one space in this
                            // string.
                            for (s in activity.vitamins.indices) {
                                activity.vitaminsString =
                                    activity.vitaminsString + activity.vitamins[s] + " "
                            }

                            // category ends up as a comma-terminated list without language
                            // prefixes; categoryHiearchy keeps the raw tags, space-separated. For
                            // example ["en:dairies","en:cheeses"] gives category
                            // "dairies,cheeses,". A product without categories keeps both empty.
                            for (c in 0 until (jObjetProduit.optJSONArray("categories_hierarchy")?.length() ?: 0)) {
                                activity.categoryHiearchyArray.add(
                                    jObjetProduit.getJSONArray(
                                        "categories_hierarchy"
                                    ).getString(c)
                                )
                                // categoryHiearchy is rebuilt as a space, the previous value, a
                                // space and the new tag. ["en:dairies","en:cheeses"] therefore
                                // gives "  en:dairies" and then "   en:dairies en:cheeses".
                                activity.categoryHiearchy = " " + activity.categoryHiearchy + " " + jObjetProduit.getJSONArray(
                                    "categories_hierarchy"
                                )[c]
                                activity.category = activity.category + activity.categoryHiearchyArray[c].replace(
                                    "en:",
                                    ""
                                )
                                    .replace("es:", "").replace("fr:", "") + ","
                            }

                            // Hyphens become spaces before the "non alcoholic" swap. A tag like
                            // "en:non-alcoholic-beverages" ends as "en:gazouz beverages" and no
                            // longer contains the "alcoholic" that onPostExecute marks as haram.
                            activity.categoryHiearchy =
                                activity.categoryHiearchy.replace("-", " ")
                            activity.categoryHiearchy = activity.categoryHiearchy.replace(
                                "non alcoholic",
                                "gazouz"
                            )
                            //vérifier le pays
                            if (jObjetProduit.has("countries")) {
                                // The raw countries string is saved as is; it is not normalised
                                // like labels or traces.
                                activity.country = jObjetProduit.getString("countries")
                            }

                        }

                    } catch (e: MalformedURLException) {
                        // MalformedURLException is caught before its parent IOException and leaves
                        // isConnection true. productFound is then still false, so onPostExecute
                        // shows the not-found dialog.
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Handled as offline: the screen closes, with no "not found" and no save.
                        activity.isConnection = false
                    } catch (e: JSONException) {
                        // A parse failure, even one after productFound was set, also counts as
                        // offline, so the partly filled fields are not saved.
                        e.printStackTrace()
                        activity.isConnection = false
                    } finally {
                        // Runs on every outcome of the try, including a found product, so the
                        // connection and reader are released before onPostExecute.
                        connection?.disconnect()
                        try {
                            reader?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                return null
            }

            /**
             * Runs on the UI thread after doInBackground and picks one of three outcomes from
             * isConnection and productFound. It either classifies, saves and opens the pager,
             * shows the not-found dialog, or closes the screen.
             */
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return

                if (activity.isConnection) {
                    if (activity.productFound) {
                        //verifier si l'indication halal est affiche (est-ce quil contient l'element halal en anglais ou en francais)
                        if (!activity.labels.lowercase(Locale.getDefault()).contains("halal")) {
                            //la category doit etre en anglais
                            if (activity.categoryHiearchy.lowercase(Locale.getDefault())
                                    .contains("alcoholic")
                            ) {
                                // Without a halal label, an "alcoholic" category gives statut 1
                                // with a fixed explanation and skips the keyword scan entirely.
                                activity.statut = 1
                                activity.explicationNotHalal =
                                    activity.getString(R.string.alcoholic_beverages_haram)
                            } else {
                                //verfier si le produit est vegetarien ou vegan =>               si oui remplacer (rennet pas forcement diler en animaux) ==> cette fonction  desactive rennetVerifier.
                                if (activity.labels.lowercase(Locale.getDefault())
                                        .contains("vegan")
                                    || activity.labels.lowercase(Locale.getDefault())
                                        .contains("vegetarian")
                                    || activity.labels.lowercase(Locale.getDefault())
                                        .contains("végétarien")
                                    || activity.labels.lowercase(Locale.getDefault())
                                        .contains("végétalien")
                                ) {
                                    // For vegan or vegetarian labels, "enzyme", "présure" and
                                    // "rennet" are renamed "renveg", which makes verifyCheese skip
                                    // the product and keeps those words out of keyword matches.
                                    activity.listeIngredients = activity.listeIngredients
                                        .replace("enzyme", "renveg")
                                        .replace("présure", "renveg")
                                        .replace("rennet", "renveg")
                                    activity.verifyRennet = false
                                }
                                // Some category names are rewritten so they fall in or out of the
                                // cheese test. "double cream cheeses" becomes "cheeses" and
                                // escapes the "cream cheeses" exclusion, while "cheese sauces"
                                // becomes "sauce" and drops out. For example,
                                // "dairies,cheeses,hard cheeses," sets verifyRennet.
                                val categoryToCheck = activity.category.lowercase(Locale.getDefault())
                                    .replace("cheese sauces", "sauce")
                                    .replace("au fromage", " ")
                                    .replace("double cream cheeses", "cheeses")
                                    .replace("olives et fromage", "olives")
                                    .replace("-", " ").lowercase(Locale.getDefault())

                                //categorical verif
                                if ((categoryToCheck.contains("cheese")
                                            || categoryToCheck.contains("fromage")
                                            || categoryToCheck.contains("käse")
                                            || categoryToCheck.contains("queso")
                                            || categoryToCheck.contains("kazen")
                                            || categoryToCheck.contains("formatge"))
                                    && !categoryToCheck.contains("plant-based foods")
                                    && !categoryToCheck.contains("cheese spreads")
                                    && !categoryToCheck.contains("processed cheese")
                                    && !categoryToCheck.contains("melted cheese")
                                    && !categoryToCheck.contains("fromages à pâte fraîche")
                                    && !categoryToCheck.contains("fromages blancs")
                                    && !categoryToCheck.contains("cottage cheese")
                                    && !categoryToCheck.contains("fromages à tartiner")
                                    && !categoryToCheck.contains("cream cheeses")
                                    && !categoryToCheck.contains("frischkäse")
                                    && !categoryToCheck.contains("cheesecake")
                                    && !categoryToCheck.contains("pindakazen")
                                    && !categoryToCheck.contains("pizza")
                                    && !categoryToCheck.contains("quesos para untar")
                                ) {
                                    activity.verifyRennet = true
                                }
                                //verifier si la liste dingredient contient des haram or alcool
                                verifyIngredients(activity)
                            }

                        } else {
                            // A label containing "halal" sets statut 0 directly, even over a -1
                            // from an incomplete ingredient list, and no keyword scan runs.
                            activity.statut = 0
                        }
                        //INSTANCE TO HISTORIQUE DATA BASE
                        activity.dataBaseHistoric = MyHistoriqueDatabaseHandler(activity)

                        // Date in MEDIUM style and time in SHORT style for the default locale,
                        // stored as text in the record.
                        val historiqueDate: String = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM,
                            DateFormat.SHORT, Locale.getDefault()
                        ).format(Date()
                        )
                        // A traces value of a single space is saved as empty.
                        if (activity.traces == " ") {
                            activity.traces = ""
                        }

                        //Adding data to database
                        activity.dataBaseHistoric.addToHistorique(
                            HistoriqueObj(
                                activity.codeProduit,
                                historiqueDate,
                                activity.nomProduit,
                                activity.genericName,
                                activity.marque,
                                activity.labels,
                                activity.imageProduitPath,
                                activity.imageProduitPathSmall,
                                activity.ingredientsForScreen,
                                activity.tracesForScreen,
                                activity.imageIngredientsPath,
                                activity.listOfWordsNotHalalToColorRed, activity.listOfWordsDoubtfulToColor,activity.listOfWordsUnknownToColor, activity.listOfWordsTracesToColor,activity.isIngredientsListCompleted, activity.explicationNotHalal, activity.explicationDouteux, activity.explicationUnknown,activity.explicationTraces, activity.statut, activity.category, activity.country
                            )
                        )

                        //SEND DATA TO OTHERS CLASSES USING BUNDLE
                        val bundle = Bundle()
                        // As in the cached path, only the barcode is passed on; the record was
                        // written just above. This activity is not finished here.
                        val intent = Intent(activity, PagerActiviy::class.java)
                        bundle.putString("produit_code", activity.codeProduit)
                        intent.putExtras(bundle)
                        activity.startActivity(intent)

                    } else {
                        //show a custom dialog or add a new product to database
                        val cdc = CustomDialogClass(
                            activity,
                            activity.getString(R.string.produit_introuvable),
                            activity.getString(R.string.please_add_product),
                            R.drawable.introuvable,
                            activity.getString(R.string.cancel),
                            activity.getString(R.string.add),
                            "scan",
                            activity.codeProduit
                        )
                        // The dialog window gets a transparent background before show(). Any
                        // dismissal of the dialog finishes this activity.
                        cdc.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        cdc.show()
                        cdc.setOnDismissListener { activity.finish() }
                    }
                } else {
                    // Without a connection the screen simply closes. onPostExecute already runs on
                    // the UI thread, so runOnUiThread performs the finish at once.
                    activity.runOnUiThread { activity.finish() }
                }
            }

            /**
             * Remove the last & the first char in the string if it is " "
             */
            fun removeLastAndFirstChar(str2: String): String {
                var str = str2

                // Removes at most one space at each end: " gelatin " gives "gelatin", and "  pork"
                // gives " pork". An empty string is returned unchanged.
                if (str.isNotEmpty() && str[str.length - 1] == ' ') {
                    str = str.substring(0, str.length - 1)
                }
                if (str.isNotEmpty() && str[0] == ' ') {
                    str = str.substring(1)
                }
                return str
            }

            /**
             * récupérer tous les ingrédients de la liste vers le lowercase et vérifier si le mot clé haram y existe
             */
            private fun verifyIngredients(activity: TransitionClass) {
                //verification Unknown ingredient mé kyne des traces
                for (s2 in activity.keywordsUnknownStatus) {
                    // Three keyword passes run in order (Unknown, then haram, then Mushbooh), each
                    // matching " keyword " against the lowercased padded ingredient list and the
                    // traces string. The order matters for statut: an Unknown hit sets -1
                    // unconditionally, a haram hit then sets 1 over it, and trace and doubtful
                    // hits act only while statut is still 0.
                    if (activity.listeIngredients.lowercase(Locale.getDefault())
                            .contains(" " + s2.lowercase(Locale.getDefault()) + " "))
                    {
                        activity.statut = -1
                        // The display list gets the word only while the color string does not yet
                        // contain it, but the color string is appended on every match.
                        if (!activity.listOfWordsUnknownToColor.contains(
                                s2.lowercase(Locale.getDefault()).replace("♦ ", "'")
                            )
                        ) {
                            activity.listOfWordsUnknownToDisplay.add(
                                removeLastAndFirstChar(
                                    s2.lowercase(
                                        Locale.getDefault()
                                    )
                                )
                                    .replace("♦ ", "'")
                            )
                        }

                        activity.listOfWordsUnknownToColor += (
                                removeLastAndFirstChar(
                                    s2.lowercase(
                                        Locale.getDefault()
                                    ).replace("♦ ", "'")
                                )
                                        + "منال و أمال")
                    }
                    //mé njaré kifi fi traces
                    if (activity.traces.lowercase(Locale.getDefault()).contains(
                            " " + s2.lowercase(Locale.getDefault()) + " "
                        ))
                    {
                        // Trace matches use the keyword as written, without
                        // removeLastAndFirstChar, and are added without a duplicate check. statut
                        // moves to -1 only from 0.
                        activity.listOfWordsUnknownToColor +=
                            s2.lowercase(Locale.getDefault()).replace("♦ ", "'") + "منال و أمال"
                        activity.listOfWordsUnknownToDisplay.add(
                            s2.lowercase(Locale.getDefault()).replace("♦ ", "'")
                        )
                        if (activity.statut == 0) {
                            activity.statut = -1
                        }
                    }
                }

                for (s1 in activity.keywordsHaram) {
                    // A match needs a space on both sides, so the keyword "gelatin" does not hit
                    // "gelatine". A hit sets statut 1 whatever it was before.
                    if(activity.listeIngredients.lowercase(Locale.getDefault())
                            .contains(" " + s1.lowercase(Locale.getDefault()) + " ")){

                            //display the basic word in red
                        activity.statut = 1
                        if (!activity.listOfWordsNotHalalToColorRed.contains(
                                s1.lowercase(Locale.getDefault()).replace("♦ ", "'")
                            )
                        ) {
                            activity.listOfWordsNotHalalToDisplay.add(
                                removeLastAndFirstChar(
                                    s1.lowercase(Locale.getDefault())
                                ).replace("♦ ", "'")
                            )
                        }
                        activity.listOfWordsNotHalalToColorRed += (
                                removeLastAndFirstChar(
                                    s1.lowercase(Locale.getDefault()).replace("♦ ", "'")
                                ) + "منال و أمال")
                    }

                    // A haram word in the traces feeds the trace lists, not the red ones, and
                    // raises statut to 2 only from 0.
                    if (activity.traces.lowercase(Locale.getDefault()).contains(
                            " " + s1.lowercase(Locale.getDefault()) + " "
                    ))
                    {
                        activity.listOfWordsTracesToColor +=
                            s1.lowercase(Locale.getDefault()).replace("♦ ", "'") + "منال و أمال"
                        activity.listOfWordsTracesTodisplay.add(
                            s1.lowercase(Locale.getDefault()).replace("♦ ", "'")
                        )
                        if (activity.statut == 0) {
                            activity.statut = 2
                        }
                    }
                }

                //verify mushooh ingredient mé kyne aya des traces
                for (i in activity.keywordsMushbooh.indices) {

                        //mé kyne des traces
                        if (activity.vitaminsString.contains(activity.keywordsMushbooh[i] + " ")) {
                            // The vitamin test is case-sensitive and needs only a trailing space.
                            // The keyword "vitamin c" hits "vitamin c vitamin e ". The display
                            // entry added here keeps the keyword's original case.
                            if (activity.statut == 0) {
                                activity.statut = 2
                            }
                            if (!activity.listOfWordsDoubtfulToColor.contains(
                                    activity.keywordsMushbooh[i].lowercase(
                                        Locale.getDefault()
                                    )
                                )
                            ) {
                                activity.listOfWordsDoubtfulToDisplay.add(
                                    activity.keywordsMushbooh[i].replace(
                                        "♦ ",
                                        "'"
                                    )
                                )
                            }
                            activity.listOfWordsDoubtfulToColor +=
                                (activity.keywordsMushbooh[i].lowercase(Locale.getDefault())
                                    .replace("♦ ", "'")
                                        + "منال و أمال")
                        }

                        //ingredients mé kyne des traces
                    if (activity.listeIngredients.lowercase(Locale.getDefault())
                            .contains(" " + activity.keywordsMushbooh[i].lowercase(
                                Locale.getDefault()
                            ) + " ")) {
                            // Doubtful matches raise statut to 2 only from 0, so an earlier 1 or
                            // -1 stays.
                            if (activity.statut == 0) {
                                activity.statut = 2
                            }
                            if (!activity.listOfWordsDoubtfulToColor.contains(
                                    activity.keywordsMushbooh[i].lowercase(
                                        Locale.getDefault()
                                    ).replace("♦ ", "'")
                                )
                            ) {
                                activity.listOfWordsDoubtfulToDisplay.add(
                                    activity.keywordsMushbooh[i].lowercase(
                                        Locale.getDefault()
                                    ).replace("♦ ", "'")
                                )
                            }
                            activity.listOfWordsDoubtfulToColor +=
                                (activity.keywordsMushbooh[i].lowercase(Locale.getDefault())
                                    .replace(
                                        "♦ ",
                                        "'"
                                    ) + "منال و أمال")
                        }
                    }

                        //verify cheese ingredients
                        if (activity.verifyRennet && activity.statut == 0) {
                            // The rennet check runs only for cheese categories with no other
                            // finding, since it needs statut 0.
                            verifyCheese(activity)
                        }
                        // Each display list is deduplicated through a HashSet, which also drops
                        // the original order, so explanation entries come out in hash order.
                        val tempRed = HashSet(activity.listOfWordsNotHalalToDisplay)
                        activity.listOfWordsNotHalalToDisplay.clear()
                        activity.listOfWordsNotHalalToDisplay.addAll(tempRed)

                        val tempUnknown = HashSet(activity.listOfWordsUnknownToDisplay)
                        activity.listOfWordsUnknownToDisplay.clear()
                        activity.listOfWordsUnknownToDisplay.addAll(tempUnknown)

                        val tempDoubtful = HashSet(activity.listOfWordsDoubtfulToDisplay)
                        activity.listOfWordsDoubtfulToDisplay.clear()
                        activity.listOfWordsDoubtfulToDisplay.addAll(tempDoubtful)

                        val tempTrace = HashSet(activity.listOfWordsTracesTodisplay)
                        activity.listOfWordsTracesTodisplay.clear()
                        activity.listOfWordsTracesTodisplay.addAll(tempTrace)

                        // Entries are joined with "✦ " markers: the first has no prefix, and later
                        // ones get three tabs, for example "✦ pork\t\t\t✦ gelatin". The doubtful
                        // list uses a newline instead.
                        for (s in activity.listOfWordsNotHalalToDisplay) {
                            if (activity.explicationNotHalal.isEmpty()) {
                                activity.explicationNotHalal += "✦ $s"
                            } else {
                                activity.explicationNotHalal += "\t\t\t✦ $s"
                            }
                        }
                        for (s in activity.listOfWordsUnknownToDisplay) {
                            if (activity.explicationUnknown.isEmpty()) {
                                activity.explicationUnknown += "✦ $s"
                            } else {
                                activity.explicationUnknown += "\t\t\t✦ $s"

                            }
                        }

                        for (s in activity.listOfWordsDoubtfulToDisplay) {
                            if (activity.explicationDouteux == "") {
                                activity.explicationDouteux += "✦ $s"
                            } else {
                                activity.explicationDouteux += "\n✦ $s"
                            }
                        }

                        for (s in activity.listOfWordsTracesTodisplay) {
                            if (activity.explicationTraces.isEmpty()) {
                                activity.explicationTraces += "✦ $s"
                            } else {
                                activity.explicationTraces += "\t\t\t✦ $s"
                            }
                        }
            }

            /**
             * Without "coagulant" or a vegetable rennet in the ingredients list, the cheese may contain animal rennet
             */
            private fun verifyCheese(activity: TransitionClass) {
                // If neither "coagulant" nor "renveg" appears in the lowercased list, the cheese
                // becomes doubtful. statut goes to 2, a may-contain-rennet line is added for the
                // doubtful explanation, and the rennet and animal strings are added to the
                // doubtful and red color strings. It runs before the explanation loops, so its
                // line appears in explicationDouteux.
                if (!activity.listeIngredients.lowercase(Locale.getDefault()).contains("coagulant")
                    && !activity.listeIngredients.lowercase(Locale.getDefault()).contains("renveg")
                ) {
                    activity.statut = 2
                    activity.listOfWordsDoubtfulToDisplay.add(activity.getString(R.string.may_contain_rennet))
                    activity.listOfWordsDoubtfulToColor += (activity.getString(R.string.rennet)
                            +"منال و أمال")
                    activity.listOfWordsNotHalalToColorRed += (activity.getString(R.string.animal)
                            +"منال و أمال")
                }
            }

        }
    }

    /**
     * Halal and Alcool both feed keywordsHaram, so alcohol words count as haram in the same scan.
     * Each key must exist as an array, and only a failing element read is caught and skipped.
     * Keywords are stored as written.
     */
    private fun fillKeyWords() {

            //fill the arraylist keywordsHaram with haram keywords from halal_keywords.json
            for (i in 0 until obj.getJSONArray("Halal").length()) {
                try {
                    keywordsHaram.add(obj.getJSONArray("Halal").getString(i))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //fill the arraylist keywordsHaram with alcool keywords from halal_keywords.json
            for (o in 0 until obj.getJSONArray("Alcool").length()) {
                try {
                    keywordsHaram.add(obj.getJSONArray("Alcool").getString(o))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //fill the arraylist keywordsMushbooh with MUSHBOOH keywords from halal_keywords.json
            for (j in 0 until obj.getJSONArray("Mushbooh").length()) {
                try {
                    keywordsMushbooh.add(obj.getJSONArray("Mushbooh").getString(j))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            //fill the arraylist keywordsUnknownStatus with UNKNOWN keywords from halal_keywords.json
            for (i in 0 until obj.getJSONArray("Unknown").length()) {
                try {
                    keywordsUnknownStatus.add(obj.getJSONArray("Unknown").getString(i))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
    }

    //get halal keywords json from assets
    private fun loadJSONFromAsset(): String? {
        // Reads the whole asset into a buffer sized by available(), decodes it as UTF-8, and
        // stores it in json as well as returning it; onCreate uses the field. On an IOException it
        // returns null and json keeps its previous value.
        try {
            val inputStream: InputStream = applicationContext.assets.open("halal_keywords.json")
            val size: Int = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = buffer.toString(Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

    /**
     * Check connection by resolving a host within the given timeout
     *
     */
    private fun isConnected(timeOut: Int): Boolean {
        // The host lookup runs on its own single-thread executor so the wait can be bounded: get
        // waits at most timeOut ms, 5000 from doInBackground. A timeout, interruption or failed
        // lookup (wrapped in ExecutionException) leaves inetAddress null and gives false.
        var inetAddress: InetAddress? = null
        val executor = Executors.newSingleThreadExecutor()
        try {
            val futureCall = executor.submit(
                Callable { InetAddress.getByName("google.com") }
            )
            inetAddress = futureCall.get(timeOut.toLong(), TimeUnit.MILLISECONDS)
            futureCall.cancel(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
        // shutdownNow runs on every path, so the executor never outlives the call, and it tries to
        // stop a lookup still running after a timeout.
        executor.shutdownNow()
        return inetAddress != null
    }

}
