/*
 * Shows halal-labelled alternatives to a scanned product, searched by that product's category on
 * Open Food Facts. onViewCreated reads the product's stored category list from the history
 * database and starts with the last usable category. The background JsonTask downloads the search
 * results and fills the fragment's fields (product array, SearchObj list, count) from its worker
 * thread. onPostExecute then reads those fields on the UI thread to show the list or the empty
 * message. The "extend" menu item steps the category index back by one and runs the search again.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.animation.AnimatorInflater
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.shuhart.stepview.StepView

import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import deen.app.mrschak.myhalalscanner.search.ItemClickSupport
import deen.app.mrschak.myhalalscanner.search.SearchObj
import deen.app.mrschak.myhalalscanner.search.SearchRecyclerAdapter

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Needs host activity extras holding "produit_code" and a history row for that code. It also needs
 * an activity layout that contains R.id.step_view.
 */
class AlternativesFragment : Fragment() {

    /**
     * Number of products added by the current load. It is reset only by resetAll, and
     * onPostExecute uses it to choose between the list and the empty message.
     */
    private var listSize = 0
    private lateinit var listOfProducts: JSONArray
    /**
     * Filled by JsonTask on its worker thread. The adapter is built from whichever list object
     * this field holds when loadRecyclerView runs.
     */
    var searchObjList = ArrayList<SearchObj>()
    /**
     * Set to true by doInBackground once the connectivity check passes. onPostExecute shows
     * results only when it is true.
     */
    private var isConnection = false
    private var ingredientsList = ""
    private var labels = ""
    private lateinit var bundle: Bundle
    private var url = ""
    private var codeProduit = ""
    /**
     * Raw pieces of the stored category string, split on commas. Pieces keep their leading spaces,
     * and loadUrl trims them later.
     */
    private lateinit var lisOfCategories: Array<String>
    private lateinit var lisOfCategoriesFinal: ArrayList<String>
    private var category = ""
    /**
     * Index into lisOfCategoriesFinal of the category being searched. It starts at the last entry
     * and can only be lowered by the menu.
     */
    private var categoryNumber = 0
    private lateinit var stepView: StepView
    private lateinit var dataBaseHistorique: MyHistoriqueDatabaseHandler
    private var historiqueObj: HistoriqueObj? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_alternatives, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        setupStepView()
        // Throws if the activity intent has no extras or no "produit_code" string.
        bundle = activity!!.intent.extras!!
        codeProduit = bundle.getString("produit_code")!!

                dataBaseHistorique = MyHistoriqueDatabaseHandler(context!!)
                // If the database returns null for this code, the dereference on the next line
                // throws.
                historiqueObj = dataBaseHistorique.getHistoriqueItemWithNumber(codeProduit)

                ////////////////////////////categories list///////////////////////////

