/*
 * Searches a country's Open Food Facts site for products matching a typed name and shows the
 * results in a list, where tapping an item opens that product's detail. onCreate reads the name
 * and country from the intent, builds the search URL and starts JsonTask, which holds the activity
 * only through a weak reference. On a worker thread the task checks reachability, loads the
 * keyword asset, downloads and parses the reply, and fills searchObjList and listSize while
 * publishing step numbers that move the StepView forward. onPostExecute then either titles the
 * screen with the count and binds the RecyclerView, or shows a retry dialog when isConnection
 * stayed false.
 */
package deen.app.mrschak.myhalalscanner.search

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView
import com.shuhart.stepview.StepView

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JsonTask writes most of these fields in doInBackground and onPostExecute reads them on the UI
 * thread, so they are only reliable once the task has finished.
 */
class SearchListOfProductsActivity : BaseActivity() {


    /**
     * The launch extras, kept so each item's detail intent carries them forward with
     * "produit_code" added.
     */
    private lateinit var bundle : Bundle
    /**
     * Overwritten for every product in the loop, so after parsing it holds the text of the last
     * product read, or "" when that product has none.
     */
    private var ingredientsList = ""
    private var ingredientsForScreen = ""
    private var productName = ""
    /**
     * Stays false until the reply has been downloaded and parsed, and onPostExecute uses it alone
     * to choose between the list and the error dialog.
     */
    private var isConnection = false
    /**
     * Counts the products added to searchObjList, so it equals that list's size once the loop
     * ends, and it is shown in the toolbar title.
     */
    private var listSize =0
    /**
     * Used as the subdomain of the search host and also passed to the retry dialog.
     */
    private var pays= ""
    /**
     * Filled in the order of the reply's "products" array, so adapter positions match indexes
     * here, which ItemClickListener relies on.
     */
    private val searchObjList = ArrayList<SearchObj>()
    private var url = ""
    private lateinit var stepView: StepView
    /**
     * Only assigned when a product has "labels", so a product without that key leaves the previous
     * product's value in place.
     */
    private var labels = ""
    /**
     * Filled by fillArrays from the asset's "Halal" array, and each call appends again rather than
     * replacing.
     */
    private var listOfHalalKeyWords = ArrayList<String>()
    private var checkIfHalal = true
    private var json = ""
        /**
         * The reply's "products" array, set only after a successful parse, so reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var tableau : JSONArray


    /**
     * setupStepView must run before the task starts, because execute() calls onPreExecute at once
     * on this thread and that method animates stepView.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_list_of_products)
        setToolBarTitle(getString(R.string.in_progress))
        val myAppFunc = MyFunctions(this)
        val mAdView = findViewById<AdView>(R.id.adView_search_list)
        myAppFunc.showBannerAd(this, mAdView)
        setupStepView()
        // Starting the activity without extras makes this !! throw.
        bundle = intent.extras!!
        // The activity needs extras with "nom_produit" and "pays", or the !! calls throw. The name
        // is kept as typed and URL-encoded only where it goes into the query string.
        productName = bundle.getString("nom_produit")!!
        pays = bundle.getString("pays")!!

        // The country becomes the host prefix, so pays "fr" gives fr.openfoodfacts.org. The query
        // asks for up to 1000 products whose state includes ingredients completed and whose labels
        // include halal, with a JSON reply. URLEncoder turns spaces into "+", so "pain de mie" is
        // sent as "pain+de+mie".
        url = "https://" + pays + ".openfoodfacts.org/cgi/search.pl?action=process&search_terms=" + URLEncoder.encode(productName, "UTF-8") + "&tagtype_0=states&tag_contains_0=contains&tag_0=ingredients%20completed&tagtype_1=labels&tag_contains_1=contains&tag_1=halal&page_size=1000&action=process&json=1"
        Log.i("url", url)
        // An AsyncTask instance can run only once, so every search creates a new JsonTask. Any
        // "&&" is collapsed to "&" before the URL is passed.
        JsonTask(this).execute(url.replace("&&", "&"))
    }

    /**
     * Registers four step labels with indexes 0 to 3. The numbers that JsonTask publishes are
     * passed to go(), so they select among these labels.
     */
    private fun setupStepView(){
        stepView = findViewById(R.id.step_view)
        val arrayList = arrayListOf(getString(R.string.connection),getString(R.string.recherche),getString(R.string.tri),getString(R.string.affichage))
        stepView.state.animationType(2)
            .steps(arrayList)
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit()
    }

