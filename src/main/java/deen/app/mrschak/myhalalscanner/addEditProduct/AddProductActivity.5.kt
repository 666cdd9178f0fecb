package deen.app.mrschak.myhalalscanner.addEditProduct

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.hootsuite.nachos.NachoTextView
import com.theartofdev.edmodo.cropper.CropImage
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AddProductActivity : BaseActivity(), View.OnClickListener {
    /**
     * Zero means the cropper enforces no minimum result size.
     */
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF = 0
    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF = 0

    companion object {

        // Downloads the image at the given URL and stores it as a JPEG in the temp directory
        private fun saveAndCrop(iBEST: String, code: String): String {
            var tmpDir: File? = null
            try {
                val url = URL(iBEST)
                val conn = (url.openConnection()) as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val `is` = conn.inputStream
                val myBitmap = BitmapFactory.decodeStream(`is`)
                // Named after the product code, so a second save for the same code overwrites the
                // earlier file.
                tmpDir = File(System.getProperty("java.io.tmpdir"), "$code.jpg")
                val fos = FileOutputStream(tmpDir)
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (ex: IOException) {
                println(ex)
            }

            val picUri = Uri.fromFile(tmpDir)
            Log.d("imagesaved", picUri!!.path!!)
            return picUri.path!!
        }

        private fun getNutriment(currentActivity: AddProductActivity, key: String): String {
            var sbhOfftranslatedNutrient = ""
            val resources = currentActivity.resources.getStringArray(R.array.nutrients_array)
            // Keeps the last match, so the result is either key itself or "" when key is not in
            // nutrients_array.
            for (nutrient in resources.indices) {
                if (resources[nutrient] == key) {
                    sbhOfftranslatedNutrient = resources[nutrient]
                }
            }
            return sbhOfftranslatedNutrient
        }

        // Each entry is "quantityxxxunit": the quantity goes into the field, the unit selects the spinner item
        private fun fillNutrition(mYNutritionListViews: ArrayList<CustomValidatingEditTextView>, mYNutritionListString: ArrayList<String>) {
            val mYNutritionViewSize = mYNutritionListViews.size
            // Driven by the view count, so mYNutritionListString needs at least as many entries as
            // there are views or indexing throws.
            for (i in 0 until mYNutritionViewSize) {
                val mainSplitNutriment = mYNutritionListString[i]
                // "12xxxg" gives ["12", "g"]; "12xxx" loses its trailing empty piece and gives
                // ["12"], so the unit falls back to " ".
                val secondSplitNutriment = mainSplitNutriment.split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()

                val hardcodedQuantity = secondSplitNutriment[0]
                var hardcodedValue = " "
                if (secondSplitNutriment.size > 1) {
                    hardcodedValue = secondSplitNutriment[1]
                }
                var position = 0
                if (mYNutritionListViews[i].attachedSpinner != null) {
                    // Each item is selected in turn to compare selectedItem; the last index
                    // matching the unit wins, and with no match position stays 0.
                    for (c in 0 until mYNutritionListViews[i].attachedSpinner!!.adapter.count) {
                        mYNutritionListViews[i].attachedSpinner!!.setSelection(c)
                        if (mYNutritionListViews[i].attachedSpinner!!.selectedItem == hardcodedValue) {
                            position = c
                        }
                    }
                    mYNutritionListViews[i].attachedSpinner!!.setSelection(position)
                }
                mYNutritionListViews[i].setText(hardcodedQuantity)
            }
        }

        private fun String.replaceLang(): String {
            var stringAfterReplace = this
            // Only "en:" becomes a space; the other prefixes are removed outright, e.g.
            // "en:sugar,fr:sel" becomes " sugar,sel".
            stringAfterReplace = Regex("en:").replace(stringAfterReplace, " ")
            stringAfterReplace = Regex("fr:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("de:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("es:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("fr:").replace(stringAfterReplace, "")
            stringAfterReplace = Regex("it:").replace(stringAfterReplace, "")
            return Regex("pt:").replace(stringAfterReplace, "")
        }

        private fun splitTo(mainsplit: String?): ArrayList<String> {
            // Every "null" substring is removed, even inside a word, and a null argument throws.
            // Trailing empty items are dropped but inner ones stay: "a,,b," gives ["a", "", "b"].
            val myList = mainsplit!!.replace("null", "").split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val realList = ArrayList<String>()
            for (a in myList) {
                realList.add(a)
            }
            return realList
        }

        private class GetProduct(context: AddProductActivity) : AsyncTask<String, String, String>() {
            private var jsonProduit: JSONObject? = null
            private var mYNutritionListViews: ArrayList<CustomValidatingEditTextView> = ArrayList()
            private var mYNutritionList: ArrayList<String> = ArrayList()
            /**
             * A WeakReference lets the activity be collected while the task runs; each callback
             * must check it before touching views.
             */
            private val activityReference: WeakReference<AddProductActivity> = WeakReference(context)


            override fun onPreExecute() {
                super.onPreExecute()

                val currentActivity = activityReference.get()
                // Skips the UI changes once the activity is gone or closing.
                if (currentActivity == null || currentActivity.isFinishing) return

                val loadingMessage = currentActivity.findViewById<TextView>(R.id.progressbar_text)
                loadingMessage.text = currentActivity.getString(R.string.loading)

                val progressBar = currentActivity.findViewById<RelativeLayout>(R.id.progressbar_layout)
                // The progress overlay replaces the form until loading ends.
                progressBar.visibility = View.VISIBLE

                val scrollView = currentActivity.findViewById<ScrollView>((R.id.scrollView))
                scrollView.visibility = View.GONE
            }
        }
    }

    private fun chipifyAllUnterminatedTokens() {
        // Turns text typed without a terminator into a chip, so it counts as a token.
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

    private fun cropRotateImage(path: String, messageLogo: String) {
        // Padding ratio 0 starts the crop window over the whole image.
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