                lisOfCategories = historiqueObj!!.category.split(",").toTypedArray()
                lisOfCategoriesFinal = ArrayList()
                // Keeps only pieces longer than two characters. For example, "en:foods,
                // en:snacks,a" becomes ["en:foods", " en:snacks"], so "a" is dropped and
                // categoryNumber is 1.
                for (i in lisOfCategories.indices) {
                    if (lisOfCategories[i].length > 2) {
                        lisOfCategoriesFinal.add(lisOfCategories[i])
                    }
                }
                categoryNumber = lisOfCategoriesFinal.size - 1
                // With no usable category, no search is started and the list area keeps its layout
                // defaults.
                if (lisOfCategoriesFinal.size > 0) {
                    category = lisOfCategoriesFinal[categoryNumber]
                    val myFunctions = MyFunctions(context!!)
                    val categories = requireView().findViewById<TextView>(R.id.categories_textview)
                    myFunctions.colorWord(categories, category,R.color.green_800)

                    // The filter text is written and coloured again in onPostExecute, which only
                    // does so while the text view is empty.
                    loadUrl(category)
                }

    }

    private fun setupStepView() {
        // The step indicator is looked up in the activity, not in this fragment's view, so it must
        // exist before onViewCreated runs.
        stepView = activity!!.findViewById(R.id.step_view)
        stepView.state
            .animationType(2)
            .steps(
                arrayListOf(
                    getString(R.string.connection),
                    getString(R.string.product_search),
                    getString(R.string.details),
                    getString(R.string.search_alternatives)
                ))
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit()
    }

    /**
     * Called only before a new search, so that the count starts again from zero for that search's
     * results.
     */
    private fun resetAll() {
        // A new list: the adapter shown until the next load keeps its own, unchanged.
        searchObjList = ArrayList()
        listSize = 0
        val textViewSearched = requireView().findViewById<TextView>(R.id.categories_textview)
        textViewSearched.text = ""
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_extend_search, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Widen the search to the next broader category
            R.id.extend ->
                if (categoryNumber > 0) {
                    categoryNumber--
                    resetAll()
                    var filter = ""
                    // Builds the path of categories up to the new index. With [A, B, C] and the
                    // index going from 2 to 1, the result is "  A /  B /".
                    for (i in 0..categoryNumber) {
                        filter += "  " + lisOfCategoriesFinal[i] + " /"
                    }
                    val textViewSearched = requireView().findViewById<TextView>(R.id.categories_textview)
                    // Writing the text here makes it non-empty, so onPostExecute leaves this
                    // filter as it is.
                    textViewSearched.text = filter
                    category = lisOfCategoriesFinal[categoryNumber]
                    Log.i("lacategory", category)
                    loadUrl(category)
                    val myFunctions = MyFunctions(context!!)
                    myFunctions.colorWord(textViewSearched, category,R.color.green_800)

                } else {
                    Toast.makeText(context, getString(R.string.cant_extend), Toast.LENGTH_LONG)
                        .show()
                }
        }
        // The menu event is handed to the superclass for every item, including "extend".
        return super.onOptionsItemSelected(item)
    }

    private fun loadUrl(category: String) {
        // The query asks for products whose categories contain the category and whose labels
        // contain "halal". It sorts them by unique scans and returns up to 1000 in one JSON page.
        url =
            ("https://world.openfoodfacts.org/cgi/search.pl?action=process&tagtype_0=categories&tag_contains_0=contains&tag_0="
                    + URLEncoder.encode(category.trim(), "UTF-8")
                    + "&tagtype_1=labels&tag_contains_1=contains&tag_1=halal&sort_by=unique_scans_n&page_size=1000&action=process&json=1")
        // AsyncTask.execute queues tasks on the default serial executor, so a second search runs
        // after any earlier one finishes.
        JsonTask(this).execute(url.replace("&&", "&"))
    }

    private fun isConnected(timeout: Int): Boolean {
        var inetAddress: InetAddress? = null
        // A fresh single-thread executor is created for each check and shut down before returning.
        val executor = Executors.newSingleThreadExecutor()
        try {
            // A successful DNS lookup within the timeout counts as being online
            val futureCall = executor.submit(Callable { InetAddress.getByName("google.com") })
            // Waits at most timeout milliseconds. A failed lookup arrives wrapped in
            // ExecutionException, and a slow lookup ends in TimeoutException. Either one leaves
            // inetAddress null, so the check returns false.
            inetAddress = futureCall[timeout.toLong(), TimeUnit.MILLISECONDS]
            futureCall.cancel(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
        // shutdownNow interrupts a lookup that is still running after a timeout.
        executor.shutdownNow()

        return inetAddress != null
    }

    companion object {
        internal class JsonTask(fragment: AlternativesFragment) : AsyncTask<String, String, String>() {
            /**
             * A weak reference, so the task does not keep the fragment alive. Every callback
             * returns early once the fragment is gone.
             */
            private val fragmentReference: WeakReference<AlternativesFragment> = WeakReference(fragment)
            /**
             * Step index shown on the indicator. It is incremented on the worker thread before
             * each progress publish: to 3 after the connection check, then once per product.
             */
            var step = 2

            override fun onPreExecute() {
                super.onPreExecute()
               val fragment = fragmentReference.get() ?: return
                if (!fragment.activity!!.isFinishing) {
                    val animator = AnimatorInflater.loadAnimator(
                        fragment.context, R.animator.alpha_in
                    )
                    animator.setTarget(fragment.stepView)
                    animator.start()
                }
            }

            /**
             * The published value is not read. The current step field is used instead, and by then
             * the worker thread may already have advanced it.
             */
            override fun onProgressUpdate(vararg values: String) {
                super.onProgressUpdate(*values)
                val fragment = fragmentReference.get()?.takeIf { it.view != null } ?: return
                if (!fragment.activity!!.isFinishing) {
                    fragment.stepView.go(step, true)
                }
            }

            override fun doInBackground(vararg params: String): String? {
                // Returning null here, or for a finishing or missing activity, skips all loading.
                // onPostExecute then shows nothing, because isConnection is still false.
                val fragment = fragmentReference.get() ?: return null
                if (fragment.activity?.isFinishing == false) {
                    // Read now: the fragment may be detached before the products are parsed.
                    val unknown = fragment.getString(R.string.unknown)
                    // Waits up to five seconds for the DNS check. When offline, the string "null"
                    // is returned and the fragment's lists stay unchanged.
                    if (fragment.isConnected(5000)) {
                        publishProgress((++step).toString())
                        fragment.isConnection = true
                        lateinit var connection: HttpURLConnection
                        var reader: BufferedReader? = null
                        return try {
                            val myUrl = URL(params[0])
                            connection = myUrl.openConnection() as HttpURLConnection
                            connection.connect()
                            val stream = connection.inputStream
                            reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                            val buffer = StringBuilder()
                            // Joins the whole response body, with a newline after each line,
                            // before parsing it as one JSON object.
                            reader.forEachLine {
                                buffer.append(it)
                                    .append("\n")
                            }
                            val parentObject = JSONObject((buffer.toString()))
                            // A response without a "products" array throws JSONException and
                            // yields "null", with no products added.
                            fragment.listOfProducts = parentObject.getJSONArray("products")
                            for (myJsonI in 0 until fragment.listOfProducts.length()) {
                                // Each image falls back to "image_non_disponible" when its key
                                // is absent.
                                val imageUrl =
                                    if (fragment.listOfProducts.getJSONObject(myJsonI).has("image_url")) fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString(
                                        "image_url"
                                    ) else "image_non_disponible"
                                val imageSmallUrl =
                                    if (fragment.listOfProducts.getJSONObject(myJsonI).has("image_small_url")) fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString(
                                        "image_small_url"
                                    ) else "image_non_disponible"
                                // A missing or empty "stores" value becomes the localized
                                // "unknown" string. Brands below follow the same rule.
                                val myStores =
                                    if (fragment.listOfProducts.getJSONObject(myJsonI).has("stores")) if (fragment.listOfProducts.getJSONObject(
                                            myJsonI
                                        ).getString(
                                            "stores"
                                        ).length > 0
                                    ) fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString("stores")
                                    else unknown else unknown
                                val myBrands =
                                    if (fragment.listOfProducts.getJSONObject(myJsonI).has("brands")) if (fragment.listOfProducts.getJSONObject(
                                            myJsonI
                                        ).getString(
                                            "brands"
                                        ).length > 0
                                    ) fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString("brands")
                                    else unknown else unknown
                                val myCode =
                                    fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString("code")
                                // A product without ingredients_text or product_name is kept with
                                // an empty text. Only a missing code (read above) throws
                                // JSONException and ends the loop; products added before it are
                                // still shown, because isConnection is already true.
                                fragment.ingredientsList =
                                    fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).optString(
                                        "ingredients_text"
                                    )
                                // labels is only overwritten when the key exists. After the loop,
                                // ingredientsList holds the last product's text, and labels holds
                                // the last product that had labels.
                                if (fragment.listOfProducts.getJSONObject(myJsonI)
                                        .has("labels")
                                ) fragment.labels =
                                    fragment.listOfProducts.getJSONObject(
                                        myJsonI
                                    ).getString("labels")
                                // Items are added in array order, so list position i matches
                                // listOfProducts index i. The click handler relies on this.
                                fragment.searchObjList.add(
                                    SearchObj(
                                        fragment.listOfProducts.getJSONObject(myJsonI)
                                            .optString("product_name"),
                                        myBrands,
                                        imageUrl,
                                        myStores,
                                        myCode,
                                        imageSmallUrl
                                    )
                                )
                                fragment.listSize++
                                publishProgress((++step).toString())
                            }
                            // The raw body is returned, but onPostExecute does not use it. It
                            // reads the fragment's fields instead.
                            buffer.toString()
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                            "null"
                        } catch (e: IOException) {
                            e.printStackTrace()
                            "null"
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            "null"
                        } finally {
                            // Runs on success and on every caught failure. A close failure is only
                            // logged.
                            connection.disconnect()
                            try {
                                reader?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    } else {
                        return "null"
                    }
                } else {
                    return null
                }
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                // Does nothing if the fragment or its view is gone, or if the connectivity check
                // never passed.
                val fragment = fragmentReference.get()?.takeIf { it.view != null } ?: return
                if (!fragment.activity!!.isFinishing && fragment.isConnection) {
                    // Fades the step indicator out and the result list in.
                    var animator = AnimatorInflater.loadAnimator(
                        fragment.context, R.animator.alpha_out
                    )
                    animator.setTarget(fragment.stepView)
                    animator.start()
                    animator = AnimatorInflater.loadAnimator(
                        fragment.context, R.animator.alpha_in
                    )
                    animator.setTarget(fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view))
                    animator.start()
                    val textViewSearched = fragment.requireView().findViewById<TextView>(R.id.categories_textview)
                    // Empty only on the first load, because the menu path writes its own filter
                    // text. With three categories and index 2, this builds "  A /  B /  C /".
                    if (textViewSearched.text.isEmpty()) {
                        var filter = ""
                        for (i in 0..fragment.categoryNumber) {
                            filter += "  " + fragment.lisOfCategoriesFinal[i] + " /"
                        }
                        textViewSearched.text = filter
                        val myFunctions = MyFunctions(fragment.context!!)
                        myFunctions.colorWord(textViewSearched, fragment.category,R.color.green_800)

                    }
                    if (fragment.listSize > 0) {
                        fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view).visibility = View.VISIBLE
                        fragment.requireView().findViewById<TextView>(R.id.liste_vide).visibility = View.GONE
                        // For example, 12 products gives the products_found string followed by "
                        // (12)".
                        val txt = "" + fragment.context!!.getString(R.string.products_found) + " (" + fragment.listSize + ")"
                        fragment.requireView().findViewById<TextView>(R.id.numbre_products_textview).text = txt
                        // Passes the activity's intent extras, which the click handler reuses for
                        // the next screen.
                        loadRecyclerView(fragment.bundle)
                    } else {
                        fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view).visibility = View.GONE
                        fragment.requireView().findViewById<TextView>(R.id.liste_vide).visibility = View.VISIBLE
                    }
                }
            }

            /**
             * Builds a new adapter from the current searchObjList, replacing any adapter from an
             * earlier load.
             */
            private fun loadRecyclerView(bundle: Bundle) {
                val fragment = fragmentReference.get() ?: return
                if (!fragment.activity!!.isFinishing) {
                    val linearLayoutManager: LinearLayoutManager =
                        LinearLayoutManager(fragment.context)
                    fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view).adapter =
                        SearchRecyclerAdapter(fragment.searchObjList)
                    fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view).layoutManager =
                        linearLayoutManager
                    // this code below makes the rows clickable
                    ItemClickSupport.addTo(fragment.requireView().findViewById<RecyclerView>(R.id.my_recycler_view))
                        .setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                            // Takes the code from the same position in listOfProducts, overwrites
                            // "produit_code" in the shared bundle, and starts a new instance of
                            // the current activity class.
                            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                                // Reopen the screen for the chosen alternative product
                                bundle.putString(
                                    "produit_code",
                                    fragment.listOfProducts.getJSONObject(position).getString("code")
                                )
                                val intent = Intent(fragment.context, fragment.activity!!.javaClass)
                                intent.putExtras(bundle)
                                fragment.startActivity(intent)
                            }
                        })
                }
            }

        }

    }

}
