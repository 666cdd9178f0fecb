package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import com.hootsuite.nachos.NachoTextView
import com.loopj.android.http.RequestParams
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R

// This file shows part 4 of 7 of the class AddProductActivity. This part fills the
// request parameters with the product fields that the user has changed.
// Listed members used here, declared in other parts:
//   private fun getValues(nachoTextView: NachoTextView): String
class AddProductActivity : BaseActivity(), View.OnClickListener {

    private var languageCode: String? = null
    lateinit var productHashMap: HashMap<String, String>
    private var allEditViews: Set<CustomValidatingEditTextView> = emptySet()

    /**
     * Only fields whose text differs from the stored value in productHashMap are added, so
     * unchanged fields are never sent. Most fields are also skipped when empty, so clearing one of
     * those fields sends nothing for it rather than an empty value. The fixed keys above and below
     * are always sent.
     */
    private fun getParams(params: RequestParams) {
        params.put("code", productHashMap["produit_code"])
        params.put("user_id", "example-app-user")
        params.put("password", "YOUR_PASSWORD")
        params.put("lang", languageCode)
        params.put("imgid", "1")

        // Unlike the other fields, the name has no emptiness check. An empty name is sent whenever
        // it differs from "produit_nom", and if that key is missing, any text, even empty, counts
        // as a change.
        if (productHashMap["produit_nom"] != (findViewById<View>(R.id.name) as EditText).text.toString())
            params.put("product_name", (findViewById<View>(R.id.name) as EditText).text.toString())

        // This fixed comment goes with every request, whatever fields changed.
        params.put("comment", "added with the allergy Android app")

        // Quantity is checked against "produit_quantity". If that key is missing, any non-empty
        // quantity counts as changed.
        if ((findViewById<View>(R.id.quantity) as EditText).text.isNotEmpty() &&
            productHashMap["produit_quantity"] != (findViewById<View>(R.id.quantity) as EditText).text.toString()
        )
            params.put("quantity", (findViewById<View>(R.id.quantity) as EditText).text)

        // The change test compares the raw chip text, but the value sent is built by getValues, so
        // the sent string can differ from the text that was compared.
        if ((findViewById<View>(R.id.brand) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_brand"] != (findViewById<View>(R.id.brand) as NachoTextView).text.toString()
        )
            params.put("brands", getValues(findViewById<View>(R.id.brand) as NachoTextView))

        if ((findViewById<View>(R.id.packaging) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_packaging"] != (findViewById<View>(R.id.packaging) as NachoTextView).text.toString()
        )
            params.put("packaging", getValues(findViewById(R.id.packaging)))

        if ((findViewById<View>(R.id.categories) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_categories"] != (findViewById<View>(R.id.categories) as NachoTextView).text.toString()
        )
            params.put("categories", getValues(findViewById(R.id.categories)))

        if ((findViewById<View>(R.id.label) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_labels"] != (findViewById<View>(R.id.label) as NachoTextView).text.toString()
        )
            params.put("labels", getValues(findViewById(R.id.label)))

        if ((findViewById<View>(R.id.ingredients_list) as EditText).text.isNotEmpty() &&
            productHashMap["produit_ingredients"] != (findViewById<View>(R.id.ingredients_list) as EditText).text.toString()
        )
            params.put("ingredients_text", (findViewById<View>(R.id.ingredients_list) as EditText).text)

        if ((findViewById<View>(R.id.traces) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_traces"] != (findViewById<View>(R.id.traces) as NachoTextView).text.toString()
        )
            params.put("traces", (findViewById<View>(R.id.traces) as NachoTextView).text.toString())

        if ((findViewById<View>(R.id.origin_of_ingredients) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_origine_ingredients"] != (findViewById<View>(R.id.origin_of_ingredients) as NachoTextView).text.toString()
        )
            params.put("origins", getValues(findViewById(R.id.origin_of_ingredients)))

        if ((findViewById<View>(R.id.manufacturing_place) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_manufacturing_place"] != (findViewById<View>(R.id.manufacturing_place) as NachoTextView).text.toString()
        )
            params.put("manufacturing_places", getValues(findViewById(R.id.manufacturing_place)))

        if ((findViewById<View>(R.id.emb_code) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_emb_code"] != (findViewById<View>(R.id.emb_code) as NachoTextView).text.toString()
        )
            params.put("emb_codes", getValues(findViewById(R.id.emb_code)))

        if ((findViewById<View>(R.id.link) as EditText).text.isNotEmpty() &&
            productHashMap["produit_link"] != (findViewById<View>(R.id.link) as EditText).text.toString()
        )
            params.put("url", (findViewById<View>(R.id.link) as EditText).text)

        if ((findViewById<View>(R.id.country_where_purchased) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_purchased_place"] != (findViewById<View>(R.id.country_where_purchased) as NachoTextView).text.toString()
        )
            params.put("purchase_places", getValues(findViewById(R.id.country_where_purchased)))

        if ((findViewById<View>(R.id.stores) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_store"] != (findViewById<View>(R.id.stores) as NachoTextView).text.toString()
        )
            params.put("stores", getValues(findViewById(R.id.stores)))

        if ((findViewById<View>(R.id.countries_where_sold) as NachoTextView).text.isNotEmpty() &&
            productHashMap["produit_country_sold"] != (findViewById<View>(R.id.countries_where_sold) as NachoTextView).text.toString()
        )
            params.put("countries", getValues(findViewById(R.id.countries_where_sold)))

        // The serving size view may not exist in the current layout. When findViewById returns
        // null, no serving size is sent and the block below is never cast.
        if (findViewById<View>(R.id.serving_size) != null) {
            // The text of these custom views is force-unwrapped, so a view with null text throws
            // here instead of being skipped.
            if ((findViewById<View>(R.id.serving_size) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                productHashMap["produit_serving_size"] != (findViewById<View>(R.id.serving_size) as CustomValidatingEditTextView).text!!.toString()
            )
                // Number and unit are joined with no separator: text "30" with the spinner's item
                // "g" gives "30g". The spinner item is turned into a string by its toString.
                params.put(
                    "serving_size",
                    (findViewById<View>(R.id.serving_size) as CustomValidatingEditTextView).text.toString() + (findViewById<View>(
                        R.id.spinner_serving_unit
                    ) as Spinner).selectedItem
                )
        }

        // Once the no-nutrition box is checked, only "no_nutrition_data" is sent and every
        // nutriment field below is ignored, even if it has values.
        if ((findViewById<View>(R.id.checkbox_no_nutrition_data) as CheckBox).isChecked)
            params.put("no_nutrition_data", "true")
        else {
            // This is sent whenever the box is unchecked, even if no nutrient value changed. Any
            // radio state other than for100g_100ml being checked means "serving".
            params.put(
                "nutrition_data_per",
                if ((findViewById<View>(R.id.for100g_100ml) as RadioButton).isChecked)
                    "100g"
                else
                    "serving"
            )
            // Each nutrient follows the same rule: it is skipped if its view is absent, empty, or
            // equal to the stored value. The unit from its own spinner is sent only together with
            // its value, never on its own.
            if (findViewById<View>(R.id.energy) != null) {
                if ((findViewById<View>(R.id.energy) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["energy"] != (findViewById<View>(R.id.energy) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put(
                        "nutriment_energy",
                        (findViewById<View>(R.id.energy) as CustomValidatingEditTextView).text.toString()
                    )
                    params.put("nutriment_energy_unit", (findViewById<View>(R.id.spinner_energy_unit) as Spinner).selectedItem)
                }
            }
            if (findViewById<View>(R.id.fat) != null) {
                if ((findViewById<View>(R.id.fat) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["fat"] != (findViewById<View>(R.id.fat) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_fat", (findViewById<View>(R.id.fat) as CustomValidatingEditTextView).text)
                    params.put("nutriment_fat_unit", (findViewById<View>(R.id.spinner_fat_unit) as Spinner).selectedItem)
                }
            }
            // The stored key and the parameter name both use the hyphen, "saturated-fat", not an
            // underscore. Renaming one side alone would make every value look changed or send it
            // under a different key.
            if (findViewById<View>(R.id.saturated_fat) != null) {
                if ((findViewById<View>(R.id.saturated_fat) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["saturated-fat"] != (findViewById<View>(R.id.saturated_fat) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_saturated-fat", (findViewById<View>(R.id.saturated_fat) as CustomValidatingEditTextView).text)
                    params.put(
                        "nutriment_saturated-fat_unit",
                        (findViewById<View>(R.id.spinner_saturatedfat_unit) as Spinner).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.carbohydrates) != null) {
                if ((findViewById<View>(R.id.carbohydrates) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["carbohydrates"] != (findViewById<View>(R.id.carbohydrates) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put(
                        "nutriment_carbohydrates",
                        (findViewById<View>(R.id.carbohydrates) as CustomValidatingEditTextView).text
                    )
                    params.put(
                        "nutriment_carbohydrates_unit",
                        (findViewById<View>(R.id.spinner_carbohydrates_unit) as Spinner).selectedItem
                    )
                }
            }

            if (findViewById<View>(R.id.sugars) != null) {
                if ((findViewById<View>(R.id.sugars) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["sugars"] != (findViewById<View>(R.id.sugars) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_sugars", (findViewById<View>(R.id.sugars) as CustomValidatingEditTextView).text)
                    params.put(
                        "nutriment_sugars_unit",
                        (findViewById<View>(R.id.spinner_sugars_unit) as Spinner).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.fiber) != null) {
                if ((findViewById<View>(R.id.fiber) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["fiber"] != (findViewById<View>(R.id.fiber) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_fiber", (findViewById<View>(R.id.fiber) as CustomValidatingEditTextView).text)
                    params.put(
                        "nutriment_fiber_unit",
                        (findViewById<View>(R.id.spinner_fiber_unit) as Spinner).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.proteins) != null) {
                if ((findViewById<View>(R.id.proteins) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["proteins"] != (findViewById<View>(R.id.proteins) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_proteins", (findViewById<View>(R.id.proteins) as CustomValidatingEditTextView).text)
                    params.put(
                        "nutriment_proteins_unit",
                        (findViewById<View>(R.id.spinner_proteins_unit) as Spinner).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.salt) != null) {
                if ((findViewById<View>(R.id.salt) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["salt"] != (findViewById<View>(R.id.salt) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_salt", (findViewById<View>(R.id.salt) as CustomValidatingEditTextView).text)
                    params.put("nutriment_salt_unit", (findViewById<View>(R.id.spinner_salt_unit) as Spinner).selectedItem)
                }
            }
            if (findViewById<View>(R.id.sodium) != null) {
                if ((findViewById<View>(R.id.sodium) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["sodium"] != (findViewById<View>(R.id.sodium) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_sodium", (findViewById<View>(R.id.sodium) as CustomValidatingEditTextView).text)
                    params.put("nutriment_sodium_unit", (findViewById<View>(R.id.spinner_sodium_unit) as Spinner).selectedItem)
                }
            }
            // Alcohol is the only nutrient here sent without a unit parameter; there is no spinner
            // read for it.
            if (findViewById<View>(R.id.alcohol) != null) {
                if ((findViewById<View>(R.id.alcohol) as CustomValidatingEditTextView).text!!.isNotEmpty() &&
                    productHashMap["alcohol"] != (findViewById<View>(R.id.alcohol) as CustomValidatingEditTextView).text!!.toString()
                ) {
                    params.put("nutriment_alcohol", (findViewById<View>(R.id.alcohol) as CustomValidatingEditTextView).text)
                }
            }
            // Each extra nutrient view sends two keys built from its entryName: for entryName "x"
            // that is "nutriment_x" and "nutriment_x_unit". attachedSpinner is force-unwrapped, so
            // every view in allEditViews must have a spinner attached, or this throws once its
            // text is non-empty.
            for (item in allEditViews) {
                if (item.text!!.isNotEmpty() && productHashMap[item.text.toString()] != item.text!!.toString()) {
                    params.put("nutriment_" + item.entryName, item.text)
                    params.put("nutriment_" + item.entryName + "_unit", item.attachedSpinner!!.selectedItem)
                }
            }
        }
    }

}
