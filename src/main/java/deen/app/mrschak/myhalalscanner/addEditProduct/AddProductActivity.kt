/*
 * Runs a form for entering a new product or editing an existing one by barcode, covering text
 * details, chip lists, three images and nutrition values, and posts the result to a remote product
 * service. onCreate wires every clickable view to onClick and, in edit mode, starts GetProduct,
 * which downloads the product JSON on a background thread, records each server value in
 * productHashMap and saves the product images to temp files. GetProduct's onPostExecute then fills
 * the form from that map. On submit, getParams compares each field with productHashMap, so most
 * fields enter the request only when they are new or changed. The crop screen returns through
 * onActivityResult, which sets the per-image path and send flag that checkIfFilled reads, while
 * runtime nutrient rows are tracked in index, positions and allEditViews.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.hootsuite.nachos.NachoTextView
import com.hootsuite.nachos.validator.ChipifyingNachoValidator
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff.AddProductCheckIfFilledCallback
import deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff.FoodUserClientUsage
import deen.app.mrschak.myhalalscanner.classes.AllMyStatics
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.android.synthetic.main.activity_add_product.*
import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * One onClick serves every button and section title; it finds the tapped view by comparing it by
 * identity with the result of findViewById.
 */
class AddProductActivity : BaseActivity(), View.OnClickListener {

    // Minimum size we accept for a cropped image when used as product image
    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF = 640
    /**
     * Passed with the width to setMinCropResultSize in cropRotateImage, so the crop window can
     * never shrink below 640 by 160 pixels.
     */
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF = 160
    /**
     * Set to true by GetProduct only when the downloaded JSON reports status 1.
     */
    private var productFound: Boolean = false
    /**
     * Names the image slot that the pending crop belongs to: "front", "ingredients" or
     * "nutrition". onActivityResult switches on it, and it ignores a result when the value is
     * anything else, such as the initial empty string.
     */
    private var quelleImage: String = ""
    // the most recently added edit text
    private lateinit var lastEditText: EditText
    /**
     * Assigned only after a successful crop, and read only right after that assignment; reading it
     * earlier would throw, because it is lateinit.
     */
    private lateinit var resultUri: Uri
    /**
     * Holds the first two characters of the default locale's string form, e.g. "en_US" gives "en";
     * a locale string shorter than two characters would make substring throw.
     */
    private var appLanguageCode: String = ""
    /**
     * Holds the picker's selected country code, lower-cased with the default locale, e.g. "FR"
     * becomes "fr".
     */
    private var codeCountry: String = ""
    /**
     * Remembers the row created for the starch nutrient, which gets its own unit list in
     * addNutrientRow; it stays null until such a row exists.
     */
    private var starchEditText: CustomValidatingEditTextView? = null
    /**
     * Holds the nutrient fields created at runtime, in the order they were added. getParams walks
     * this set to send each non-empty field with its spinner unit.
     */
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = LinkedHashSet()
    /**
     * Ordinals for the rows loaded from an existing product: onPostExecute adds 0 first and then
     * the last value plus one, e.g. 0, 1, 2. The add-nutrient dialog stores the nutrients_array
     * index here instead.
     */
    private var positions: MutableSet<Int> = LinkedHashSet()
    /**
     * Stays null until setProductLanguage runs; getParams sends it as the "lang" parameter.
     */
    private var languageCode: String? = null
    /**
     * Maps a hyphenated nutrient key to "valuexxxunit", e.g. "vitamin-c" to "12xxxmg". GetProduct
     * creates it only when the product has a nutriments object, so it stays null for a new
     * product.
     */
    private var nutrutionsToAddLater: HashMap<String, String>? = null

