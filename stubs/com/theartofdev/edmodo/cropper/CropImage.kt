// Replacement for the edmodo image cropper's CropImage: the builder starts the replacement's own
// CropImageActivity on the image (it crops to the centred square); getActivityResult reads the
// cropped file's Uri from its result; getPickImageResultUri and getCameraIntent serve picking and
// taking a photo.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object CropImage {
    const val PICK_IMAGE_CHOOSER_REQUEST_CODE = 200
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204

    @JvmStatic
    fun activity(uri: Uri?) = ActivityBuilder(uri)

    /** The picked image, or the camera's output when the result names none. */
    @JvmStatic
    fun getPickImageResultUri(context: Context, data: Intent?): Uri = data?.data ?: captureImageOutputUri(context)

    @JvmStatic
    fun getCameraIntent(context: Context, outputFileUri: Uri?): Intent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri ?: captureImageOutputUri(context))

    @JvmStatic
    fun getActivityResult(data: Intent?) = ActivityResult(data?.data)

    private fun captureImageOutputUri(context: Context) =
            Uri.fromFile(File(context.externalCacheDir ?: context.cacheDir, "pickImageResult.jpeg"))

    /** The crop's options: the replacement always crops to the centred square, which these all ask for. */
    class ActivityBuilder internal constructor(private val uri: Uri?) {
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this
        fun setCropShape(cropShape: CropImageView.CropShape) = this
        fun setFixAspectRatio(fixAspectRatio: Boolean) = this

        fun start(activity: Activity) {
            activity.startActivityForResult(Intent(activity, CropImageActivity::class.java).setData(uri), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult internal constructor(val uri: Uri?)
}
