/*
 * Uploads a product in two phases over one shared AsyncHttpClient: first the field post, then a
 * chain of image posts in which each success starts the next. Every request answers through a
 * Handler subclass. Any failure, or an answer that is not a JSON object, ends the run at once with
 * onNotSaved. Only an image list that has been worked through to the end reaches onSaved.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff

import android.app.Activity
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

/**
 * Sends a product to Open Food Facts: first its fields through the product write API, then each
 * photo that has a path through the image upload, one after the other. The callback hears how it
 * ended. Callbacks run on the looper of the calling thread.
 */
class FoodUserClientUsage {

    /**
     * One client serves the product post and every image post of the chain.
     */
    private val client = AsyncHttpClient()

    fun post(activity: Activity, params: RequestParams, pathFront: String, pathIngredients: String,
             pathNutrition: String, code: String?, callback: AddProductCheckIfFilledCallback) {
        // The photo paths are held back until the field write succeeds, so no photo is sent for a
        // product that was refused.
        client.post(activity, WRITE_URL, params, object : Handler(callback) {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                // Only status 1 lets the upload go on. Any other value, or a missing response,
                // stops before the images and passes status_verbose as the reason.
                if (response?.optInt("status") != 1) {
                    callback.onNotSaved(response?.optString("status_verbose"))
                    return
                }
                // The images go under the language the product is sent with.
                val lang = LANG.find(params.toString())?.groupValues?.get(1) ?: Locale.getDefault().language
                // Empty paths are filtered out, so a product with no photos goes straight to
                // onSaved. The list order sets the upload order: front, then ingredients, then
                // nutrition.
                val images = listOf("front" to pathFront, "ingredients" to pathIngredients, "nutrition" to pathNutrition)
                uploadImages(activity, code, lang, images.filter { it.second.isNotEmpty() }, callback)
            }
        })
    }

    private fun uploadImages(activity: Activity, code: String?, lang: String,
                             images: List<Pair<String, String>>, callback: AddProductCheckIfFilledCallback) {
        // The end of the recursion: every image was accepted, or none were given.
        if (images.isEmpty()) {
            callback.onSaved()
            return
        }
        // Kind and language are joined, so front with lang fr gives front_fr, and the file part
        // below is then named imgupload_front_fr.
        val imageField = images[0].first + "_" + lang
        val params = RequestParams()
        params.put("code", code)
        params.put("imagefield", imageField)
        try {
            // A file missing on disk throws here, before this image's request is sent. The chain
            // ends with the exception message, and the earlier images have already been sent.
            params.put("imgupload_$imageField", File(images[0].second), "image/jpeg")
        } catch (e: FileNotFoundException) {
            callback.onNotSaved(e.message)
            return
        }
        client.post(activity, UPLOAD_URL, params, object : Handler(callback) {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                // Only the exact text "status ok" counts as success for an image.
                if (response?.optString("status") == "status ok") {
                    // Recurses with the first image dropped. Each step runs inside the previous
                    // response's callback, so the uploads never overlap.
                    uploadImages(activity, code, lang, images.drop(1), callback)
                } else {
                    callback.onNotSaved(response?.optString("error"))
                }
            }
        })
    }

    // A plain-text answer, and a failed request with a text or JSON-object body, ends as not saved.
    private abstract class Handler(private val callback: AddProductCheckIfFilledCallback) : JsonHttpResponseHandler() {
        /**
         * A successful answer that arrives as text rather than a JSON object counts as a failure,
         * with that text as the reason.
         */
        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseString: String?) {
            callback.onNotSaved(responseString)
        }

        override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONObject?) {
            // The server's JSON body is preferred as the reason, with the exception message as the
            // fallback.
            callback.onNotSaved(errorResponse?.toString() ?: throwable?.message)
        }

        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, throwable: Throwable?) {
            // Same order of preference for a failed request whose body is plain text.
            callback.onNotSaved(responseString ?: throwable?.message)
        }
    }

    companion object {
        private const val WRITE_URL = "https://world.openfoodfacts.org/cgi/product_jqm2.pl"
        private const val UPLOAD_URL = "https://world.openfoodfacts.org/cgi/product_image_upload.pl"
        // RequestParams prints itself as key=value pairs joined with '&'
        private val LANG = Regex("(?:^|&)lang=([^&]*)")
    }
}
