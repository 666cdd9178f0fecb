package deen.app.mrschak.myhalalscanner.addEditProduct

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import kotlinx.android.synthetic.main.activity_add_product.*
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

// This file holds the fields of the AddProductActivity class and the setup done in onCreate.
// The members below are declared elsewhere in the class and used here:
// fun initializeChips()  - sets up the chip selectors.
// companion object       - holds the GetProduct task.
// class GetProduct       - loads the product data in the background.
class AddProductActivity : BaseActivity(), View.OnClickListener {

    // Minimum size we accept for a cropped image when used as product image
    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF = 640
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF = 160
    private var productFound: Boolean = false
    private var quelleImage: String = ""
    private var lastEditText: EditText? = null
    private var resultUri: Uri? = null
    private var appLanguageCode: String = ""
    private var codeCountry: String = ""
    private var starchEditText: CustomValidatingEditTextView? = null
    /**
     * LinkedHashSet keeps views and positions in insertion order when iterated.
     */
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = LinkedHashSet()
    private var positions: MutableSet<Int> = LinkedHashSet()
    private var languageCode: String? = null
    private var nutrutionsToAddLater: HashMap<String, String>? = null

    /**
     * Assigned in onCreate before any use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var productHashMap: HashMap<String, String>
    private var sendFrontImage: Boolean = false
    private var sendIngredientsImage: Boolean = false
    private var sendNutritionImage: Boolean = false
    private val index: HashSet<Int> = HashSet()
    private var pathImageFrontDownoad: String = ""
    private var pathImageIngredientsDownoad: String = ""
    private var pathImageNutritionDownoad: String = ""
    private var productName: String = ""
    private var messageProgression: String = ""
    private val keyListener = AddProductKeyListener()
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
        lastEditText = findViewById(R.id.alcohol)
        codeCountry=country_code_picker.selectedCountryNameCode.toLowerCase(Locale.getDefault())



        // Checking disables and greys the nutrition title and hides its card. Unchecking restores
        // the title but leaves the card hidden.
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
        // Keeps the first two characters of the locale string, so "fr_FR" gives "fr". A locale
        // string shorter than two characters throws StringIndexOutOfBoundsException.
        appLanguageCode=Locale.getDefault().toString().substring(0,2)
        codeCountry=country_code_picker.selectedCountryNameCode.toLowerCase(Locale.getDefault())
        // The activity must be started with extras holding "produit_code"; without either, the !!
        // throws a NullPointerException here or on the next use.
        val extras = intent.extras!!
        productHashMap = HashMap()
        productHashMap["produit_code"] = extras.getString("produit_code")!!

        // The barcode line is built as the label, a space, then the code.
        barcode.text = getString(R.string.txtBarcode)
        language.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0)
        section_product_details_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_grey_24dp, 0)

        barcode.append(" ")

        barcode.append(productHashMap["produit_code"])

        // Only the exact value "edit_product" turns on edit mode; a missing extra defaults to ""
        // and keeps the new-product flow.
        if (extras.getString("edit_or_new", "") == "edit_product") {
            setToolBarTitle(getString(R.string.edit))



            // Runs in the background, so fields loaded from the Open Food Facts product JSON for
            // this barcode may be filled after onCreate returns.
            GetProduct(this).execute("https://world.openfoodfacts.org/api/v0/product/${productHashMap["produit_code"]}.json")
        }


        initializeChips()
    }
}