    /**
     * Snapshot of the server's product: keys starting with "produit_" hold the text fields and
     * image URLs, and keys such as "fat" hold "valuexxxunit" strings. getParams compares the form
     * against these values to skip unchanged fields.
     */
    private lateinit var productHashMap: HashMap<String, String>
    /**
     * The three send flags become true only after the user crops an image for that slot; a
     * downloaded image sets its flag to false, so checkIfFilled passes an empty path for that
     * slot.
     */
    private var sendFrontImage: Boolean = false
    private var sendIngredientsImage: Boolean = false
    private var sendNutritionImage: Boolean = false
    /**
     * Indices into nutrients_array that already have a row, so the add-nutrient dialog refuses to
     * add the same nutrient twice.
     */
    private val index: HashSet<Int> = HashSet()
    /**
     * Local file paths of the current image for each slot, either a downloaded temp JPEG or a
     * cropped result. A tap on an image that already has one reopens this file for cropping.
     */
    private var pathImageFrontDownoad: String = ""
    private var pathImageIngredientsDownoad: String = ""
    private var pathImageNutritionDownoad: String = ""
    /**
     * Copy of the name field taken at submit time by checkIfFilled.
     */
    private var productName: String = ""
    private var messageProgression: String = ""
    /**
     * productHashMap must be created with the barcode before GetProduct starts, because the
     * background task writes into it; the chip fields are configured last, after any fetch has
     * been started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)
        setToolBarTitle(getString(R.string.add_new_product_title))
        section_product_details_title.setOnClickListener(this)
        section_product_ingredients_title.setOnClickListener(this)
        section_product_manufacturing_title.setOnClickListener(this)
        section_product_purchasing_title.setOnClickListener(this)
        btn_add.setOnClickListener(this)
        btnAddImageFront.setOnClickListener(this)
        btnAddImageIngredients.setOnClickListener(this)
        btnAddImageNutritionFacts.setOnClickListener(this)
        language.setOnClickListener(this)
        btnEditImageFront.setOnClickListener(this)
        btnEditImageIngredients.setOnClickListener(this)
        btnEditImageNutritionFacts.setOnClickListener(this)
        section_product_nutrition_title.setOnClickListener(this)
        btn_add_a_nutrient.setOnClickListener(this)
        // The nutrient rows added later chain their keyboard focus from this field, so the first
        // new row becomes the target of alcohol's Next action.
        lastEditText = findViewById(R.id.alcohol)
        codeCountry=country_code_picker.selectedCountryNameCode.toLowerCase(Locale.getDefault())



        // Checking the box disables the nutrition title, greys it, hides its card and shows a
        // check icon. Unchecking restores the title and the down arrow but leaves the card hidden
        // until the title is tapped.
        checkbox_no_nutrition_data.setOnCheckedChangeListener{_,isChecked->
            if(isChecked){
                section_product_nutrition_title.isEnabled=false
                section_product_nutrition_title.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_300))
                section_product_nutrition_card.visibility= View.GONE
                section_product_nutrition_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_white_24dp, 0)
            }else{
                section_product_nutrition_title.isEnabled=true
                section_product_nutrition_title.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
                section_product_nutrition_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_grey_24dp, 0)
            }
        }
        appLanguageCode=Locale.getDefault().toString().substring(0,2)
        codeCountry=country_code_picker.selectedCountryNameCode.toLowerCase(Locale.getDefault())
        // The activity requires extras holding "produit_code"; without them the !! operators throw
        // before the form is shown.
        val extras = intent.extras!!
        productHashMap = HashMap()
        productHashMap["produit_code"] = extras.getString("produit_code")!!

        // The barcode label becomes the resource text, then a space, then the code, e.g. "Barcode:
        // 12345" if the resource ends with "Barcode:".
        barcode.text = getString(R.string.txtBarcode)
        language.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0)
        section_product_details_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_grey_24dp, 0)

        barcode.append(" ")

        barcode.append(productHashMap["produit_code"])

        // Only the value "edit_product" selects edit mode; a missing or different value leaves the
        // form empty, as for a new product.
        if (extras.getString("edit_or_new", "") == "edit_product") {
            setToolBarTitle(getString(R.string.edit))



            // The request path is built from the barcode, so GetProduct fetches the JSON record
            // for exactly this product.
            GetProduct(this).execute("https://world.openfoodfacts.org/api/v0/product/${productHashMap["produit_code"]}.json")
        }


        initializeChips()
    }

    /**
     * The branches are tested in order and the first identity match wins; a view that matches none
     * of them is ignored.
     */
    override fun onClick(v: View) {
        when {
            v === findViewById<View>(R.id.section_product_details_title) -> {
                // Each section title toggles its card and, when opening it, moves focus to the
                // first field of that section.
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
                // Pending text that was never followed by a comma is turned into chips first,
                // because getValues reads only chip values and would drop that text.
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
                // The slot is recorded after the crop screen is launched; this works because the
                // result only arrives later in onActivityResult.
                quelleImage = "front"
            }
            // The edit buttons always pass an empty path instead of the current image file, unlike
            // a tap on the image itself.
            v === findViewById<View>(R.id.btnEditImageFront) -> {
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
                // Builds two parallel lists, so the dialog's position maps straight back to a
                // code: finalNativeValues holds each language's own name, capitalized, and
                // finalLocalValues holds the matching code. Codes for which getLocale returns null
                // are left out of both lists.
                val languageCodes = resources.getStringArray(R.array.languages_array)
                val languageNames = arrayOfNulls<String>(languageCodes.size)
                var selectedLanguageIndex = 0
                var i = 0
                val finalLocalValues: MutableList<String> = ArrayList()
                val finalNativeValues: MutableList<String?> = ArrayList()
                while (i < languageCodes.size) {
                    // The pre-selected row is the position of the current languageCode in the full
                    // resource array; when languageCode is null, the first row is selected.
                    if (languageCodes[i] == languageCode) {
                        selectedLanguageIndex = i
                    }
                    val language = getLocale(languageCodes[i])
                    if (language != null) {
                        // Each name is written in its own language, e.g. the code "fr" gives
                        // "Français" after capitalization.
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
                                // Choosing a language clears the name field before the new code is
                                // shown, so the user enters the name again for that language.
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
                // The list index i is a position in nutrients_array. It picks the parameter row in
                // addNutrientRow and is also stored in index to block a second row for the same
                // nutrient.
                MaterialDialog.Builder(this)
                        .title(R.string.choose_nutrient).items(R.array.nutrients_array)
                        .itemsCallback(object : MaterialDialog.ListCallback {
                            override fun onSelection(dialog: MaterialDialog?, view: View?, i: Int, text: CharSequence) {
                                if (!index.contains(i)) {
                                    index.add(i)
                                    // A new row starts empty and with the first unit selected; the
                                    // field and its position are then recorded so that getParams
                                    // will read it.
                                    val rowView = addNutrientRow(i, text, false, null, 0)
                                    allEditViews.add(rowView)
                                    positions.add(i)
                                } else {
                                    // A repeated choice only shows a toast naming the nutrient
                                    // already on the form.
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
     * Opening a section makes its card visible, focuses the given field and switches the title to
     * an up arrow; closing hides the card and shows a down arrow.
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

    /**
     * Scales density-independent pixels to real pixels and rounds by adding 0.5 before truncation,
     * e.g. 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    private fun dpsToPixel(dps: Int): Int {
        return ((dps * resources.displayMetrics.density) + 0.5f).toInt()
    }

    /**
     * Builds one table row: a validating field inside a TextInputLayout, followed by a unit
     * spinner, then appends the row to table_layout. position must be a valid index into
     * PARAMS_OTHER_NUTRIENTS, and it also becomes the field's view id.
     */
    private fun addNutrientRow(position: Int, entryName: CharSequence?,
                               loadExistingValue: Boolean, entryValue: String?,
                               unitIndex: Int): CustomValidatingEditTextView {

        // The param we are working on right now
        val parameter = AddProductNutritionFactsData.PARAMS_OTHER_NUTRIENTS[position]
        // The table row that contains this param
        val tableRow = TableRow(this@AddProductActivity)
        tableRow.setPadding(0, dpsToPixel(10), 0, 0)
        // The EditText for the value.
        val editText = CustomValidatingEditTextView(this@AddProductActivity)
        editText.setBackgroundResource(R.drawable.bg_edittext_til)
        editText.hint = entryName
        // Get the short EditText name
        editText.id = position
        // The short name set here is what getParams later turns into the parameter name, e.g.
        // "nutriment_" followed by the short name.
        val shortEditTextName = AddProductNutritionFactsData.getShortName(parameter)
        editText.setEntryName(shortEditTextName)
        // keyListener is a property initialized when the activity is constructed, so it already
        // exists here; it lets the field accept digit keys only.
        editText.setKeyListener(keyListener)

        // Links the focus chain: the previous last field now moves to this one with Next, and this
        // field becomes the last one, ending with Done until another row is added.
        lastEditText.setNextFocusDownId(editText.id)
        lastEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        lastEditText = editText
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setSingleLine()
        editText.gravity = Gravity.CENTER_VERTICAL
        editText.requestFocus()

        val tlp = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen.custom_vaidator_height).toInt())
        tlp.setMargins(0, dpsToPixel(10), 0, 0)
        editText.layoutParams = tlp
        // If we are currently modifying an existing product,
        // then set the existing value in the input field
        if (loadExistingValue)
            // Only rows loaded from an existing product get a starting value; fillNutrition later
            // replaces it with the quantity part of the stored string.
            editText.setText(entryValue)


        val til = TextInputLayout(this@AddProductActivity)


        til.addView(editText)
        til.setErrorTextAppearance(R.style.errorText)
        tableRow.addView(til)
        val spinner = Spinner(this@AddProductActivity)
        // Set the custom spinner adapter
        val adapter = ArrayAdapter<CharSequence>(
                this@AddProductActivity,
                android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weight_all_units))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setBackgroundResource(R.drawable.spinner_weights_grey)
        spinner.adapter = adapter

        spinner.setPadding(dpsToPixel(1), 0, 0, 0)
        val lp = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, dpsToPixel(35))
        lp.setMargins(dpsToPixel(8), 0, dpsToPixel(8), dpsToPixel(6))
        spinner.layoutParams = lp
        tableRow.addView(spinner)

        // The field keeps references to its spinner and layout; getParams and fillNutrition reach
        // the unit through attachedSpinner.
        editText.setAttachedSpinner(spinner)
        editText.setTextInputLayout(til)

        // get the starch edittext for special array

        // if this is pH don't display a spinner at all
        // pH is not measured in gram and doesn't need a unit
        if (AllMyStatics.PH == shortEditTextName) {

            // INVISIBLE keeps the spinner's space in the row, so the pH field lines up with the
            // other rows while showing no unit.
            spinner.visibility = View.INVISIBLE

        } else if (AllMyStatics.STARCH == shortEditTextName) {

            // Starch rows offer the weights_array units instead, and the row is remembered in
            // starchEditText.
            val adapter2 = ArrayAdapter<CharSequence>(
                    this@AddProductActivity,
                    android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weights_array))
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter2
            starchEditText = editText


        }

        if (loadExistingValue)
            // The callers shown always pass 0, so a loaded row starts on the first unit until
            // fillNutrition selects the stored one.
            spinner.setSelection(unitIndex)



        findViewById<TableLayout>(R.id.table_layout).addView(tableRow)

        return editText
    }

    /**
     * Handles only crop results. On success, the cropped file's path replaces the slot's path,
     * Picasso shows the preview in the image button, the tag changes from the placeholder so the
     * next tap reopens this file, the send flag is raised and the edit button is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results for any other request code skip this block but still reach super below.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                resultUri = result.uri
                Log.d("result 1", resultUri.toString())

                when (quelleImage) {
                    "front" -> {
                        // The path of the cropped output file becomes the path that checkIfFilled
                        // hands to the upload call for the front slot.
                        pathImageFrontDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString()).into(findViewById<ImageView>(R.id.btnAddImageFront))
                        findViewById<ImageView>(R.id.btnAddImageFront).tag = "autres"
                        sendFrontImage = true
                        findViewById<Button>(R.id.btnEditImageFront).visibility = View.VISIBLE
                    }
                    "nutrition" -> {
                        pathImageNutritionDownoad = resultUri.path!!

                        Picasso.with(this).load(resultUri.toString()).into(findViewById<ImageView>(R.id.btnAddImageNutritionFacts))
                        findViewById<ImageView>(R.id.btnAddImageNutritionFacts).tag = "autres"
                        sendNutritionImage = true

                        // make it visible
                        findViewById<Button>(R.id.btnEditImageNutritionFacts).visibility = View.VISIBLE
                    }
                    "ingredients" -> {
                        pathImageIngredientsDownoad = resultUri.path!!

                        Picasso.with(this).load(resultUri.toString()).into(findViewById<ImageView>(R.id.btnAddImageIngredients))
                        findViewById<ImageView>(R.id.btnAddImageIngredients).tag = "autres"

                        sendIngredientsImage = true

                        findViewById<Button>(R.id.btnEditImageIngredients).visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            } else if (resultCode === CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A failed crop is only logged; the slot's path, image and send flag stay as they
                // were.
                Log.d("result error", result.error.toString())
            }
        }


        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Configures ten chip fields the same way, so text typed into them becomes chips whose values
     * getValues later joins; the traces field is not in this list, and getParams sends its raw
     * text instead.
     */
    private fun initializeChips() {
        val nachoViews = arrayOfNulls<NachoTextView>(10)
        nachoViews[0] = findViewById(R.id.brand)
        nachoViews[1] = findViewById(R.id.packaging)
        nachoViews[2] = findViewById(R.id.categories)
        nachoViews[3] = findViewById(R.id.label)
        nachoViews[4] = findViewById(R.id.origin_of_ingredients)
        nachoViews[5] = findViewById(R.id.manufacturing_place)
        nachoViews[6] = findViewById(R.id.emb_code)
        nachoViews[7] = findViewById(R.id.country_where_purchased)
        nachoViews[8] = findViewById(R.id.stores)
        nachoViews[9] = findViewById(R.id.countries_where_sold)

        for (nView in nachoViews) {
            // a comma turns the typed text into a chip
            nView!!.addChipTerminator(',', 1)
            // With this validator, text that is not yet a chip is turned into chips when the field
            // validates its content.
            nView.setNachoValidator(ChipifyingNachoValidator())
            nView.enableEditChipOnTouch(false, true)
        }
    }

    /**
     * sets the product's current language preference
     *
     * @param languageCode languageCode
     */


    private fun setProductLanguage(languageCode: String) {
        this.languageCode = languageCode
        // The label becomes the product_language resource text with the raw code appended, e.g.
        // the resource text followed by "fr".
        findViewById<TextView>(R.id.language).setText(R.string.product_language)
        findViewById<TextView>(R.id.language).append(this.languageCode)


    }

    /**
     * An anonymous subclass with no overrides, so it behaves like the default DigitsKeyListener,
     * which accepts only the digits 0 to 9.
     */
    private val keyListener = object : DigitsKeyListener() {
    }


    /**
     * Turns a language code into a Locale; a null code gives the default locale. A dash form
     * splits into language and country, e.g. "pt-BR" gives Locale("pt", "BR") and "fr" gives
     * Locale("fr", ""); a code with more than two dash parts gets an empty country.
     */
    private fun getLocale(languageCode: String?): Locale? {
        if (languageCode == null) {
            return Locale.getDefault()
        }
        val languageScriptCountry = languageCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val language = languageScriptCountry[0]
        val country = if (languageScriptCountry.size == 2) languageScriptCountry[1] else ""
        var locale: Locale? = null
        // Codes containing "+" are split on "+", and parts 1 and 2 are used as language and
        // script, e.g. "a+b+c" gives language "b" and script "c". Such codes need at least three
        // parts, or the indexing throws.
        if (languageCode.contains("+")) {
            val scriptInfo = languageCode.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val specialInformation = scriptInfo[1]
            val script = scriptInfo[2]

            // for android versions < Lollipop (API level 21) locale builder is not supported
            if (Build.VERSION.SDK_INT < 21) {
                // Before API 21 the available locales are scanned for the same ISO3 language, the
                // same country and no variant; the last match wins, and with no match the result
                // stays null.
                for (loc in Locale.getAvailableLocales()) {
                    if ((loc.isO3Language == specialInformation) && loc.country == country && loc.variant == "") {
                        locale = loc
                    }
                }
            } else {
                locale = Locale.Builder().setLanguage(specialInformation).setRegion(country).setScript(script).build()
            }
        } else {
            locale = Locale(language, country)
        }
        return locale
    }

    /**
     * Gathers the request and hands it to FoodUserClientUsage.post with the barcode and a callback
     * bound to this activity. An image path is passed only when that slot's send flag is set, so
     * downloaded images that were never re-cropped go as empty strings.
     */
    private fun checkIfFilled() {

        val et = findViewById<EditText>(R.id.name)
        productName = et.text.toString()

        val params = RequestParams()
        getParams(params)

        val foodUserClientUsage = FoodUserClientUsage()
        val pathFront = if (sendFrontImage) pathImageFrontDownoad else ""
        val pathIngredients = if (sendIngredientsImage) pathImageIngredientsDownoad else ""
        val pathNutrition = if (sendNutritionImage) pathImageNutritionDownoad else ""


        foodUserClientUsage.post(this@AddProductActivity, params, pathFront, pathIngredients, pathNutrition,
                productHashMap["produit_code"],
                AddProductCheckIfFilledCallback(this@AddProductActivity))

    }

    // get all the Values separated by comma from a nacho text view
    private fun getValues(nachoTextView: NachoTextView): String {
        val list: List<String> = nachoTextView.chipValues
        return StringUtils.join(list, ",")
    }


    /**
     * Fills params in place. Fixed fields come first, then each form field, which is added only
     * when it is non-empty and its text differs from the value stored in productHashMap when the
     * product was loaded.
     */
    private fun getParams(params: RequestParams) {
        params.put("code", productHashMap["produit_code"])
        params.put("user_id", "example-app-user")
        params.put("password", "YOUR_PASSWORD")
        params.put("lang", languageCode)
        params.put("imgid", "1")

        // For a new product there is no stored name, so the comparison with null is always true
        // and product_name is sent even when the field is empty.
        if (productHashMap["produit_nom"] != findViewById<EditText>(R.id.name).text.toString())
            params.put("product_name", findViewById<EditText>(R.id.name).text.toString())

        params.put("comment", "added with the allergy Android app")

        // The comparison uses the field's whole text, while the value sent for chip fields comes
        // from getValues.
        if (findViewById<EditText>(R.id.quantity).text.isNotEmpty() &&
            productHashMap["produit_quantity"] != findViewById<EditText>(R.id.quantity).text.toString()
        )
            params.put("quantity", findViewById<EditText>(R.id.quantity).text)

        if (findViewById<NachoTextView>(R.id.brand).text.isNotEmpty() &&
            productHashMap["produit_brand"] != findViewById<NachoTextView>(R.id.brand).text.toString()
        )
            params.put("brands", getValues(findViewById<NachoTextView>(R.id.brand)))

        if (findViewById<NachoTextView>(R.id.packaging).text.isNotEmpty() &&
            productHashMap["produit_packaging"] != findViewById<NachoTextView>(R.id.packaging).text.toString()
        )
            params.put("packaging", getValues(findViewById(R.id.packaging)))

        if (findViewById<NachoTextView>(R.id.categories).text.isNotEmpty() &&
            productHashMap["produit_categories"] != findViewById<NachoTextView>(R.id.categories).text.toString()
        )
            params.put("categories", getValues(findViewById(R.id.categories)))

        if (findViewById<NachoTextView>(R.id.label).text.isNotEmpty() &&
            productHashMap["produit_labels"] != findViewById<NachoTextView>(R.id.label).text.toString()
        )
            params.put("labels", getValues(findViewById(R.id.label)))

        if (findViewById<EditText>(R.id.ingredients_list).text.isNotEmpty() &&
            productHashMap["produit_ingredients"] != findViewById<EditText>(R.id.ingredients_list).text.toString()
        )
            params.put("ingredients_text", findViewById<EditText>(R.id.ingredients_list).text)

        if (findViewById<NachoTextView>(R.id.traces).text.isNotEmpty() &&
            productHashMap["produit_traces"] != findViewById<NachoTextView>(R.id.traces).text.toString()
        )
            // traces is sent as the field's raw text rather than joined chip values, matching its
            // absence from the chip setup.
            params.put("traces", findViewById<NachoTextView>(R.id.traces).text.toString())

        if (findViewById<NachoTextView>(R.id.origin_of_ingredients).text.isNotEmpty() &&
            productHashMap["produit_origine_ingredients"] != findViewById<NachoTextView>(R.id.origin_of_ingredients).text.toString()
        )
            params.put("origins", getValues(findViewById(R.id.origin_of_ingredients)))

        if (findViewById<NachoTextView>(R.id.manufacturing_place).text.isNotEmpty() &&
            productHashMap["produit_manufacturing_place"] != findViewById<NachoTextView>(R.id.manufacturing_place).text.toString()
        )
            params.put("manufacturing_places", getValues(findViewById(R.id.manufacturing_place)))

        if (findViewById<NachoTextView>(R.id.emb_code).text.isNotEmpty() &&
            productHashMap["produit_emb_code"] != findViewById<NachoTextView>(R.id.emb_code).text.toString()
        )
            params.put("emb_codes", getValues(findViewById(R.id.emb_code)))

        if (findViewById<EditText>(R.id.link).text.isNotEmpty() &&
            productHashMap["produit_link"] != findViewById<EditText>(R.id.link).text.toString()
        )
            params.put("link", findViewById<EditText>(R.id.link).text)

        if (findViewById<NachoTextView>(R.id.country_where_purchased).text.isNotEmpty() &&
            productHashMap["produit_purchased_place"] != findViewById<NachoTextView>(R.id.country_where_purchased).text.toString()
        )
            params.put("purchase_places", getValues(findViewById(R.id.country_where_purchased)))

        if (findViewById<NachoTextView>(R.id.stores).text.isNotEmpty() &&
            productHashMap["produit_store"] != findViewById<NachoTextView>(R.id.stores).text.toString()
        )
            params.put("stores", getValues(findViewById(R.id.stores)))

        if (findViewById<NachoTextView>(R.id.countries_where_sold).text.isNotEmpty() &&
            productHashMap["produit_country_sold"] != findViewById<NachoTextView>(R.id.countries_where_sold).text.toString()
        )
            params.put("countries", getValues(findViewById(R.id.countries_where_sold)))

        // Stored serving sizes have the form "250xxxml", so substringBefore gives "250" to compare
        // with the typed value. When sent, the spinner item is appended with no space, e.g. "250"
        // and "ml" give "250ml".
        if (findViewById<View>(R.id.serving_size) != null) {
            if (findViewById<CustomValidatingEditTextView>(R.id.serving_size).text!!.isNotEmpty() &&
                productHashMap["produit_serving_size"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.serving_size).text!!.toString()
            )
                params.put(
                    "serving_size",
                    findViewById<CustomValidatingEditTextView>(R.id.serving_size).text.toString() + findViewById<Spinner>(R.id.spinner_serving_unit).selectedItem
                )
        }

        // A checked box sends "on" and skips every nutrition parameter; otherwise the data basis
        // is "100g" when that radio button is checked, and "serving" in every other case.
        if (findViewById<CheckBox>(R.id.checkbox_no_nutrition_data).isChecked)
            params.put("no_nutrition_data", "on")
        else {
            params.put(
                "nutrition_data_per",
                if (findViewById<RadioButton>(R.id.for100g_100ml).isChecked)
                    "100g"
                else
                    "serving"
            )
            // Each fixed nutrient follows one pattern: the view must exist, the field must be
            // non-empty, and its text must differ from the quantity part of the stored
            // "valuexxxunit". Both the value and the unit from its spinner are then sent, e.g.
            // stored "1500xxxkJ" compared with typed "1500" sends nothing.
            if (findViewById<View>(R.id.energy) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.energy).text!!.isNotEmpty() &&
                    productHashMap["energy"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.energy).text!!.toString()
                ) {
                    params.put(
                        "nutriment_energy",
                        findViewById<CustomValidatingEditTextView>(R.id.energy).text.toString()
                    )
                    params.put("nutriment_energy_unit", findViewById<Spinner>(R.id.spinner_energy_unit).selectedItem)
                }
            }
            if (findViewById<View>(R.id.fat) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.fat).text!!.isNotEmpty() &&
                    productHashMap["fat"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.fat).text!!.toString()
                ) {
                    params.put("nutriment_fat", findViewById<CustomValidatingEditTextView>(R.id.fat).text)
                    params.put("nutriment_fat_unit", findViewById<Spinner>(R.id.spinner_fat_unit).selectedItem)
                }
            }
            if (findViewById<View>(R.id.saturated_fat) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.saturated_fat).text!!.isNotEmpty() &&
                    productHashMap["saturated-fat"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.saturated_fat).text!!.toString()
                ) {
                    params.put("nutriment_saturated-fat", findViewById<CustomValidatingEditTextView>(R.id.saturated_fat).text)
                    params.put(
                        "nutriment_saturated-fat_unit",
                        findViewById<Spinner>(R.id.spinner_saturatedfat_unit).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.carbohydrates) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.carbohydrates).text!!.isNotEmpty() &&
                    productHashMap["carbohydrates"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.carbohydrates).text!!.toString()
                ) {
                    params.put(
                        "nutriment_carbohydrates",
                        findViewById<CustomValidatingEditTextView>(R.id.carbohydrates).text
                    )
                    params.put(
                        "nutriment_carbohydrates_unit",
                        findViewById<Spinner>(R.id.spinner_carbohydrates_unit).selectedItem
                    )
                }
            }

            if (findViewById<View>(R.id.sugars) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.sugars).text!!.isNotEmpty() &&
                    productHashMap["sugars"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.sugars).text!!.toString()
                ) {
                    params.put("nutriment_sugars", findViewById<CustomValidatingEditTextView>(R.id.sugars).text)
                    params.put(
                        "nutriment_sugars_unit",
                        findViewById<Spinner>(R.id.spinner_sugars_unit).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.fiber) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.fiber).text!!.isNotEmpty() &&
                    productHashMap["fiber"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.fiber).text!!.toString()
                ) {
                    params.put("nutriment_fiber", findViewById<CustomValidatingEditTextView>(R.id.fiber).text)
                    params.put(
                        "nutriment_fiber_unit",
                        findViewById<Spinner>(R.id.spinner_fiber_unit).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.proteins) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.proteins).text!!.isNotEmpty() &&
                    productHashMap["proteins"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.proteins).text!!.toString()
                ) {
                    params.put("nutriment_proteins", findViewById<CustomValidatingEditTextView>(R.id.proteins).text)
                    params.put(
                        "nutriment_proteins_unit",
                        findViewById<Spinner>(R.id.spinner_proteins_unit).selectedItem
                    )
                }
            }
            if (findViewById<View>(R.id.salt) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.salt).text!!.isNotEmpty() &&
                    productHashMap["salt"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.salt).text!!.toString()
                ) {
                    params.put("nutriment_salt", findViewById<CustomValidatingEditTextView>(R.id.salt).text)
                    params.put("nutriment_salt_unit", findViewById<Spinner>(R.id.spinner_salt_unit).selectedItem)
                }
            }
            if (findViewById<View>(R.id.sodium) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.sodium).text!!.isNotEmpty() &&
                    productHashMap["sodium"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.sodium).text!!.toString()
                ) {
                    params.put("nutriment_sodium", findViewById<CustomValidatingEditTextView>(R.id.sodium).text)
                    params.put("nutriment_sodium_unit", findViewById<Spinner>(R.id.spinner_sodium_unit).selectedItem)
                }
            }
            // Alcohol is the one fixed nutrient sent without a unit parameter.
            if (findViewById<View>(R.id.alcohol) != null) {
                if (findViewById<CustomValidatingEditTextView>(R.id.alcohol).text!!.isNotEmpty() &&
                    productHashMap["alcohol"]?.substringBefore("xxx") != findViewById<CustomValidatingEditTextView>(R.id.alcohol).text!!.toString()
                ) {
                    params.put("nutriment_alcohol", findViewById<CustomValidatingEditTextView>(R.id.alcohol).text)
                }
            }
            // Runtime rows are sent unless productHashMap has a key equal to the text, "xxx" and
            // the unit joined together. Loaded rows are stored under their own "valuexxxunit"
            // string, so an untouched loaded row such as "12xxxmg" finds its key and is skipped.
            for (item in allEditViews) {
                if (item.text!!.isNotEmpty() && productHashMap[item.text.toString() + "xxx" + item.attachedSpinner!!.selectedItem] == null) {
                    params.put("nutriment_" + item.entryName, item.text)
                    params.put("nutriment_" + item.entryName + "_unit", item.attachedSpinner!!.selectedItem)
                }
            }
        }
    }


    /**
     * Holds the helpers and the fetch task; GetProduct is nested here so it holds the activity
     * only through a WeakReference.
     */
    companion object {

        // Downloads the image at the given URL and stores it as a JPEG in the temp directory
        private fun saveAndCrop(imageUrl: String, fileName: String): String {
            var imageFile: File? = null
            try {
                val url = URL(imageUrl)
                val conn = (url.openConnection()) as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val inputStream = conn.inputStream
                val myBitmap = BitmapFactory.decodeStream(inputStream)
                // Named after the image slot passed in (e.g. "imgfront"), so every later save for
                // that slot overwrites the earlier file.
                imageFile = File(System.getProperty("java.io.tmpdir"), "$fileName.jpg")
                val fos = FileOutputStream(imageFile)
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (ex: IOException) {
                println(ex)
            }

            val picUri = Uri.fromFile(imageFile)
            Log.d("imagesaved", picUri.path!!)
            return picUri.path!!
        }

        /**
         * Returns key itself when nutrients_array contains it, and otherwise returns an empty
         * string; onPostExecute passes an entry of that same array, so it always gets that entry
         * back.
         */
        private fun getNutriment(currentActivity: AddProductActivity, key: String): String {
            var matchedNutrient = ""
            val nutrientNames = currentActivity.resources.getStringArray(R.array.nutrients_array)
            for (nutrient in nutrientNames.indices) {
                if (nutrientNames[nutrient] == key) {
                    matchedNutrient = nutrientNames[nutrient]
                }
            }
            return matchedNutrient
        }

        // Each entry is "quantityxxxunit": the quantity goes into the field, the unit selects the spinner item
        private fun fillNutrition(mYNutritionListViews: ArrayList<CustomValidatingEditTextView>, mYNutritionListString: ArrayList<String>) {
            val mYNutritionViewSize = mYNutritionListViews.size
            for (i in 0 until mYNutritionViewSize) {
                val mainSplitNutriment = mYNutritionListString[i]
                val secondSplitNutriment = mainSplitNutriment.split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()

                val quantity = secondSplitNutriment[0]
                var unit = " "
                if (secondSplitNutriment.size > 1) {
                    unit = secondSplitNutriment[1]
                }
                var position = 0
                if (mYNutritionListViews[i].attachedSpinner != null) {
                    // Each item is selected in turn and compared with the unit; the last match is
                    // kept, e.g. items g, mg and µg with unit "mg" give position 1, which is
                    // selected again after the loop.
                    for (c in 0 until mYNutritionListViews[i].attachedSpinner!!.adapter.count) {
                        mYNutritionListViews[i].attachedSpinner!!.setSelection(c)
                        if (mYNutritionListViews[i].attachedSpinner!!.selectedItem == unit) {
                            position = c
                        }
                    }
                    mYNutritionListViews[i].attachedSpinner!!.setSelection(position)
                }
                // The quantity is set last, replacing any "valuexxxunit" text that addNutrientRow
                // put into a loaded row.
                mYNutritionListViews[i].setText(quantity)
            }
        }

        /**
         * Strips language prefixes from taxonomy strings: "en:" becomes a space and the other
         * listed prefixes are removed, e.g. "en:snacks,fr:biscuits" becomes " snacks,biscuits".
         * The patterns contain no regex metacharacters, so they match literally.
         */
        private fun String.replaceLang(): String {
            var stringAfterReplace = this
            stringAfterReplace = Regex("en:").replace(stringAfterReplace, " ")
            stringAfterReplace = Regex("fr:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("de:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("es:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("fr:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("it:").replace(stringAfterReplace, "")
            return Regex("pt:").replace(stringAfterReplace, "")
        }

        /**
         * Removes every "null" substring, splits on commas and drops trailing empty parts, e.g.
         * "a,b," gives [a, b] and "" gives an empty list. A null argument throws because of the !!
         * operator.
         */
        private fun splitTo(mainsplit: String?): ArrayList<String> {
            val myList = mainsplit!!.replace("null", "").split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val realList = ArrayList<String>()
            for (a in myList) {
                realList.add(a)
            }
            return realList
        }

        /**
         * Runs the fetch in three phases: onPreExecute shows the loading overlay, doInBackground
         * fills the activity's map and the two parallel lists, and onPostExecute writes everything
         * into the views. Each phase returns early when the activity is gone or finishing.
         */
        private class GetProduct(context: AddProductActivity) : AsyncTask<String, String, String>() {
        private lateinit var jsonProduit : JSONObject
            /**
             * Parallel lists: each view at a given position receives the "valuexxxunit" string at
             * the same position in fillNutrition.
             */
            private var mYNutritionListViews: ArrayList<CustomValidatingEditTextView> = ArrayList()
            private var mYNutritionList: ArrayList<String> = ArrayList()
            private val activityReference: WeakReference<AddProductActivity> = WeakReference(context)


            override fun onPreExecute() {
                super.onPreExecute()

                val currentActivity = activityReference.get()
                if (currentActivity == null || currentActivity.isFinishing) return

                // Shows the progress layout with the loading text and hides the form's scroll view
                // until onPostExecute swaps them back.
                val loadingMessage = currentActivity.findViewById<TextView>(R.id.progressbar_text)
                loadingMessage.text = currentActivity.getString(R.string.loading)

                val progressBar = currentActivity.findViewById<RelativeLayout>(R.id.progressbar_layout)
                progressBar.visibility = View.VISIBLE

                val scrollView = currentActivity.findViewById<ScrollView>((R.id.scrollView))
                scrollView.visibility = View.GONE
            }

        /**
         * Reads the whole response body line by line into one string and parses it as JSON. It
         * always returns null; its results are written into the activity's fields and the task's
         * lists, which onPostExecute reads afterwards.
         */
        override fun doInBackground(vararg params: String): String? {
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing) return null
            var urlConnection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                val url = URL(params[0])
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connect()
                val inputStream = urlConnection.inputStream
                reader = inputStream.bufferedReader()
                val buffer = StringBuilder()
                for (line in reader.lineSequence()) {
                    buffer.append(line).append("\n")
                }
                val jsonString = buffer.toString()
                val json = JSONObject(jsonString)
                val status = json.getInt("status")
                // A status other than 1 stores nothing more, so productHashMap keeps only the
                // barcode.
                if (status == 1) {
                    activity.productFound = true
                    jsonProduit = json.getJSONObject("product")

                    // Langage
                    if (jsonProduit.has("lang")) {
                        // The language is applied here as soon as it is read, and again from
                        // productHashMap in onPostExecute.
                        activity.setProductLanguage(jsonProduit.getString("lang"))
                    }

                    // Image
                    if (jsonProduit.has("image_url")) {
                        activity.productHashMap["produit_image_path"] = jsonProduit.getString("image_url")
                        /** save & crop image */
                        activity.pathImageFrontDownoad = saveAndCrop(activity.productHashMap["produit_image_path"]!!, "imgfront")
                        activity.sendFrontImage = false
                    } else activity.productHashMap["produit_image_path"] = ""

                    // Nom
                    if (jsonProduit.has("product_name")) activity.productHashMap["produit_nom"] = jsonProduit.getString("product_name") else activity.productHashMap["produit_nom"] = ""

                    // Langue
                    if (jsonProduit.has("lang")) {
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
                        // Labels, categories and packaging pass through replaceLang before being
                        // stored, so their chips show no language prefixes.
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
                        // Every space becomes "xxx" to match the nutrient format, e.g. "250 ml"
                        // becomes "250xxxml"; the serving field and this string are queued for
                        // fillNutrition.
                        activity.productHashMap["produit_serving_size"] = serving_size.replace(" ", "xxx")
                        mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.serving_size))
                        mYNutritionList.add(activity.productHashMap["produit_serving_size"]!!)
                    } else activity.productHashMap["produit_serving_size"] = ""

                    /** Nutritions*/
                    if (jsonProduit.has("nutriments")) {
                        val nutrition = jsonProduit.getJSONObject("nutriments")

                        /** energy value and unit*/
                        if (nutrition.has("energy_value")) {
                            // getString throws JSONException when the unit key is missing; the
                            // catch below then ends parsing, and fields after this point are not
                            // stored. The same applies to every nutrient pair below.
                            activity.productHashMap["energy"] = nutrition.getString("energy_value") + "xxx" + nutrition.getString("energy_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.energy))
                            mYNutritionList.add(activity.productHashMap["energy"]!!)
                        }

                        /** fat value and unit*/
                        if (nutrition.has("fat_value")) {
                            activity.productHashMap["fat"] = nutrition.getString("fat_value") + "xxx" + nutrition.getString("fat_unit")
                            mYNutritionListViews.add(activity.findViewById<CustomValidatingEditTextView>(R.id.fat))
                            mYNutritionList.add(activity.productHashMap["fat"]!!)
                        }

                        /** saturated fat value and unit */
                        if (nutrition.has("saturated-fat_value")) {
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
                        if (nutrition.has("copper_value")) activity.nutrutionsToAddLater!!["copper"] = nutrition.getString("copper_value") + "xxx" + nutrition.getString("copper_unit")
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
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                // The connection is closed and the reader released whether or not parsing
                // succeeded; an error while closing is only printed.
                urlConnection?.disconnect()
                try {
                    reader?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return null
        }

            /**
             * Copies the loaded values into the form. Images that have a URL are loaded into their
             * buttons, and the tag "autres" makes the next tap reopen the downloaded temp file.
             * Chip fields get splitTo lists, and brand gets its raw string.
             */
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val activity = activityReference.get()
                if (activity == null || activity.isFinishing) return
                // The !! operators here expect the image keys to have been stored by
                // doInBackground, which happens only for a status-1 response read without errors
                // up to those keys.
                if (activity.productHashMap["produit_image_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_path"])
                            .into(activity.findViewById<ImageView>(R.id.btnAddImageFront))
                    activity.findViewById<ImageView>(R.id.btnAddImageFront).tag = "autres"
                    activity.findViewById<Button>(R.id.btnEditImageFront).visibility = View.VISIBLE
                }
                activity.productHashMap["produit_langage"]?.let {
                    activity.setProductLanguage(it)
                }
                activity.findViewById<EditText>(R.id.name).setText(activity.productHashMap["produit_nom"])
                activity.findViewById<EditText>(R.id.quantity).setText(activity.productHashMap["produit_quantity"])
                activity.findViewById<NachoTextView>(R.id.brand).setText(activity.productHashMap["produit_brand"])
                activity.findViewById<NachoTextView>(R.id.categories).setText(splitTo(activity.productHashMap["produit_categories"]))
                activity.findViewById<NachoTextView>(R.id.packaging).setText(splitTo(activity.productHashMap["produit_packaging"]))
                activity.findViewById<NachoTextView>(R.id.label).setText(splitTo(activity.productHashMap["produit_labels"]))
                if (activity.productHashMap["produit_image_ingredients_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_ingredients_path"])
                            .into(activity.findViewById<ImageView>(R.id.btnAddImageIngredients))
                    activity.findViewById<ImageView>(R.id.btnAddImageIngredients).tag = "autres"
                    activity.findViewById<Button>(R.id.btnEditImageIngredients).visibility = View.VISIBLE
                }
                activity.findViewById<EditText>(R.id.ingredients_list).setText(activity.productHashMap["produit_ingredients"])
                activity.findViewById<NachoTextView>(R.id.traces).setText(splitTo(activity.productHashMap["produit_traces"]))
                activity.findViewById<NachoTextView>(R.id.origin_of_ingredients).setText(splitTo(activity.productHashMap["produit_origine_ingredients"]))
                activity.findViewById<NachoTextView>(R.id.manufacturing_place).setText(splitTo(activity.productHashMap["produit_manufacturing_place"]))
                activity.findViewById<NachoTextView>(R.id.emb_code).setText(splitTo(activity.productHashMap["produit_emb_code"]))
                activity.findViewById<EditText>(R.id.link).setText(activity.productHashMap["produit_link"])
                activity.findViewById<NachoTextView>(R.id.country_where_purchased).setText(splitTo(activity.productHashMap["produit_purchased_place"]))
                activity.findViewById<NachoTextView>(R.id.stores).setText(splitTo(activity.productHashMap["produit_store"]))
                activity.findViewById<NachoTextView>(R.id.countries_where_sold).setText(splitTo(activity.productHashMap["produit_country_sold"]))
                if (activity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                    Picasso.with(activity).load(activity.productHashMap["produit_image_nutrition_path"])
                            .into(activity.findViewById<ImageView>(R.id.btnAddImageNutritionFacts))
                    activity.findViewById<ImageView>(R.id.btnAddImageNutritionFacts).tag = "autres"
                    activity.findViewById<Button>(R.id.btnEditImageNutritionFacts).visibility = View.VISIBLE
                }

                // Walks nutrients_array in order. The presence check uses the lower-cased name,
                // and the value lookup also replaces spaces with hyphens; for a one-word entry
                // such as "Zinc" both lookups use "zinc".
                val stringArray = activity.resources.getStringArray(R.array.nutrients_array)
                for (i in stringArray.indices) {
                    if (activity.nutrutionsToAddLater != null) {
                        if (activity.nutrutionsToAddLater!![stringArray[i].toLowerCase(Locale.getDefault())] != null) {
                            val value = activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]
                            if (activity.positions.isEmpty()) {
                                activity.positions.add(0)
                            } else {
                                activity.positions.add(activity.positions.last() + 1)
                            }
                            activity.index.add(i)
                            // Each loaded nutrient gets a row at its array index and is recorded
                            // in index, so the add-nutrient dialog will refuse it later.
                            val editView = activity.addNutrientRow(i, getNutriment(activity, stringArray[i]), true, value, 0)
                            activity.allEditViews.add(editView)
                            // Stores the value under a key equal to its own "valuexxxunit" string;
                            // getParams looks for that key to skip rows the user left unchanged.
                            activity.productHashMap[activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]!!] = value.toString()
                            mYNutritionListViews.add(editView)
                            mYNutritionList.add(activity.productHashMap[activity.nutrutionsToAddLater!![stringArray[i].replace(" ", "-").toLowerCase(Locale.getDefault())]]!!)
                        }
                    }
                }
                // "on" checks the box, which through its listener disables and hides the nutrition
                // section, and leaves the nutrition fields unfilled. Any other value restores the
                // nutrition image again, picks the 100g radio only for "100g" and per serving for
                // all other values, empty included, then fills the fields.
                when (activity.productHashMap["produit_no_nutrition_data"]) {
                    "on" -> activity.findViewById<CheckBox>(R.id.checkbox_no_nutrition_data).isChecked = true
                    else -> {
                        if (activity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                            Picasso.with(activity).load(activity.productHashMap["produit_image_nutrition_path"])
                                    .into(activity.findViewById<ImageView>(R.id.btnAddImageNutritionFacts))
                            activity.findViewById<ImageView>(R.id.btnAddImageNutritionFacts).tag = "autres"
                            activity.findViewById<Button>(R.id.btnEditImageNutritionFacts).visibility = View.VISIBLE
                        }
                        when (activity.productHashMap["produit_nutrition_data_per"]) {
                            "100g" -> activity.findViewById<RadioButton>(R.id.for100g_100ml).isChecked = true
                            else -> activity.findViewById<RadioButton>(R.id.per_serving).isChecked = true
                        }
                        fillNutrition(mYNutritionListViews, mYNutritionList)
                    }
                }
                // Hides the loading overlay and shows the form again, undoing onPreExecute.
                activity.findViewById<RelativeLayout>(R.id.progressbar_layout).visibility = View.GONE
                activity.findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Turns pending text into chips in nine of the chip fields; manufacturing_place is not among
     * them.
     */
    private fun chipifyAllUnterminatedTokens() {
        findViewById<NachoTextView>(R.id.brand).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.packaging).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.categories).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.label).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.origin_of_ingredients).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.emb_code).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.country_where_purchased).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.stores).chipifyAllUnterminatedTokens()
        findViewById<NachoTextView>(R.id.countries_where_sold).chipifyAllUnterminatedTokens()
    }

    /**
     * Starts the crop screen for the given path, with the result returned to onActivityResult
     * under the crop request code. A padding ratio of 0 makes the first crop window cover the
     * whole image; rotation in both directions is allowed and flipping is not.
     */
    private fun cropRotateImage(path: String, messageLogo: String) {
        CropImage.activity(Uri.parse(path))
                .setCropMenuCropButtonIcon(R.drawable.ic_check_white_24dp)
                .setMinCropResultSize(MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF, MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF)
                .setInitialCropWindowPaddingRatio(0f)
                .setAllowFlipping(false)
                .setAllowRotation(true)
                .setAllowCounterRotation(true)
                .setActivityTitle(messageLogo)
                .start(this)
    }
}
