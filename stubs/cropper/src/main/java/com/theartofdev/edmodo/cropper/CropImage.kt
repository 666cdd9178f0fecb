// Stand-in for com.theartofdev.edmodo.cropper.CropImage (the android-image-cropper library, which
// no registry here serves). Own code with only the members the app calls: activity(uri) builds the
// request, start() opens CropImageActivity, getActivityResult() reads back its answer.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {

    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 2031
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = Activity.RESULT_FIRST_USER

    internal const val EXTRA_SOURCE = "crop_source"
    internal const val EXTRA_MIN_WIDTH = "crop_min_width"
    internal const val EXTRA_MIN_HEIGHT = "crop_min_height"
    internal const val EXTRA_PADDING_RATIO = "crop_padding_ratio"
    internal const val EXTRA_TITLE = "crop_title"
    internal const val EXTRA_RESULT_URI = "crop_result_uri"
    internal const val EXTRA_ERROR = "crop_error"

    fun activity(uri: Uri?): ActivityBuilder = ActivityBuilder(uri ?: Uri.EMPTY)

    /**
     * When data is null this stub gives a result with an empty uri and no error, where the library
     * returns null instead of a result.
     */
    fun getActivityResult(data: Intent?): ActivityResult =
            ActivityResult(data?.getParcelableExtra(EXTRA_RESULT_URI) ?: Uri.EMPTY,
                    data?.getSerializableExtra(EXTRA_ERROR) as Exception?)

    class ActivityResult(val uri: Uri, val error: Exception?)

    class ActivityBuilder internal constructor(private val source: Uri) {
        private var minWidth = 0
        private var minHeight = 0
        private var paddingRatio = 0f
        private var title: CharSequence = ""

        // The crop is made without a menu, so no button shows this icon.
        fun setCropMenuCropButtonIcon(drawableRes: Int) = this

        fun setMinCropResultSize(width: Int, height: Int): ActivityBuilder {
            minWidth = width
            minHeight = height
            return this
        }

        fun setInitialCropWindowPaddingRatio(ratio: Float): ActivityBuilder {
            paddingRatio = ratio
            return this
        }

        // The image is taken as it is: neither flipped nor rotated.
        fun setAllowFlipping(allow: Boolean) = this

        fun setAllowRotation(allow: Boolean) = this

        fun setAllowCounterRotation(allow: Boolean) = this

        fun setActivityTitle(title: CharSequence): ActivityBuilder {
            this.title = title
            return this
        }

        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_MIN_WIDTH, minWidth)
                    .putExtra(EXTRA_MIN_HEIGHT, minHeight)
                    .putExtra(EXTRA_PADDING_RATIO, paddingRatio)
                    .putExtra(EXTRA_TITLE, title)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}
