package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.MaterialDialog
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import org.apache.commons.lang3.StringUtils

class AddProductActivity : BaseActivity(), View.OnClickListener {
    /**
     * Both sets must be initialized before btn_add_a_nutrient is tapped. Otherwise the lateinit
     * access throws.
     */
    private lateinit var allEditViews: MutableSet<CustomValidatingEditTextView?>
    private lateinit var positions: MutableSet<Int>
    /**
     * Holds the nutrients_array positions that already have a row. It is used to reject
     * duplicates.
     */
    private val index: HashSet<Int> = HashSet()
    private var quelleImage: String? = null
    private var languageCode: String? = null
    private var pathImageFrontDownoad: String? = null
    private var pathImageIngredientsDownoad: String? = null
    private var pathImageNutritionDownoad: String? = null

    /**
     * Each branch compares identity against the view fetched by ID. The first match handles the
     * click.
     */
    override fun onClick(v: View) {
        when {
            v === findViewById<View>(R.id.section_product_details_title) -> {
                setVisibility(findViewById(R.id.section_product_details_card),
                        findViewById(R.id.name),
                        findViewById(R.id.section_product_details_title))
            }
            v === findViewById<View>(R.id.section_product_ingredients_title) -> {
                setVisibility(findViewById(R.id.section_product_ingredients_card),
                        findViewById(R.id.ingredients_list),
                        findViewById(R.id.section_product_ingredients_title))
            }
            v === findViewById<View>(R.id.section_product_manufacturing_title) -> {
                setVisibility(findViewById(R.id.section_product_manufacturing_card),
                        findViewById(R.id.origin_of_ingredients),
                        findViewById(R.id.section_product_manufacturing_title))
            }
            v === findViewById<View>(R.id.section_product_purchasing_title) -> {
                setVisibility(findViewById(R.id.section_product_purchasing_card),
                        findViewById(R.id.country_where_purchased),
                        findViewById(R.id.section_product_purchasing_title))
            }
            v === findViewById<View>(R.id.section_product_nutrition_title) -> {
                setVisibility(findViewById(R.id.section_product_nutrition_card),
                        findViewById(R.id.serving_size),
                        findViewById(R.id.section_product_nutrition_title))
            }
            v === findViewById<Button>(R.id.btn_add) -> {
                // Pending tokens are turned into chips before checkIfFilled runs, so the check
                // sees them.
                chipifyAllUnterminatedTokens()
                checkIfFilled()
            }

            // #########################################
            // IMAGE RELATED STUFF
            // #########################################
            v === findViewById<View>(R.id.btnAddImageFront) -> {
                // The tag holds this literal text while no image has been set yet
                if (findViewById<ImageView>(R.id.btnAddImageFront).getTag().toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                    cropRotateImage("", getString(R.string.set_img_front))
                } else {
                    val uri = "file://" + pathImageFrontDownoad
                    cropRotateImage(uri, getString(R.string.set_img_front))
                }
                // Records which image slot the crop is for.
                quelleImage = "front"
            }
            v === findViewById<View>(R.id.btnEditImageFront) -> {
                // Edit buttons always start from an empty URI, whatever image is already set.
                cropRotateImage("", getString(R.string.set_img_front))
                quelleImage = "front"
            }
            v === findViewById<View>(R.id.btnAddImageIngredients) -> {
                if (findViewById<ImageView>(R.id.btnAddImageIngredients)
                                .getTag().toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                    cropRotateImage("", getString(R.string.set_ingredient_img))
                } else {
                    val uri = "file://" + pathImageIngredientsDownoad
                    cropRotateImage(uri, getString(R.string.set_ingredient_img))
                }
                quelleImage = "ingredients"
            }
            v === findViewById<View>(R.id.btnEditImageIngredients) -> {
                cropRotateImage("", getString(R.string.set_ingredient_img))
                quelleImage = "ingredients"
            }
            v === findViewById<View>(R.id.btnAddImageNutritionFacts) -> {
                if (findViewById<ImageView>(R.id.btnAddImageNutritionFacts)
                                .getTag().toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                    cropRotateImage("", getString(R.string.set_img_nutrients))
                } else {
                    val uri = "file://" + pathImageNutritionDownoad
                    cropRotateImage(uri, getString(R.string.set_img_nutrients))
                }
                quelleImage = "nutrition"
            }
            v === findViewById<View>(R.id.btnEditImageNutritionFacts) -> {
                cropRotateImage("", getString(R.string.set_img_nutrients))
                quelleImage = "nutrition"
            }
            v === findViewById<View>(R.id.language) -> {
                val languageCodes = resources.getStringArray(R.array.languages_array)
                val languageNames = arrayOfNulls<String>(languageCodes.size)
                var selectedLanguageIndex = 0
                var i = 0
                val finalLocalValues: MutableList<String> = ArrayList()
                val finalNativeValues: MutableList<String?> = ArrayList()
                while (i < languageCodes.size) {
                    // The dialog preselects the entry whose code equals languageCode. If nothing
                    // matches, it preselects entry 0.
                    if (languageCodes[i] == languageCode) {
                        selectedLanguageIndex = i
                    }
                    val language = getLocale(languageCodes[i])
                    // Codes for which getLocale returns null are left out. Both lists grow
                    // together, so "which" in the callback indexes finalLocalValues for the same
                    // entry.
                    if (language != null) {
                        // Each language name is shown in that language itself, with its first
                        // letter capitalized.
                        languageNames[i] = StringUtils.capitalize(language.getDisplayName(language))
                        finalNativeValues.add(languageNames[i])
                        finalLocalValues.add(languageCodes[i])
                    }
                    i++
                }
                MaterialDialog.Builder(this)
                        .title(R.string.preference_choose_language_dialog_title)
                        .items(finalNativeValues).itemsCallbackSingleChoice(
                                selectedLanguageIndex, object : MaterialDialog.ListCallbackSingleChoice {
                            override fun onSelection(dialog: MaterialDialog?,
                                                     view: View?, which: Int, text: CharSequence): Boolean {
                                val name = findViewById<EditText>(R.id.name)
                                // Changing the product language clears the name field before the
                                // new language is applied.
                                name.setText(null)
                                setProductLanguage(finalLocalValues[which])
                                return true
                            }
                        }).positiveText(R.string.ok_button).show()
                // ###########################################################
                // RELATED TO NUTRIENT
                // ###########################################################
            }
            v === findViewById<View>(R.id.btn_add_a_nutrient) -> {
                MaterialDialog.Builder(this)
                        .title(R.string.choose_nutrient).items(R.array.nutrients_array)
                        .itemsCallback(object : MaterialDialog.ListCallback {
                            override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, text: CharSequence) {
                                // Each nutrient in nutrients_array can be added only once. A
                                // repeated pick adds no row and shows a toast naming that
                                // nutrient.
                                if (!index.contains(i)) {
                                    index.add(i)
                                    val rowView = addNutrientRow(i, text, false, null, 0)
                                    allEditViews.add(rowView)
                                    positions.add(i)
                                } else {
                                    val nutrients = resources.getStringArray(R.array.nutrients_array)
                                    Toast.makeText(this@AddProductActivity, getString(R.string.nutrient_already_added,
                                            nutrients[i]), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }).show()
            }
        }
    }

    /**
     * Toggles one section. Opening shows the card, moves focus to its first field and switches the
     * title arrow to "up". Closing uses GONE, so the card takes no layout space, and switches the
     * arrow back to "down".
     */
    private fun setVisibility(sectionCard: CardView, focusable: EditText,
                              sectionTitle: TextView) {
        if (sectionCard.visibility != View.VISIBLE) {
            sectionCard.visibility = View.VISIBLE
            focusable.requestFocus()
            sectionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_keyboard_arrow_up_grey_24dp, 0)
        } else {
            sectionCard.visibility = View.GONE
            sectionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.ic_keyboard_arrow_down_grey_24dp, 0)
        }
    }

    private fun dpsToPixel(dps: Int): Int {
        val r = resources
        // Converts dp to pixels and rounds half up by adding 0.5 before truncation. For example, 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px. For negative input, truncation goes
        // toward zero instead.
        return ((dps * r.displayMetrics.density) + 0.5f).toInt()
    }
}
