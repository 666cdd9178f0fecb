package deen.app.mrschak.myhalalscanner.addEditProduct

import android.os.AsyncTask
import android.view.View
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import java.io.BufferedReader
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Form screen for entering a product. The fields below are filled in the background when a product
 * is fetched.
 */
class AddProductActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set to true only when the fetched reply has status 1. It stays false on any error or other
     * status.
     */
    private var productFound = false
    /**
     * The three send flags are set to false whenever the matching image came from the fetched
     * product.
     */
    private var sendFrontImage = false
    private var sendIngredientsImage = false
    private var sendNutritionImage = false
    /**
     * Each of the three paths holds what saveAndCrop returned for that image. They stay null when
     * the reply has no URL for it.
     */
    private var pathImageIngredientsDownoad: String? = null
    private var pathImageNutritionDownoad: String? = null
    private var pathImageFrontDownoad: String? = null
    /**
     * Stays null until a reply with a nutriments object arrives. Each such reply replaces it with
     * a fresh map, so entries from an earlier fetch are dropped.
     */
    private var nutrutionsToAddLater: HashMap<String, String>? = null

    companion object {

    // Downloads a product description and fills the form data from it
    private class GetProduct internal constructor(context: AddProductActivity) : AsyncTask<String, String, String>() {

        /**
         * Held weakly so a pending download does not keep a closed activity in memory.
         */
        private val activityReference: WeakReference<AddProductActivity> = WeakReference(context)
        /**
         * This list and mYNutritionListViews are appended in lockstep. The value at index i
         * belongs to the view at index i, so keep every pair of adds together.
         */
        private var mYNutritionList = ArrayList<String>()
        private var mYNutritionListViews =  ArrayList<CustomValidatingEditTextView>()
        /**
         * Only assigned when status is 1, so read it only on that path.
         */
        private lateinit var jsonProduit : JSONObject

        /**
         * params[0] must be the full request URL. Any other params are ignored.
         */
        override fun doInBackground(vararg params: String): String? {
            val activity = activityReference.get()
            // Nothing is fetched if the activity is gone or finishing, and no field is touched.
            if (activity == null || activity.isFinishing) return null
            var urlConnection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                // A bad URL string throws MalformedURLException, which the first catch handles.
                val url = URL(params[0])
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connect()
                // For an HTTP error status this throws an IOException. Nothing is filled and the
                // task returns null.
                val inputStream = urlConnection.inputStream
                reader = inputStream.bufferedReader()
                val buffer = StringBuilder()
                for (line in reader.lineSequence()) {
                    // lineSequence strips line endings, so one newline is put back per line. A
                    // JSON body parses the same either way.
                    buffer.append(line).append("\n")
                }
                val jsonString = buffer.toString()
                // Throws JSONException if the body is not a JSON object, and the catch below
                // handles it.
                val json = JSONObject(jsonString)
                // A missing or non-numeric status throws JSONException, so the reply is dropped
                // before anything is written.
                val status = json.getInt("status")
                // Any status other than 1 leaves the form untouched and productFound false.
                if (status == 1) {
                    activity.productFound = true
                    // Throws if product is absent. The later steps depend on it, so nothing after
                    // runs.
                    jsonProduit = json.getJSONObject("product")

                    // Langage
                    if (jsonProduit.has("lang")) {
                        // Called from the worker thread.
                        activity.setProductLanguage(jsonProduit.getString("lang"))
                    }

                    // Image
                    if (jsonProduit.has("image_url")) {
                        // Every text key is written on this path, using an empty string when the
                        // field is absent. Readers then see a value for each key once a product is
                        // found.
                        activity.productHashMap["produit_image_path"] = jsonProduit.getString("image_url")
                        /** save & crop image */
                        activity.pathImageFrontDownoad = saveAndCrop(activity.productHashMap["produit_image_path"]!!, "imgfront")
                        activity.sendFrontImage = false
                    } else activity.productHashMap["produit_image_path"] = ""

                    // Nom
                    if (jsonProduit.has("product_name")) activity.productHashMap["produit_nom"] = jsonProduit.getString("product_name") else activity.productHashMap["produit_nom"] = ""

                    // Langue
                    if (jsonProduit.has("lang")) {
                        // Unlike the other keys, produit_langage has no empty fallback. It keeps
                        // any earlier value when lang is absent.
                        activity.productHashMap["produit_langage"] = jsonProduit.getString("lang")
                    }

                    // Quantite
                    if (jsonProduit.has("quantity")) activity.productHashMap["produit_quantity"] =jsonProduit.getString("quantity") else activity.productHashMap["produit_quantity"] = ""

                    // Marque
                    if (jsonProduit.has("brands")) {
                        activity.productHashMap["produit_brand"] =jsonProduit.getString("brands")
                    } else activity.productHashMap["produit_brand"] = ""

                    // Etiquettes
                    if (jsonProduit.has("labels")) {
                        // labels, categories and packaging pass through replaceLang before
                        // storing. The other text fields are stored as received.
                        activity.productHashMap["produit_labels"] = jsonProduit.getString("labels").replaceLang()
                    } else activity.productHashMap["produit_labels"] = ""

                    // Categories
                    if (jsonProduit.has("categories")) {
                        activity.productHashMap["produit_categories"] = jsonProduit.getString("categories").replaceLang()
                    } else activity.productHashMap["produit_categories"] = ""

                    // Emballage
                    if (jsonProduit.has("packaging"))  activity.productHashMap["produit_packaging"] = jsonProduit.getString("packaging").replaceLang() else activity.productHashMap["produit_packaging"] = ""

                    // image_ingredients
                    if (jsonProduit.has("image_ingredients_url")) {
                        // Same handling as the front image: store the URL, save it, and clear the
                        // send flag.
                        activity.productHashMap["produit_image_ingredients_path"] = jsonProduit.getString("image_ingredients_url")
                        /** save & crop image */
                        activity.pathImageIngredientsDownoad = saveAndCrop(activity.productHashMap["produit_image_ingredients_path"]!!, "imgingredients")
                        activity.sendIngredientsImage = false
                    } else activity.productHashMap["produit_image_ingredients_path"] = ""

                    // Ingredients
                    if (jsonProduit.has("ingredients_text")) activity.productHashMap["produit_ingredients"] = jsonProduit.getString("ingredients_text") else activity.productHashMap["produit_ingredients"] = ""

                    /** traces */
                    if (jsonProduit.has("traces"))  activity.productHashMap["produit_traces"] = jsonProduit.getString("traces") else activity.productHashMap["produit_traces"] = ""

                    /** origine des ingredients */
                    if (jsonProduit.has("origins"))  activity.productHashMap["produit_origine_ingredients"] = jsonProduit.getString("origins") else activity.productHashMap["produit_origine_ingredients"] = ""

                    /** lieu de fabriquation */
                    if (jsonProduit.has("manufacturing_places"))  activity.productHashMap["produit_manufacturing_place"] = jsonProduit.getString("manufacturing_places") else activity.productHashMap["produit_manufacturing_place"] = ""

                    /** emb codes */
                    if (jsonProduit.has("emb_codes"))  activity.productHashMap["produit_emb_code"] = jsonProduit.getString("emb_codes") else activity.productHashMap["produit_emb_code"] = ""

                    /** link */
                    if (jsonProduit.has("link"))  activity.productHashMap["produit_link"] = jsonProduit.getString("link") else activity.productHashMap["produit_link"] = ""

                    /** lieu d'achat */
                    if (jsonProduit.has("purchase_places"))  activity.productHashMap["produit_purchased_place"] = jsonProduit.getString("purchase_places") else activity.productHashMap["produit_purchased_place"] = ""

                    /** store */
                    if (jsonProduit.has("stores"))  activity.productHashMap["produit_store"] = jsonProduit.getString("stores") else activity.productHashMap["produit_store"] = ""

                    /** country sold */
                    if (jsonProduit.has("countries"))  activity.productHashMap["produit_country_sold"] = jsonProduit.getString("countries") else activity.productHashMap["produit_country_sold"] = ""

                    /** no nutriment */
                    if (jsonProduit.has("no_nutrition_data"))  activity.productHashMap["produit_no_nutrition_data"] = jsonProduit.getString("no_nutrition_data") else activity.productHashMap["produit_no_nutrition_data"] = ""

                    /** Image Nutrition */
                    if (jsonProduit.has("image_nutrition_url")) {
                        // Same pattern for the nutrition photo. Its path goes to
                        // pathImageNutritionDownoad.
                        activity.productHashMap["produit_image_nutrition_path"] = jsonProduit.getString("image_nutrition_url")
                        /** save & crop image */
                        activity.pathImageNutritionDownoad = saveAndCrop(activity.productHashMap["produit_image_nutrition_path"]!!, "imgnutrition")
                        activity.sendNutritionImage = false
                    } else activity.productHashMap["produit_image_nutrition_path"] = ""

                    /** Nutritions data */
                    if (jsonProduit.has("nutrition_data_per")) activity.productHashMap["produit_nutrition_data_per"] = jsonProduit.getString("nutrition_data_per") else activity.productHashMap["produit_nutrition_data_per"] = ""

                    /** Nutritions size */
                    if (jsonProduit.has("serving_size")) {
                        val serving_size = jsonProduit.getString("serving_size")
                        // Spaces become "xxx", the same separator used between value and unit
                        // below. For example, "30 g" is stored as "30xxxg".
                        activity.productHashMap["produit_serving_size"] = serving_size.replace(" ", "xxx")
                        // View and value are added as a pair to keep both lists index-aligned.
                        mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.serving_size))
                        mYNutritionList.add(activity.productHashMap["produit_serving_size"]!!)
                    } else activity.productHashMap["produit_serving_size"] = ""

                    /** Nutritions*/
                    if (jsonProduit.has("nutriments")) {
                        // Throws JSONException if nutriments is present but not an object. That
                        // abandons the rest of the parse while keeping the fields already written.
                        val nutrition = jsonProduit.getJSONObject("nutriments")

                        /** energy value and unit*/
                        if (nutrition.has("energy_value")) {
                            // Stored as value, "xxx", unit. A numeric 2000 with unit "kJ" becomes
                            // "2000xxxkJ". If energy_unit is missing, getString throws and the
                            // parse stops here.
                            activity.productHashMap["energy"] = nutrition.getString("energy_value") + "xxx" + nutrition.getString("energy_unit")
                            // Only nutrients present in the reply get a view entry, so list length
                            // varies between 0 and 11 per product.
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.energy))
                            mYNutritionList.add(activity.productHashMap["energy"]!!)
                        }

                        /** fat value and unit*/
                        if (nutrition.has("fat_value")) {
                            // Same value-xxx-unit encoding and paired list add as energy. A
                            // missing fat_unit aborts the rest.
                            activity.productHashMap["fat"] = nutrition.getString("fat_value") + "xxx" + nutrition.getString("fat_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.fat))
                            mYNutritionList.add(activity.productHashMap["fat"]!!)
                        }

                        /** saturated fat value and unit */
                        if (nutrition.has("saturated-fat_value")) {
                            // The JSON key uses a hyphen ("saturated-fat"), while the view id uses
                            // an underscore.
                            activity.productHashMap["saturated-fat"] = nutrition.getString("saturated-fat_value") + "xxx" + nutrition.getString("saturated-fat_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.saturated_fat))
                            mYNutritionList.add(activity.productHashMap["saturated-fat"]!!)
                        }

                        /** carboHydrate value and unit*/
                        if (nutrition.has("carbohydrates_value")) {
                            activity.productHashMap["carbohydrates"] = nutrition.getString("carbohydrates_value") + "xxx" + nutrition.getString("carbohydrates_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.carbohydrates))
                            mYNutritionList.add(activity.productHashMap["carbohydrates"]!!)
                        }

                        /** sugar value and unit */
                        if (nutrition.has("sugars_value")) {
                            activity.productHashMap["sugars"] = nutrition.getString("sugars_value") + "xxx" + nutrition.getString("sugars_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.sugars))
                            mYNutritionList.add(activity.productHashMap["sugars"]!!)
                        }

                        /** fibers value and unit */
                        if (nutrition.has("fiber_value")) {
                            activity.productHashMap["fiber"] = nutrition.getString("fiber_value") + "xxx" + nutrition.getString("fiber_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.fiber))
                            mYNutritionList.add(activity.productHashMap["fiber"]!!)
                        }

                        /** proteins value and unit */
                        if (nutrition.has("proteins_value")) {
                            activity.productHashMap["proteins"] = nutrition.getString("proteins_value") + "xxx" + nutrition.getString("proteins_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.proteins))
                            mYNutritionList.add(activity.productHashMap["proteins"]!!)
                        }

                        /** salt value and unit */
                        if (nutrition.has("salt_value")) {
                            activity.productHashMap["salt"] = nutrition.getString("salt_value") + "xxx" + nutrition.getString("salt_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.salt))
                            mYNutritionList.add(activity.productHashMap["salt"]!!)
                        }

                        /** sodium value and unit */
                        if (nutrition.has("sodium_value")) {
                            activity.productHashMap["sodium"] = nutrition.getString("sodium_value") + "xxx" + nutrition.getString("sodium_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.sodium))
                            mYNutritionList.add(activity.productHashMap["sodium"]!!)
                        }

                        /** alcohol value and unit */
                        if (nutrition.has("alcohol_value")) {
                            activity.productHashMap["alcohol"] = nutrition.getString("alcohol_value") + "xxx" + nutrition.getString("alcohol_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.alcohol))
                            mYNutritionList.add(activity.productHashMap["alcohol"]!!)
                        }

                        /** other nutritions */
                        activity.nutrutionsToAddLater=  HashMap()
                        // Each line stores "valuexxxunit" under the name without its _value
                        // suffix. As above, a present value with a missing unit throws and skips
                        // every later nutrient.
                        if (nutrition.has("alpha-linolenic-acid_value")) activity.nutrutionsToAddLater!!["alpha-linolenic-acid"] = nutrition.getString("alpha-linolenic-acid_value") + "xxx" + nutrition.getString("alpha-linolenic-acid_unit")
                        if (nutrition.has("arachidic-acid_value")) activity.nutrutionsToAddLater!!["arachidic-acid"] = nutrition.getString("arachidic-acid_value") + "xxx" + nutrition.getString("arachidic-acid_unit")
                        if (nutrition.has("arachidonic-acid_value")) activity.nutrutionsToAddLater!!["arachidonic-acid"] = nutrition.getString("arachidonic-acid_value") + "xxx" + nutrition.getString("arachidonic-acid_unit")
                        if (nutrition.has("behenic-acid_value")) activity.nutrutionsToAddLater!!["behenic-acid"] = nutrition.getString("behenic-acid_value") + "xxx" + nutrition.getString("behenic-acid_unit")
                        if (nutrition.has("bicarbonate_value")) activity.nutrutionsToAddLater!!["bicarbonate"] = nutrition.getString("bicarbonate_value") + "xxx" + nutrition.getString("bicarbonate_unit")
                        if (nutrition.has("biotin_value")) activity.nutrutionsToAddLater!!["biotin"] = nutrition.getString("biotin_value") + "xxx" + nutrition.getString("biotin_unit")
                        if (nutrition.has("butyric-acid_value")) activity.nutrutionsToAddLater!!["butyric-acid"] = nutrition.getString("butyric-acid_value") + "xxx" + nutrition.getString("butyric-acid_unit")
                        if (nutrition.has("caffeine_value")) activity.nutrutionsToAddLater!!["caffeine"] = nutrition.getString("caffeine_value") + "xxx" + nutrition.getString("caffeine_unit")
                        if (nutrition.has("calcium_value")) activity.nutrutionsToAddLater!!["calcium"] = nutrition.getString("calcium_value") + "xxx" + nutrition.getString("calcium_unit")
                        if (nutrition.has("capric-acid_value")) activity.nutrutionsToAddLater!!["capric-acid"] = nutrition.getString("capric-acid_value") + "xxx" + nutrition.getString("capric-acid_unit")
                        if (nutrition.has("caproic-acid_value")) activity.nutrutionsToAddLater!!["caproic-acid"] = nutrition.getString("caproic-acid_value") + "xxx" + nutrition.getString("caproic-acid_unit")
                        if (nutrition.has("caprylic-acid_value")) activity.nutrutionsToAddLater!!["caprylic-acid"] = nutrition.getString("caprylic-acid_value") + "xxx" + nutrition.getString("caprylic-acid_unit")
                        if (nutrition.has("casein_value")) activity.nutrutionsToAddLater!!["casein"] = nutrition.getString("casein_value") + "xxx" + nutrition.getString("casein_unit")
                        if (nutrition.has("cerotic-acid_value")) activity.nutrutionsToAddLater!!["cerotic-acid"] = nutrition.getString("cerotic-acid_value") + "xxx" + nutrition.getString("cerotic-acid_unit")
                        if (nutrition.has("chloride_value")) activity.nutrutionsToAddLater!!["chloride"] = nutrition.getString("chloride_value") + "xxx" + nutrition.getString("chloride_unit")
                        if (nutrition.has("cholesterol_value")) activity.nutrutionsToAddLater!!["cholesterol"] = nutrition.getString("cholesterol_value") + "xxx" + nutrition.getString("cholesterol_unit")
                        if (nutrition.has("chromium_value")) activity.nutrutionsToAddLater!!["chromium"] = nutrition.getString("chromium_value") + "xxx" + nutrition.getString("chromium_unit")
                        // JSON keys are case-sensitive, so only a capital-C "Copper_value"
                        // matches. The entry is stored under lowercase "copper".
                        if (nutrition.has("Copper_value")) activity.nutrutionsToAddLater!!["copper"] = nutrition.getString("Copper_value") + "xxx" + nutrition.getString("Copper_unit")
                        if (nutrition.has("dihomo-gamma-linolenic-acid_value")) activity.nutrutionsToAddLater!!["dihomo-gamma-linolenic-acid"] = nutrition.getString("dihomo-gamma-linolenic-acid_value") + "xxx" + nutrition.getString("dihomo-gamma-linolenic-acid_unit")
                        if (nutrition.has("docosahexaenoic-acid_value")) activity.nutrutionsToAddLater!!["docosahexaenoic-acid"] = nutrition.getString("docosahexaenoic-acid_value") + "xxx" + nutrition.getString("docosahexaenoic-acid_unit")
                        if (nutrition.has("eicosapentaenoic-acid_value")) activity.nutrutionsToAddLater!!["eicosapentaenoic-acid"] = nutrition.getString("eicosapentaenoic-acid_value") + "xxx" + nutrition.getString("eicosapentaenoic-acid_unit")
                        if (nutrition.has("elaidic-acid_value")) activity.nutrutionsToAddLater!!["elaidic-acid"] = nutrition.getString("elaidic-acid_value") + "xxx" + nutrition.getString("elaidic-acid_unit")
                        if (nutrition.has("erucic-acid_value")) activity.nutrutionsToAddLater!!["erucic-acid"] = nutrition.getString("erucic-acid_value") + "xxx" + nutrition.getString("erucic-acid_unit")
                        if (nutrition.has("fluoride_value")) activity.nutrutionsToAddLater!!["fluoride"] = nutrition.getString("fluoride_value") + "xxx" + nutrition.getString("fluoride_unit")
                        if (nutrition.has("fructose_value")) activity.nutrutionsToAddLater!!["fructose"] = nutrition.getString("fructose_value") + "xxx" + nutrition.getString("fructose_unit")
                        if (nutrition.has("gamma-linolenic-acid_value")) activity.nutrutionsToAddLater!!["gamma-linolenic-acid"] = nutrition.getString("gamma-linolenic-acid_value") + "xxx" + nutrition.getString("gamma-linolenic-acid_unit")
                        if (nutrition.has("glucose_value")) activity.nutrutionsToAddLater!!["glucose"] = nutrition.getString("glucose_value") + "xxx" + nutrition.getString("glucose_unit")
                        if (nutrition.has("gondoic-acid_value")) activity.nutrutionsToAddLater!!["gondoic-acid"] = nutrition.getString("gondoic-acid_value") + "xxx" + nutrition.getString("gondoic-acid_unit")
                        if (nutrition.has("iodine_value")) activity.nutrutionsToAddLater!!["iodine"] = nutrition.getString("iodine_value") + "xxx" + nutrition.getString("iodine_unit")
                        if (nutrition.has("iron_value")) activity.nutrutionsToAddLater!!["iron"] = nutrition.getString("iron_value") + "xxx" + nutrition.getString("iron_unit")
                        if (nutrition.has("lactose_value")) activity.nutrutionsToAddLater!!["lactose"] = nutrition.getString("lactose_value") + "xxx" + nutrition.getString("lactose_unit")
                        if (nutrition.has("lauric-acid_value")) activity.nutrutionsToAddLater!!["lauric-acid"] = nutrition.getString("lauric-acid_value") + "xxx" + nutrition.getString("lauric-acid_unit")
                        if (nutrition.has("lignoceric-acid_value")) activity.nutrutionsToAddLater!!["lignoceric-acid"] = nutrition.getString("lignoceric-acid_value") + "xxx" + nutrition.getString("lignoceric-acid_unit")
                        if (nutrition.has("linoleic-acid_value")) activity.nutrutionsToAddLater!!["linoleic-acid"] = nutrition.getString("linoleic-acid_value") + "xxx" + nutrition.getString("linoleic-acid_unit")
                        if (nutrition.has("magnesium_value")) activity.nutrutionsToAddLater!!["magnesium"] = nutrition.getString("magnesium_value") + "xxx" + nutrition.getString("magnesium_unit")
                        if (nutrition.has("maltodextrins_value")) activity.nutrutionsToAddLater!!["maltodextrins"] = nutrition.getString("maltodextrins_value") + "xxx" + nutrition.getString("maltodextrins_unit")
                        if (nutrition.has("maltose_value")) activity.nutrutionsToAddLater!!["maltose"] = nutrition.getString("maltose_value") + "xxx" + nutrition.getString("maltose_unit")
                        if (nutrition.has("manganese_value")) activity.nutrutionsToAddLater!!["manganese"] = nutrition.getString("manganese_value") + "xxx" + nutrition.getString("manganese_unit")
                        if (nutrition.has("mead-acid_value")) activity.nutrutionsToAddLater!!["mead-acid"] = nutrition.getString("mead-acid_value") + "xxx" + nutrition.getString("mead-acid_unit")
                        if (nutrition.has("melissic-acid_value")) activity.nutrutionsToAddLater!!["melissic-acid"] = nutrition.getString("melissic-acid_value") + "xxx" + nutrition.getString("melissic-acid_unit")
                        if (nutrition.has("molybdenum_value")) activity.nutrutionsToAddLater!!["molybdenum"] = nutrition.getString("molybdenum_value") + "xxx" + nutrition.getString("molybdenum_unit")
                        if (nutrition.has("monounsaturated-fat_value")) activity.nutrutionsToAddLater!!["monounsaturated-fat"] = nutrition.getString("monounsaturated-fat_value") + "xxx" + nutrition.getString("monounsaturated-fat_unit")
                        if (nutrition.has("montanic-acid_value")) activity.nutrutionsToAddLater!!["montanic-acid"] = nutrition.getString("montanic-acid_value") + "xxx" + nutrition.getString("montanic-acid_unit")
                        if (nutrition.has("myristic-acid_value")) activity.nutrutionsToAddLater!!["myristic-acid"] = nutrition.getString("myristic-acid_value") + "xxx" + nutrition.getString("myristic-acid_unit")
                        if (nutrition.has("nervonic-acid_value")) activity.nutrutionsToAddLater!!["nervonic-acid"] = nutrition.getString("nervonic-acid_value") + "xxx" + nutrition.getString("nervonic-acid_unit")
                        if (nutrition.has("nucleotides_value")) activity.nutrutionsToAddLater!!["nucleotides"] = nutrition.getString("nucleotides_value") + "xxx" + nutrition.getString("nucleotides_unit")
                        if (nutrition.has("oleic-acid_value")) activity.nutrutionsToAddLater!!["oleic-acid"] = nutrition.getString("oleic-acid_value") + "xxx" + nutrition.getString("oleic-acid_unit")
                        if (nutrition.has("omega-3-fat_value")) activity.nutrutionsToAddLater!!["omega-3-fat"] = nutrition.getString("omega-3-fat_value") + "xxx" + nutrition.getString("omega-3-fat_unit")
                        if (nutrition.has("omega-6-fat_value")) activity.nutrutionsToAddLater!!["omega-6-fat"] = nutrition.getString("omega-6-fat_value") + "xxx" + nutrition.getString("omega-6-fat_unit")
                        if (nutrition.has("omega-9-fat_value")) activity.nutrutionsToAddLater!!["omega-9-fat"] = nutrition.getString("omega-9-fat_value") + "xxx" + nutrition.getString("omega-9-fat_unit")
                        if (nutrition.has("palmitic-acid_value")) activity.nutrutionsToAddLater!!["palmitic-acid"] = nutrition.getString("palmitic-acid_value") + "xxx" + nutrition.getString("palmitic-acid_unit")
                        if (nutrition.has("pantothenic-acid_value")) activity.nutrutionsToAddLater!!["pantothenic-acid"] = nutrition.getString("pantothenic-acid_value") + "xxx" + nutrition.getString("pantothenic-acid_unit")
                        // The unit is read just like the others. A ph_value without ph_unit ends
                        // the parse at this line.
                        if (nutrition.has("ph_value")) activity.nutrutionsToAddLater!!["ph"] = nutrition.getString("ph_value") + "xxx" + nutrition.getString("ph_unit")
                        if (nutrition.has("phosphorus_value")) activity.nutrutionsToAddLater!!["phosphorus"] = nutrition.getString("phosphorus_value") + "xxx" + nutrition.getString("phosphorus_unit")
                        if (nutrition.has("polyunsaturated-fat_value")) activity.nutrutionsToAddLater!!["polyunsaturated-fat"] = nutrition.getString("polyunsaturated-fat_value") + "xxx" + nutrition.getString("polyunsaturated-fat_unit")
                        if (nutrition.has("potassium_value")) activity.nutrutionsToAddLater!!["potassium"] = nutrition.getString("potassium_value") + "xxx" + nutrition.getString("potassium_unit")
                        if (nutrition.has("selenium_value")) activity.nutrutionsToAddLater!!["selenium"] = nutrition.getString("selenium_value") + "xxx" + nutrition.getString("selenium_unit")
                        if (nutrition.has("serum-proteins_value")) activity.nutrutionsToAddLater!!["serum-proteins"] = nutrition.getString("serum-proteins_value") + "xxx" + nutrition.getString("serum-proteins_unit")
                        if (nutrition.has("silica_value")) activity.nutrutionsToAddLater!!["silica"] = nutrition.getString("silica_value") + "xxx" + nutrition.getString("silica_unit")
                        if (nutrition.has("starch_value")) activity.nutrutionsToAddLater!!["starch"] = nutrition.getString("starch_value") + "xxx" + nutrition.getString("starch_unit")
                        if (nutrition.has("stearic-acid_value")) activity.nutrutionsToAddLater!!["stearic-acid"] = nutrition.getString("stearic-acid_value") + "xxx" + nutrition.getString("stearic-acid_unit")
                        if (nutrition.has("sucrose_value")) activity.nutrutionsToAddLater!!["sucrose"] = nutrition.getString("sucrose_value") + "xxx" + nutrition.getString("sucrose_unit")
                        if (nutrition.has("taurine_value")) activity.nutrutionsToAddLater!!["taurine"] = nutrition.getString("taurine_value") + "xxx" + nutrition.getString("taurine_unit")
                        if (nutrition.has("trans-fat_value")) activity.nutrutionsToAddLater!!["trans-fat"] = nutrition.getString("trans-fat_value") + "xxx" + nutrition.getString("trans-fat_unit")
                        if (nutrition.has("vitamin-a_value")) activity.nutrutionsToAddLater!!["vitamin-a"] = nutrition.getString("vitamin-a_value") + "xxx" + nutrition.getString("vitamin-a_unit")
                        if (nutrition.has("vitamin-b1_value")) activity.nutrutionsToAddLater!!["vitamin-b1"] = nutrition.getString("vitamin-b1_value") + "xxx" + nutrition.getString("vitamin-b1_unit")
                        if (nutrition.has("vitamin-b12_value")) activity.nutrutionsToAddLater!!["vitamin-b12"] = nutrition.getString("vitamin-b12_value") + "xxx" + nutrition.getString("vitamin-b12_unit")
                        if (nutrition.has("vitamin-b2_value")) activity.nutrutionsToAddLater!!["vitamin-b2"] = nutrition.getString("vitamin-b2_value") + "xxx" + nutrition.getString("vitamin-b2_unit")
                        if (nutrition.has("vitamin-b6_value")) activity.nutrutionsToAddLater!!["vitamin-b6"] = nutrition.getString("vitamin-b6_value") + "xxx" + nutrition.getString("vitamin-b6_unit")
                        if (nutrition.has("vitamin-b9_value")) activity.nutrutionsToAddLater!!["vitamin-b9"] = nutrition.getString("vitamin-b9_value") + "xxx" + nutrition.getString("vitamin-b9_unit")
                        if (nutrition.has("vitamin-c_value")) activity.nutrutionsToAddLater!!["vitamin-c"] = nutrition.getString("vitamin-c_value") + "xxx" + nutrition.getString("vitamin-c_unit")
                        if (nutrition.has("vitamin-d_value")) activity.nutrutionsToAddLater!!["vitamin-d"] = nutrition.getString("vitamin-d_value") + "xxx" + nutrition.getString("vitamin-d_unit")
                        if (nutrition.has("vitamin-e_value")) activity.nutrutionsToAddLater!!["vitamin-e"] = nutrition.getString("vitamin-e_value") + "xxx" + nutrition.getString("vitamin-e_unit")
                        if (nutrition.has("vitamin-k_value")) activity.nutrutionsToAddLater!!["vitamin-k"] = nutrition.getString("vitamin-k_value") + "xxx" + nutrition.getString("vitamin-k_unit")
                        if (nutrition.has("zinc_value")) activity.nutrutionsToAddLater!!["zinc"] = nutrition.getString("zinc_value") + "xxx" + nutrition.getString("zinc_unit")
                    }
                }
            } catch (e: MalformedURLException) {
                // Each failure is only logged. Fields written before it, including productFound,
                // stay set, so the form can be partly filled.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                // Runs on success and on every caught failure, so the connection is released
                // either way.
                urlConnection?.disconnect()
                // Closing has its own catch, so a close failure is logged and is not raised from
                // the finally block.
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Always null. Results reach the activity only through the fields written above, never
            // through this return value.
            return null
        }
    }
    }
}
