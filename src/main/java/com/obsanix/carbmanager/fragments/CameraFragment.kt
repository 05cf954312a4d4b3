/*
 * Shows a camera preview and returns one still picture to the hosting activity. The shutter takes
 * a preview snapshot, which is scaled down to a bitmap, compressed to JPEG and Base64-encoded into
 * the result Intent before the activity finishes. A camera error or a failed decode instead
 * returns an error message under a different extra. Every result path checks isActive first, so a
 * callback that arrives after the fragment has left does nothing.
 */
package com.obsanix.carbmanager.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import com.obsanix.carbmanager.activities.ScanOrSnapFoodActivity
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.utils.Logger

import java.io.ByteArrayOutputStream

class CameraFragment : BaseFragment() {
    private var cameraView: CameraView? = null
    private var shutterButton: ImageView? = null
    private var flashButton: ImageView? = null

    companion object {
        fun newInstance() : CameraFragment {
            Logger.d("CameraFragment", "newInstance")
            return CameraFragment()
        }
    }

    // region lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val base = inflater.inflate(R.layout.fragment_camera, container, false)

        // get the camera view and sets actions
        cameraView = base.findViewById(R.id.camera)
        // Ties the camera to this fragment's lifecycle, so it opens and closes with the fragment.
        cameraView?.setLifecycleOwner(this)

        cameraView?.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                if (isActive) {
                    Logger.d(logTag, "CameraView.onPictureTaken")

                    // Decodes the snapshot scaled to fit within 400 by 400; the callback may
                    // receive null if decoding fails.
                    result.toBitmap(400, 400) { bitmap ->
                        onSnapPictureTaken(bitmap)
                    }
                }
            }

            // Any camera error ends the screen with an error result.
            override fun onCameraError(exception: CameraException) {
                Logger.d(logTag, "CameraView.onPictureTaken: Error Code " + exception.reason)
                onSnapPictureError()
            }
        })

        // shutter button click handler
        shutterButton = base.findViewById(R.id.shutter_button)
        // The button is never re-enabled here, because every successful path ends by finishing the
        // activity.
        shutterButton?.setOnClickListener {
            if (isActive) {
                Logger.d(logTag, "onShutterButtonClick")

                // disable the button to avoid clicking again while the picture is taking
                shutterButton?.isEnabled = false

                // take a snapshot of the view since we don't care about video recording
                cameraView?.takePictureSnapshot()
            }
        }

        // close button click handler
        base.findViewById<View>(R.id.close_button).setOnClickListener {
            if (isActive) {
                Logger.d(logTag, "onCloseButtonClick")
                // No result is set, so the caller receives the activity's default canceled result.
                activity?.finish()
            }
        }

        flashButton = base.findViewById(R.id.flash_button_image)

        base.findViewById<View>(R.id.flash_button).setOnClickListener {
            Logger.d(logTag, "onFlashButtonClick")

            // react on default flash == off/off activate led
            val isOff = cameraView?.flash == Flash.OFF
            flashButton?.setImageResource( if (isOff) R.drawable.ic_flash_on else R.drawable.ic_flash_off )
            cameraView?.flash = if (isOff) Flash.TORCH else Flash.OFF
        }

        return base
    }
    // endregion

    fun onSnapPictureTaken(imageBitmap: Bitmap?) {
        // A picture that could not be decoded arrives as null and is answered as an error.
        if (imageBitmap == null) return onSnapPictureError()
        // If the fragment is no longer active, the picture is dropped and no result is set.
        if (isActive) {
            val intent = Intent()

            // convert the image to string and send it to the activity
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 70 on an image of at most 400 pixels keeps the Base64 string small enough to
            // carry as an Intent extra.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            val byteArrayImage = byteArrayOutputStream.toByteArray()
            // NO_WRAP leaves out line breaks, so the result is a single unbroken string.
            val encodedImage = Base64.encodeToString(byteArrayImage,Base64.NO_WRAP)

            intent.putExtra(ScanOrSnapFoodActivity.EXTRA_RESULT_PICTURE_STRING, encodedImage)

            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }
    }

    fun onSnapPictureError() {
        if (isActive) {
            // send error to activity
            val intent = Intent()
            // The error also uses RESULT_OK, so the receiver must check which extra is present
            // rather than the result code.
            intent.putExtra(ScanOrSnapFoodActivity.EXTRA_ERROR, "An error happened retrieving the snap picture")
            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }
    }
}