    /**
     * Submits IsConnectedCallable to a fresh single-thread executor and waits at most timeout
     * milliseconds. The result is true only when the callable returns a non-null address in time.
     * An interrupt, a thrown failure or a timeout leaves inetAddress null, so the method returns
     * false. It blocks the caller for up to the timeout, which is why it is called from
     * doInBackground.
     */
    private fun isConnected(timeout: Int): Boolean {
        var inetAddress: InetAddress? = null
        val executor = Executors.newSingleThreadExecutor()
        try {
            val isConnectedFuture: Future<InetAddress> = executor.submit<InetAddress>(IsConnectedCallable)
            inetAddress = isConnectedFuture.get(timeout.toLong(), TimeUnit.MILLISECONDS)
            isConnectedFuture.cancel(true)
        } catch (interruptedException: InterruptedException) {
            interruptedException.printStackTrace()
        } catch (executionException: ExecutionException) {
            executionException.printStackTrace()
        } catch (timeoutException: TimeoutException) {
            timeoutException.printStackTrace()
        }
        // Runs on every path, including after a timeout, and interrupts the worker if it is still
        // running.
        executor.shutdownNow()
        return inetAddress != null
    }

    companion object {
        /**
         * Carries one search from the reachability check to the list. Its type arguments are the
         * URL, the step number as text, and the raw reply text.
         */
        class JsonTask(context: SearchListOfProductsActivity) : AsyncTask<String, String, String>() {

            /**
             * Step index for stepView: 1 after the reachability check, 2 after the download, 3
             * after parsing. onProgressUpdate shows the published value, not this field.
             */
            var step : Int = 0
            /**
             * Each callback re-reads this reference and returns early once the activity is gone or
             * finishing, so the task never touches a destroyed screen.
             */
            private val activityReference: WeakReference<SearchListOfProductsActivity> = WeakReference(context)
            @SuppressLint("WrongThread", "Recycle")
            override fun onPreExecute() {
                super.onPreExecute()
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing)
                //activity has already been finished so do nothing
                    return
                else
                {
                    val alphaIn = AnimatorInflater.loadAnimator(activity, R.animator.alpha_in)
                    if(alphaIn != null)
                    {
                        alphaIn.setTarget(activity.stepView)
                        alphaIn.start()
                    }
                }
            }

            /**
             * values[0] is the step as text. For example, "2" calls go(2, true) and animates to
             * the third label. Text that is not a number would make toInt throw.
             */
            override fun onProgressUpdate(vararg values: String?) {
                super.onProgressUpdate(*values)
                    val activity = activityReference.get()
                    if (activity == null || activity.isFinishing)
                    //activity has already been finished so do nothing
                        return
                    else
                    {
                            activity.stepView.go(values[0]!!.toInt(),true)
                    }
                }

            /**
             * Returns the raw reply on success, the string "null" after any failure, and a real
             * null only when the activity is already gone. onPostExecute decides what to show from
             * isConnection, not from this result.
             */
            override fun doInBackground(vararg params: String?): String? {
                var inputStream: InputStream?
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing)
                //activity has already been finished so do nothing
                    return null
                else
                {
                    // Blocks for up to 5000 ms. When this is false the task skips the download
                    // entirely and isConnection stays false.
                    if (activity.isConnected(5000)) {
                        step+=1
                        publishProgress(step.toString())


                        // Its return value is ignored. It is called for its side effect of filling
                        // listOfHalalKeyWords.
                        activity.loadJSONFromAsset()

                        lateinit var urlConnection: HttpURLConnection
                        try {
                            val url = URL(params[0])
                            urlConnection = url.openConnection() as HttpURLConnection
                            urlConnection.connect()
                            inputStream = urlConnection.inputStream
                            // Reads the body as UTF-8 through an 8192-character buffer, appending
                            // each line with "\n" so line breaks are kept in the result.
                            val bufferedReader = BufferedReader(InputStreamReader(inputStream!!, Charsets.UTF_8), 8192)
                            var line: String?
                            val result = StringBuffer()
                            // also() stores each line in line before the null test, so the loop
                            // ends at end of stream.
                            while (bufferedReader.readLine().also { line = it } != null) {
                                result.append(line).append("\n")
                            }

                            bufferedReader.close()
                            step+=1

                            publishProgress(step.toString())
                            // Throws JSONException when the body is not a JSON object or has no
                            // "products" array, which lands in the catch below and leaves
                            // isConnection false.
                            val jObject = JSONObject(result.toString())
                            activity.tableau = jObject.getJSONArray("products")
                            step+=1

                            publishProgress(step.toString())
                            // For each product, a missing image key becomes
                            // "image_non_disponible", and missing or empty "stores" or "brands"
                            // become R.string.unknown. For example, "brands":"" yields the
                            // localized unknown text.
                            for (i in 0 until activity.tableau.length() ) {
                                activity.checkIfHalal=true
                                val imageUrl = if (activity.tableau.getJSONObject(i).has("image_url")) activity.tableau.getJSONObject(i).getString("image_url") else "image_non_disponible"
                                val imageSmallUrl = if (activity.tableau.getJSONObject(i).has("image_small_url"))activity.tableau.getJSONObject(i).getString("image_small_url") else "image_non_disponible"
                                val stores = if (activity.tableau.getJSONObject(i).has("stores")){
                                    if ( activity.tableau.getJSONObject(i).getString("stores").isNotEmpty()){
                                        activity.tableau.getJSONObject(i).getString("stores")
                                    } else{
                                        activity.getString(R.string.unknown)
                                    }
                                } else{
                                    activity.getString(R.string.unknown)
                                }
                                val marque = if (activity.tableau.getJSONObject(i).has("brands")){
                                    if ( activity.tableau.getJSONObject(i).getString("brands").isNotEmpty()){
                                        activity.tableau.getJSONObject(i).getString("brands")
                                    } else{
                                        activity.getString(R.string.unknown)
                                    }
                                } else{
                                    activity.getString(R.string.unknown)
                                }
                                // getString throws if "code" is missing, which fails the whole
                                // search. Missing "ingredients_text" or "product_name" read as "".
                                val code = activity.tableau.getJSONObject(i).getString("code")
                                activity.ingredientsList = activity.tableau.getJSONObject(i).optString("ingredients_text")
                                activity.ingredientsForScreen = activity.ingredientsList

                                if (activity.tableau.getJSONObject(i).has("labels"))
                                    activity.labels = activity.tableau.getJSONObject(i).getString("labels")

                                if (activity.checkIfHalal) {
                                    Log.i("numéro: ", code)

                                    // Each kept product becomes a SearchObj holding its name,
                                    // brand, image URL, stores, code and small image URL, in that
                                    // order, appended at the same index the item will have in the
                                    // list.
                                    activity.searchObjList.add(
                                        SearchObj(
                                            activity.tableau.getJSONObject(i).optString("product_name"),
                                            marque,
                                            imageUrl,
                                            stores,
                                            code,
                                            imageSmallUrl
                                        )
                                    )
                                    activity.listSize+=1
                                }

                            }
                            // Step 4 is counted but never published. The StepView is instead
                            // finished by done(true) in onPostExecute.
                            step+=1
                            // Set only once the reply is read, so a download or parse error leads
                            // to the connection dialog, not to an empty list.
                            activity.isConnection = true
                            // The banner ad touches views, so its load is posted to the UI thread
                            // rather than run here.
                            activity.runOnUiThread(Runnable {
                                val myAppFunc = MyFunctions(activity)
                                val mAdView = activity.findViewById<AdView>(R.id.adView_search_list)
                                myAppFunc.showBannerAd(activity, mAdView)
                            })
                            return result.toString()
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (ex: JSONException) {
                            ex.printStackTrace();
                        } finally {
                            urlConnection.disconnect()
                        }
                        // Reached only after one of the catches. By then finally has already
                        // disconnected, and the caller gets the "null" string.
                        return "null"
                    } else {
                        return "null"
                    }
                }
            }

            @SuppressLint("WrongThread", "Recycle")
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing)
                //activity has already been finished so do nothing
                    return
                else
                {
                    activity.stepView.done(true)
                    val alphaOut = AnimatorInflater.loadAnimator(activity, R.animator.alpha_out)
                    if(alphaOut != null)
                    {
                        alphaOut.setTarget(activity.stepView)
                        alphaOut.start()
                    }
                        if (activity.isConnection) {
                            if (activity.isConnection) {
                                // For example, with 12 products found the title reads the list
                                // title followed by " (12)".
                                activity.setToolBarTitle(activity.getString(R.string.liste_des_produits)+" (" +activity.listSize +")")
                                loadRecyclerView(activity.bundle)
                            }
                        } else {
                            // Shown when the reachability check, the download or the parsing
                            // failed. The country and the name are joined with "???" into a single
                            // argument.
                            val dialog = CustomDialogClass(
                                activity,
                                activity.getString(R.string.error_connextion),
                                activity.getString(
                                    R.string.no_internet
                                ),
                                R.drawable.no_internet,
                                activity.getString(R.string.cancel),
                                activity.getString(R.string.try_again),
                                "serach",
                                activity.pays+"???"+activity.productName
                            )
                            // Clears the window's default background so only the dialog's own
                            // layout is drawn.
                            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            dialog.show()
                        }

                    }
            }
            /**
             * Binds an adapter over searchObjList with a vertical LinearLayoutManager. When the
             * list is empty it hides the RecyclerView and shows the liste_vide text instead. The
             * click listener is attached in both cases.
             */
            private fun loadRecyclerView(bundle: Bundle) {
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing)
                //activity has already been finished so do nothing
                    return
                else
                {
                    val layoutManager = LinearLayoutManager(activity)
                    activity.findViewById<RecyclerView>(R.id.my_recycler_view).adapter = SearchRecyclerAdapter(activity.searchObjList)
                    activity.findViewById<RecyclerView>(R.id.my_recycler_view).layoutManager = layoutManager
                    if(activity.searchObjList.isEmpty()){
                        activity.findViewById<RecyclerView>(R.id.my_recycler_view).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.liste_vide).visibility = View.VISIBLE
                    }
                    ItemClickSupport.addTo(activity.findViewById<RecyclerView>(R.id.my_recycler_view)!!)
                        .setOnItemClickListener(
                            ItemClickListener(
                                activity,
                                bundle
                            )
                        )
                }

            }
        }


        /**
         * Opens the detail of the tapped product, with the search's bundle and its "produit_code".
         */
        class ItemClickListener(private val activity: SearchListOfProductsActivity, private val bundle: Bundle) :
            ItemClickSupport.OnItemClickListener {
            /**
             * position indexes searchObjList directly, which is valid because the adapter was
             * built from that same list. Bundle(bundle) makes a copy, so the stored extras never
             * gain a "produit_code".
             */
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                val extras = Bundle(bundle)
                extras.putString("produit_code", activity.searchObjList[position].codeProduit)
                activity.startActivity(Intent(activity, SearchDetailProductActivity::class.java).putExtras(extras))
            }
        }


    }

    /**
     * Sizes the buffer from available() and reads the asset in a single call, then stores the text
     * in json for fillArrays to parse. If opening or reading throws IOException, it returns null
     * without calling fillArrays.
     */
    private fun loadJSONFromAsset(): String? {
        val json: String
        try {
            val inputStream = applicationContext.assets.open("halal_keywords.json")
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        this.json = json
        fillArrays()
        return json
    }
    /**
     * Appends every string of the asset's "Halal" array to listOfHalalKeyWords, skipping any
     * element that fails to read as a string.
     */
    private fun fillArrays () {
        val keywords: JSONObject? = try {
            JSONObject(json)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            null
        }
        // keywords!! throws NullPointerException when the asset text is not valid JSON, and
        // getJSONArray throws JSONException when there is no "Halal" key. Neither exception is
        // caught in this method.
        val halalArray = keywords!!.getJSONArray("Halal")
        for (i in 0 until  halalArray.length()){
            try {
                listOfHalalKeyWords.add(halalArray.getString(i))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
