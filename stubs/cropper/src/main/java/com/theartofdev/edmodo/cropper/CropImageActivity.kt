// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (the android-image-cropper
// library, which no registry here serves). Own code: takes the source image (the given uri, or one
// picked with ACTION_GET_CONTENT when none is given), cuts the initial padding off each side,
// writes it as a JPEG into the cache directory and returns its uri.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getCharSequenceExtra(CropImage.EXTRA_TITLE)
        if (savedInstanceState != null) return
        val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
        if (source == null || source.toString().isEmpty()) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, PICK_IMAGE)
        } else {
            crop(source)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE) return
        val picked = data?.data
        if (resultCode == RESULT_OK && picked != null) {
            crop(picked)
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * No crop window is shown here: the cut is fixed by the padding ratio alone, while the
     * library's activity lets the user move and resize the window before saving.
     */
    private fun crop(source: Uri) {
        try {
            val image = contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("not an image: $source")
            val ratio = intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f)
            val dx = (image.width * ratio).toInt()
            val dy = (image.height * ratio).toInt()
            val width = image.width - 2 * dx
            val height = image.height - 2 * dy
            val minWidth = intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0)
            val minHeight = intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0)
            // An image too small for the minimum ends the activity with the error code here, while
            // the library instead stops its crop window from shrinking below that size.
            if (width < minWidth || height < minHeight) {
                throw IOException("image ${width}x$height is smaller than ${minWidth}x$minHeight")
            }
            val cropped = Bitmap.createBitmap(image, dx, dy, width, height)
            val file = File.createTempFile("cropped", ".jpg", cacheDir)
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }

    companion object {
        private const val PICK_IMAGE = 1
    }
}
