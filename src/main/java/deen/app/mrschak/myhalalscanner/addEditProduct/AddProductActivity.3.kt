package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.hootsuite.nachos.NachoTextView
import com.hootsuite.nachos.validator.ChipifyingNachoValidator
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff.FoodUserClientUsage
import org.apache.commons.lang3.StringUtils
import java.util.Locale

class AddProductActivity
    : BaseActivity(), View.OnClickListener {

    private lateinit var productHashMap: HashMap<String, String>

    // the most recently added edit text
    private lateinit var lastEditText: EditText
    private var languageCode: String? = null

    private var quelleImage: String = ""

    private var productName: String? = null

    private var starchEditText: CustomValidatingEditTextView? = null





    private fun addNutrientRow(position: Int, entryName: CharSequence?,
                               loadExistingValue: Boolean, entryValue: String?,
                               unitIndex: Int): CustomValidatingEditTextView {

        // The param we are working on right now
        val parameter = AddProductNutritionFactsData.PARAMS_OTHER_NUTRIENTS[position]
        // The table row that contains this param
        val tableRow = TableRow(this@AddProductActivity)
        // The top padding spaces each nutrient row 10 dp below the previous one.
        tableRow.setPadding(0, dpsToPixel(10), 0, 0)
        // The EditText for the value.
        val editText = CustomValidatingEditTextView(this@AddProductActivity)
        editText.setBackgroundResource(R.drawable.bg_edittext_til)
        editText.hint = entryName
        // Get the short EditText name
        editText.id = position
        val shortEditTextName = AddProductNutritionFactsData.getShortName(parameter)
        editText.setEntryName(shortEditTextName)
        editText.setKeyListener(keyListener)

        // Chains keyboard focus: the previous field now moves to this one with "Next", and only
        // the newest field shows "Done". lastEditText must already be set before the first call,
        // or this line throws.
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

        editText.setAttachedSpinner(spinner)
        editText.setTextInputLayout(til)

        // get the starch edittext for special array

        // if this is pH don't display a spinner at all
        // pH is not measured in gram and doesn't need a unit
        if (Nutriments.PH == shortEditTextName) {

            // INVISIBLE rather than GONE keeps the spinner's space, so the pH row lines up with
            // the other rows.
            spinner.visibility = View.INVISIBLE

        } else if (Nutriments.STARCH == shortEditTextName) {

            // Starch gets a different unit list, so its unitIndex refers to weights_array rather
            // than weight_all_units.
            val adapter2 = ArrayAdapter<CharSequence>(
                    this@AddProductActivity,
                    android.R.layout.simple_spinner_item, resources.getStringArray(R.array.weights_array))
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter2
            starchEditText = editText


        }

        // The selection is applied only after any adapter swap above, so the index always applies
        // to the adapter the spinner finally shows.
        if (loadExistingValue)
            spinner.setSelection(unitIndex)



        findViewById<TableLayout>(R.id.table_layout).addView(tableRow)

        return editText
    }

    // booleans to check if we will send the images or not
    private var sendFrontImage = false
    private var sendNutritionImage = false
    private var sendIngredientsImage = false

    // paths of pictures

    private var pathImageFrontDownoad: String = ""
    private var pathImageIngredientsDownoad: String = ""
    private var pathImageNutritionDownoad: String = ""


    private lateinit var resultUri: Uri

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode === RESULT_OK) {
                resultUri = result.uri
                Log.d("result 1", resultUri.toString())

                // quelleImage decides which slot receives the crop. An unmatched value stores
                // nothing, and no send flag changes.
                when (quelleImage) {
                    "front" -> {
                        // Throws if the cropped URI has no path component.
                        pathImageFrontDownoad = resultUri.path!!
                        val mPicasso = Picasso.with(this)
                        mPicasso.load(resultUri.toString()).into(findViewById<View>(R.id.btnAddImageFront) as ImageView)
                        findViewById<ImageView>(R.id.btnAddImageFront).tag = "autres"
                        // Only a set flag makes checkIfFilled send this path; otherwise an empty
                        // string goes out.
                        sendFrontImage = true
                        findViewById<Button>(R.id.btnEditImageFront).visibility = View.VISIBLE
                    }
                    "nutrition" -> {
                        pathImageNutritionDownoad = resultUri.path!!

                        val mPicasso2 = Picasso.with(this)
                        mPicasso2.load(resultUri.toString()).into(findViewById<View>(R.id.btnAddImageNutritionFacts) as ImageView)
                        findViewById<ImageView>(R.id.btnAddImageNutritionFacts).tag = "autres"
                        sendNutritionImage = true

                        // make it visible
                        findViewById<Button>(R.id.btnEditImageNutritionFacts).visibility = View.VISIBLE
                    }
                    "ingredients" -> {
                        pathImageIngredientsDownoad = resultUri.path!!

                        val mPicasso3 = Picasso.with(this)


                        mPicasso3.load(resultUri.toString()).into(findViewById<View>(R.id.btnAddImageIngredients) as ImageView)
                        findViewById<ImageView>(R.id.btnAddImageIngredients).tag = "autres"

                        sendIngredientsImage = true

                        findViewById<Button>(R.id.btnEditImageIngredients).visibility = View.VISIBLE
                    }
                    else -> {
                    }
                }
            } else if (resultCode === CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("result error", result.error.toString())
            }
        }


        // The parent still receives every result, including request codes not handled here.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initializeChips() {
        // Every id must exist in the layout, or the loop below throws on the null entry.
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
        findViewById<TextView>(R.id.language).setText(R.string.product_language)
        // The label text comes first and the code is appended after it, so the order of these two
        // calls matters.
        findViewById<TextView>(R.id.language).append(this.languageCode)


    }

    // The no-argument DigitsKeyListener accepts only the digits 0 to 9, so no sign or decimal
    // point can be typed.
    private val keyListener = object : DigitsKeyListener() {
    }


    private fun getLocale(languageCode: String?): Locale? {
        // No code means the device's default locale is used.
        if (languageCode == null) {
            return Locale.getDefault()
        }
        // Trailing empty parts are dropped, so "en-" gives only "en" and an empty country. "en-US"
        // gives language "en" and country "US". A third "-" part leaves the country empty.
        val languageScriptCountry = languageCode.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val language = languageScriptCountry[0]
        val country = if (languageScriptCountry.size == 2) languageScriptCountry[1] else ""
        var locale: Locale? = null
        if (languageCode.contains("+")) {
            // This branch needs at least three "+"-separated parts, or reading index 2 throws.
            val scriptInfo = languageCode.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val specialInformation = scriptInfo[1]
            val script = scriptInfo[2]

            // for android versions < Lollipop (API level 21) locale builder is not supported
            if (Build.VERSION.SDK_INT < 21) {
                // The last available locale that matches the three-letter language, the country
                // and an empty variant wins. With no match, null is returned.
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

    private fun checkIfFilled() {

        val et = findViewById<EditText>(R.id.name)
        productName = et.text.toString()

        val params = RequestParams()
        getParams(params)

        val foodUserClientUsage = FoodUserClientUsage()
        // Each image path goes out only if a crop result set its flag. Otherwise an empty string
        // is sent.
        val pathFront = if (sendFrontImage) pathImageFrontDownoad else ""
        val pathIngredients = if (sendIngredientsImage) pathImageIngredientsDownoad else ""
        val pathNutrition = if (sendNutritionImage) pathImageNutritionDownoad else ""


        // A missing "produit_code" entry passes null as the code.
        foodUserClientUsage.post(this@AddProductActivity, params, pathFront, pathIngredients, pathNutrition,
                productHashMap["produit_code"],
                AddProductCheckIfFilledCallback(this@AddProductActivity))

    }

    // get all the Values separated by comma from a nacho text view
    private fun getValues(nachoTextView: NachoTextView): String {
        val list: List<String> = nachoTextView.chipValues
        // Chips are joined with commas, for example ["a", "b"] becomes "a,b". With no chips the
        // result is an empty string.
        return StringUtils.join(list, ",")
    }

}
