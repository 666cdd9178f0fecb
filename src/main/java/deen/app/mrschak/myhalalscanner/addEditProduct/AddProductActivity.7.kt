package deen.app.mrschak.myhalalscanner.addEditProduct

import android.os.AsyncTask
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.hootsuite.nachos.NachoTextView
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import java.lang.ref.WeakReference
import java.util.Locale

class AddProductActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /*
         * Background task that fills the form fields, images and nutrition rows
         * from the product data once loading has finished.
         */
        private class GetProduct internal constructor(activity: AddProductActivity) : AsyncTask<String, String, String>() {
            /**
             * These two lists grow together in the loop below, so entry i of the value list
             * belongs to row i of the view list.
             */
            private val mYNutritionListViews = ArrayList<CustomValidatingEditTextView>()
            private val mYNutritionList = ArrayList<String>()
            /**
             * Only a weak reference is held, so a running task does not keep a closed activity in
             * memory.
             */
            private val activityReference: WeakReference<AddProductActivity> = WeakReference(activity)

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val activity = activityReference.get()
                // If the activity is gone or closing, nothing is filled and the progress layout
                // stays as it is.
                if (activity == null || activity.isFinishing) return
                // The map must hold this key, or the !! throws. An empty string means there is no
                // front image to load.
                if (activity.productHashMap["produit_image_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_path"])
                            .into(activity.findViewById(R.id.btnAddImageFront) as ImageView)
                    (activity.findViewById(R.id.btnAddImageFront) as ImageView).tag = "autres"
                    (activity.findViewById(R.id.btnEditImageFront) as Button).visibility = View.VISIBLE
                }
                activity.productHashMap["produit_langage"]?.let {
                    activity.setProductLanguage(it)
                }
                (activity.findViewById(R.id.name) as EditText).setText(activity.productHashMap["produit_nom"])
                (activity.findViewById(R.id.quantity) as EditText).setText(activity.productHashMap["produit_quantity"])
                (activity.findViewById(R.id.brand) as NachoTextView).setText(activity.productHashMap["produit_brand"])
                (activity.findViewById(R.id.categories) as NachoTextView).setText(splitTo(activity.productHashMap["produit_categories"]))
                (activity.findViewById(R.id.packaging) as NachoTextView).setText(splitTo(activity.productHashMap["produit_packaging"]))
                (activity.findViewById(R.id.label) as NachoTextView).setText(splitTo(activity.productHashMap["produit_labels"]))
                if (activity.productHashMap["produit_image_ingredients_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_ingredients_path"])
                            .into(activity.findViewById(R.id.btnAddImageIngredients) as ImageView)
                    (activity.findViewById(R.id.btnAddImageIngredients) as ImageView).tag = "autres"
                    (activity.findViewById(R.id.btnEditImageIngredients) as Button).visibility = View.VISIBLE
                }
                (activity.findViewById(R.id.ingredients_list) as EditText).setText(activity.productHashMap["produit_ingredients"])
                (activity.findViewById(R.id.traces) as NachoTextView).setText(splitTo(activity.productHashMap["produit_traces"]))
                (activity.findViewById(R.id.origin_of_ingredients) as NachoTextView).setText(splitTo(activity.productHashMap["produit_origine_ingredients"]))
                (activity.findViewById(R.id.manufacturing_place) as NachoTextView).setText(splitTo(activity.productHashMap["produit_manufacturing_place"]))
                (activity.findViewById(R.id.emb_code) as NachoTextView).setText(splitTo(activity.productHashMap["produit_emb_code"]))
                (activity.findViewById(R.id.link) as EditText).setText(activity.productHashMap["produit_link"])
                (activity.findViewById(R.id.country_where_purchased) as NachoTextView).setText(splitTo(activity.productHashMap["produit_purchased_place"]))
                (activity.findViewById(R.id.stores) as NachoTextView).setText(splitTo(activity.productHashMap["produit_store"]))
                (activity.findViewById(R.id.countries_where_sold) as NachoTextView).setText(splitTo(activity.productHashMap["produit_country_sold"]))
                if (activity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_nutrition_path"])
                            .into(activity.findViewById(R.id.btnAddImageNutritionFacts) as ImageView)
                    (activity.findViewById(R.id.btnAddImageNutritionFacts) as ImageView).tag = "autres"
                    (activity.findViewById(R.id.btnEditImageNutritionFacts) as Button).visibility = View.VISIBLE
                }

                // Rows are added in the order of this resource array, not the order of the map.
                val stringArray = activity.resources.getStringArray(R.array.nutrients_array)
                for (i in stringArray.indices) {
                    // While this map is null, no nutrient rows are added and the nutrition fields
                    // get empty lists.
                    if (activity.nutrutionsToAddLater != null) {
                        if (activity.nutrutionsToAddLater!![stringArray[i].toLowerCase(Locale.getDefault())] != null) {
                            // The value key has spaces turned into hyphens and is lowercased, so
                            // "Saturated fat" is looked up as "saturated-fat".
                            val value = activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]
                            // Row positions start at 0 and go up by one per added row, so three
                            // nutrients get 0, 1 and 2.
                            if (activity.positions.isEmpty()) {
                                activity.positions.add(0)
                            } else {
                                activity.positions.add(activity.positions.last() + 1)
                            }
                            val editView = activity.addNutrientRow(activity.positions.last(), getNutriment(activity, stringArray[i]), true, value, 0)
                            activity.allEditViews.add(editView)
                            activity.productHashMap[activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]!!] = value.toString()
                            mYNutritionListViews.add(editView)
                            mYNutritionList.add(activity.productHashMap[activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]]!!)
                        }
                    }
                }
                // Only the exact string "on" ticks the no-data box. Any other value, including
                // null, shows the nutrition section instead.
                when (activity.productHashMap["produit_no_nutrition_data"]) {
                    "on" -> (activity.findViewById(R.id.checkbox_no_nutrition_data) as CheckBox).isChecked = true
                    else -> {
                        if (activity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                            Picasso.with(activity).load(activity.productHashMap["produit_image_nutrition_path"])
                                    .into(activity.findViewById(R.id.btnAddImageNutritionFacts) as ImageView)
                            (activity.findViewById(R.id.btnAddImageNutritionFacts) as ImageView).tag = "autres"
                            (activity.findViewById(R.id.btnEditImageNutritionFacts) as Button).visibility = View.VISIBLE
                        }
                        // Anything other than "100g", including a missing key, selects per
                        // serving.
                        when (activity.productHashMap["produit_nutrition_data_per"]) {
                            "100g" -> (activity.findViewById(R.id.for100g_100ml) as RadioButton).isChecked = true
                            else -> (activity.findViewById(R.id.per_serving) as RadioButton).isChecked = true
                        }
                        // This relies on the two lists built above having the same length and
                        // order.
                        fillNutrition(mYNutritionListViews, mYNutritionList)
                    }
                }
                (activity.findViewById(R.id.progressbar_layout) as RelativeLayout).visibility = View.GONE
                (activity.findViewById(R.id.scrollView) as ScrollView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Nutrient names mapped to their values. This stays null when there are no nutrients to add.
     */
    private var nutrutionsToAddLater: HashMap<String, String>? = null
    private lateinit var allEditViews: MutableSet<CustomValidatingEditTextView>
    /**
     * Positions handed to addNutrientRow. The loop above takes last() as the newest position.
     */
    private lateinit var positions: MutableSet<Int>
}
