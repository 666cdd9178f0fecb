/*
 * Runs the product form end to end against the local Open Food Facts server that OffStandIn starts
 * before each test. A test reaches AddProductActivity in one of two ways: directly with the
 * new-product extras through open, or the way the app does it, through the dialog a scan screen
 * shows, through fromDialog. It then fills the EditTexts and the nutrient table, presses the add
 * button and waits for the form to finish. product reads the result back from the server's product
 * API, so each assertion checks what the app actually sent. Every test uses its own barcode, so
 * products written by other tests do not interfere.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.theartofdev.edmodo.cropper.CropImageActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.AllMyStatics
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.PagerActiviy
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * Native graphics mode gives real Bitmap pixels and real compression, which the photo test needs
 * to write a PNG and have a JPEG uploaded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddProductTest {

    /**
     * Called before every test; it returns at once when the server is already listening.
     */
    @Before
    fun startStandIn() = OffStandIn.start()

    @Test
    fun newProductFromTheNotFoundDialogReachesOpenFoodFactsAndItsScanFindsIt() {
        val code = "2070000000017"
        // TransitionClass looks up a code the server does not hold. Its not-found dialog's second
        // button then opens the form.
        val form = fromDialog(TransitionClass::class.java, code)
        // The barcode label holds more than the code, so only its ending is compared.
        assertTrue(form.findViewById<TextView>(R.id.barcode).text.endsWith(code))
        form.text(R.id.name, "Date Bars")
        form.text(R.id.brand, "Oasis")
        form.text(R.id.categories, "Snacks")
        form.text(R.id.label, "Halal")
        form.text(R.id.ingredients_list, "dates, oat flakes")
        form.text(R.id.quantity, "200 g")
        // Energy is typed without a unit; the stored product shows that the form sent kJ.
        form.text(R.id.energy, "1500")
        sendAndWait(form)
        assertEquals(form.getString(R.string.product_saved), ShadowToast.getTextOfLatestToast())

        val p = product(code)
        assertEquals("Date Bars", p.getString("product_name"))
        assertEquals("Oasis", p.getString("brands"))
        assertEquals("dates, oat flakes", p.getString("ingredients_text"))
        assertEquals(1500.0, p.getJSONObject("nutriments").getDouble("energy"), 0.0)
        assertEquals("kJ", p.getJSONObject("nutriments").getString("energy_unit"))

        // A new scan of the same code now finds the product, so TransitionClass moves on to the
        // result pager and stores a history row.
        val scan = Robolectric.buildActivity(TransitionClass::class.java,
                Intent().putExtra(AllMyStatics.PRODUCT_CODE, code)).setup().get()
        // The lookup runs in the background; waitUntil pumps the looper until the start has been
        // recorded.
        waitUntil { shadowOf(scan).peekNextStartedActivity() != null }
        assertEquals(PagerActiviy::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
        val saved = MyHistoriqueDatabaseHandler(scan).getHistoriqueItemWithNumber(code)
        assertEquals("Date Bars", saved.nom)
        assertEquals(0, saved.statut)
    }

    @Test
    fun editFillsTheFormFromOpenFoodFactsAndSendsOnlyTheChangedField() {
        val code = "2070000000024"
        // These fields, including serving_size 30 g and caffeine in mg, are written before the app
        // first sees the code, so the form has to fill itself from them.
        OffStandIn.post("code=$code&lang=en&product_name=Seed Crisps&brands=Crunchy&quantity=150 g&categories=Crisps" +
                "&serving_size=30 g&nutriment_energy=2100&nutriment_energy_unit=kJ" +
                "&nutriment_caffeine=0.05&nutriment_caffeine_unit=mg")
        // Without ingredients, the scan's "ingredients list incomplete" dialog offers the edit
        val scan = Robolectric.buildActivity(TransitionClass::class.java,
                Intent().putExtra(AllMyStatics.PRODUCT_CODE, code)).setup().get()
        waitUntil { shadowOf(scan).peekNextStartedActivity() != null }
        // The pager is built from the intent the scan recorded, not from a fresh one.
        val form = fromDialog(PagerActiviy::class.java, code, shadowOf(scan).nextStartedActivity)
        // The form loads the product in the background and makes the scroll view visible only once
        // it is filled.
        waitUntil { form.findViewById<View>(R.id.scrollView).visibility == View.VISIBLE }

        val nutriments = product(code).getJSONObject("nutriments")
        assertEquals("Seed Crisps", form.text(R.id.name))
        assertEquals("150 g", form.text(R.id.quantity))
        assertEquals("Crunchy", form.text(R.id.brand))
        assertEquals("Crisps", form.text(R.id.categories))
        // serving_size 30 g shows as 30 in the field; the unit is not part of the text.
        assertEquals("30", form.text(R.id.serving_size))
        // Energy and caffeine are compared with the server's energy_value and caffeine_value
        // rather than with literals, so any conversion the server applies is matched.
        assertEquals(nutriments.getString("energy_value"), form.text(R.id.energy))
        // Caffeine is the only extra nutrient, so it is row 0: an input layout at child 0 and a
        // unit spinner at child 1.
        val caffeine = (form.findViewById<TableLayout>(R.id.table_layout).getChildAt(0) as TableRow)
        val caffeineText = (caffeine.getChildAt(0) as TextInputLayout).editText!!
        assertEquals(nutriments.getString("caffeine_value"), caffeineText.text.toString())
        assertEquals("mg", (caffeine.getChildAt(1) as Spinner).selectedItem)

        // Another client changes the quantity after the form has loaded. Because the form sends
        // only the field the user changed, the server keeps 300 g.
        OffStandIn.post("code=$code&quantity=300 g")
        form.text(R.id.name, "Paprika Crisps")
        sendAndWait(form)
        val p = product(code)
        assertEquals("Paprika Crisps", p.getString("product_name"))
        assertEquals("300 g", p.getString("quantity"))
        // The brand the user did not touch stays as stored.
        assertEquals("Crunchy", p.getString("brands"))
    }

    @Test
    fun aNutrientIsAddedOnceWithItsOwnUnitsAndGoesOutUnderItsName() {
        val code = "2070000000031"
        val form = open(code)
        val table = form.findViewById<TableLayout>(R.id.table_layout)
        val names = form.resources.getStringArray(R.array.nutrients_array)
        // The nutrient is found by its English label, so its position follows the order of
        // nutrients_array.
        val caffeine = names.indexOf("Caffeine")
        chooseNutrient(form, caffeine)
        assertEquals(1, table.childCount)
        // Choosing caffeine a second time keeps a single row and shows the nutrient_already_added
        // toast.
        chooseNutrient(form, caffeine)
        assertEquals(1, table.childCount)
        assertEquals(form.getString(R.string.nutrient_already_added, "Caffeine"), ShadowToast.getTextOfLatestToast())

        // pH has no unit; starch takes only weights
        chooseNutrient(form, names.indexOf("pH"))
        chooseNutrient(form, names.indexOf("Starch"))
        // Rows are added in the order chosen: 0 is caffeine, 1 is pH and 2 is starch.
        val spinner = { row: Int -> (table.getChildAt(row) as TableRow).getChildAt(1) as Spinner }
        assertEquals(View.INVISIBLE, spinner(1).visibility)
        // Starch's spinner offers exactly the entries of weights_array.
        assertEquals(form.resources.getStringArray(R.array.weights_array).size, spinner(2).adapter.count)

        form.text(R.id.name, "Energy Drink")
        (table.getChildAt(0) as TableRow).let {
            (it.getChildAt(0) as TextInputLayout).editText!!.setText("32")
            (it.getChildAt(1) as Spinner).setSelection(1)
        }
        // Row 0 holds 32 with spinner position 1 selected, which reaches the server as caffeine 32
        // with unit mg.
        sendAndWait(form)
        val nutriments = product(code).getJSONObject("nutriments")
        assertEquals(32.0, nutriments.getDouble("caffeine"), 0.0)
        assertEquals("mg", nutriments.getString("caffeine_unit"))
    }

    @Test
    fun noNutritionDataSendsTheFlagAndNoNutrient() {
        val code = "2070000000048"
        val form = open(code)
        form.text(R.id.name, "Tea Leaves")
        form.text(R.id.energy, "5")
        // A nutrient is given a value before the box is ticked, so the test shows that the flag
        // suppresses the value.
        chooseNutrient(form, form.resources.getStringArray(R.array.nutrients_array).indexOf("Caffeine"))
        (form.findViewById<TableLayout>(R.id.table_layout).getChildAt(0) as TableRow)
                .let { (it.getChildAt(0) as TextInputLayout).editText!!.setText("2") }
        form.findViewById<CheckBox>(R.id.checkbox_no_nutrition_data).performClick()
        // Ticking the box hides the nutrition card and disables its title.
        assertEquals(View.GONE, form.findViewById<View>(R.id.section_product_nutrition_card).visibility)
        assertFalse(form.findViewById<View>(R.id.section_product_nutrition_title).isEnabled)
        sendAndWait(form)
        val p = product(code)
        assertEquals("on", p.getString("no_nutrition_data"))
        // Neither nutriments nor nutrition_data_per reaches the server, although energy 5 and
        // caffeine 2 were typed.
        assertFalse(p.has("nutriments"))
        assertFalse(p.has("nutrition_data_per"))
    }

    @Test
    fun aCroppedPhotoShowsOnItsButtonAndIsUploadedWithTheProduct() {
        val code = "2070000000055"
        val form = open(code)
        // An 800 by 600 PNG in a single colour is written to the cache, to serve as the photo the
        // user picks.
        val image = File(form.cacheDir, "shot.png")
        image.outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff2e7d32.toInt()) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        form.findViewById<ImageView>(R.id.btnAddImageFront).performClick()
        // The image button starts the cropper for a result; the test answers that request by hand
        // later.
        val cropRequest = shadowOf(form).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest.intent).setup().get()
        // No source given: the cropper lets the user pick the image
        val pick = shadowOf(cropper).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Answering the cropper's pick with the PNG's file Uri makes it crop the image and finish
        // with RESULT_OK.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(cropper.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).resultCode)
        // The cropper's result intent goes back to the form under the original request, as the
        // system would deliver it.
        shadowOf(form).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(cropper).resultIntent)

        val button = form.findViewById<ImageView>(R.id.btnAddImageFront)
        // Picasso hands its results over in batches after a short delay of the (paused) clock
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); button.drawable is BitmapDrawable }
        // Once a photo is set, the edit button for the front image becomes visible.
        assertEquals(View.VISIBLE, form.findViewById<Button>(R.id.btnEditImageFront).visibility)
        form.text(R.id.name, "Green Tea")
        sendAndWait(form)
        val url = product(code).getString("image_url")
        // The stored product points at the front image filed under its own code.
        assertEquals("https://world.openfoodfacts.org/images/products/$code/front_en.jpg", url)
        // The bytes FF D8 are the JPEG start marker, so the PNG was uploaded as a JPEG.
        val bytes = URL(url).readBytes()
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
    }

    @Test
    fun aRefusedProductShowsWhyAndKeepsTheForm() {
        // The server refuses the text no-code as a code, and its reason appears in the
        // product_not_saved toast.
        val form = open("no-code")
        form.text(R.id.name, "Nameless")
        form.findViewById<Button>(R.id.btn_add).performClick()
        // The test waits for a toast rather than for the form to finish, because a refused product
        // keeps the form open.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(form.getString(R.string.product_not_saved, "no code or invalid code"), ShadowToast.getTextOfLatestToast())
        assertFalse(form.isFinishing)
    }

    // The form as CustomDialogClass opens it for a product that is not found
    private fun open(code: String): AddProductActivity = Robolectric.buildActivity(AddProductActivity::class.java,
            Intent().putExtra(AllMyStatics.PRODUCT_CODE, code)
                    .putExtra(AllMyStatics.PARAM_EDIT_OR_NEW, AllMyStatics.PARAM_NEW)).setup().get()

    // Opens the screen that shows the product's dialog, presses its second button and opens the form it starts
    private fun fromDialog(screen: Class<out Activity>, code: String,
                           intent: Intent = Intent().putExtra(AllMyStatics.PRODUCT_CODE, code)): AddProductActivity {
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // The dialog only appears after the background lookup, so the looper is pumped until the
        // latest dialog is a CustomDialogClass.
        waitUntil { ShadowDialog.getLatestDialog() is CustomDialogClass }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_dialog_2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddProductActivity::class.java.name, started.component!!.className)
        // The form receives the scanned code under PRODUCT_CODE.
        assertEquals(code, started.getStringExtra(AllMyStatics.PRODUCT_CODE))
        return Robolectric.buildActivity(AddProductActivity::class.java, started).setup().get()
    }

    private fun chooseNutrient(form: AddProductActivity, position: Int) {
        form.findViewById<Button>(R.id.btn_add_a_nutrient).performClick()
        // The nutrient picker is a MaterialDialog whose names sit in a RecyclerView.
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).recyclerView
        // Only laid-out rows have view holders, so the list is scrolled and pumped until the row
        // exists before it is clicked.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun sendAndWait(form: AddProductActivity) {
        form.findViewById<Button>(R.id.btn_add).performClick()
        // The form finishes only after the server accepts the product. If the server refuses it,
        // this wait fails with waitUntil's timeout.
        waitUntil { form.isFinishing }
    }

    private fun AddProductActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun AddProductActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    /**
     * Reads the product through the API path of the same host the app uses and returns its product
     * object.
     */
    private fun product(code: String): JSONObject =
            JSONObject(URL("https://world.openfoodfacts.org/api/v0/product/$code.json").readText()).getJSONObject("product")
}
