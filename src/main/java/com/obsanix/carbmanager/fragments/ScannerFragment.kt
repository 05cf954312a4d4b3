/*
 * Runs a camera screen that reads barcodes from live frames and returns the first one found to the
 * hosting activity. CameraView frames become ML Kit InputImages, which go to a barcode client
 * limited to EAN-8, EAN-13, UPC-A, UPC-E and QR formats. The shared isProcessingFrame flag lets
 * only one frame be analysed at a time. It is cleared when analysis fails or finds no usable
 * value. A hit sets a RESULT_OK intent carrying the raw value and finishes the activity.
 */
package com.obsanix.carbmanager.fragments

import android.app.Activity
import android.content.Intent
import android.media.Image
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import com.obsanix.carbmanager.activities.ScanOrSnapFoodActivity
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.utils.Logger

class ScannerFragment : BaseFragment() {

    companion object {
        fun newInstance(): ScannerFragment {
            Logger.d("ScannerFragment", "newInstance")
            return ScannerFragment()
        }
    }

    private var cameraView: CameraView? = null
    private var flashButton: ImageView? = null

    private var scanner: BarcodeScanner? = null

    /**
     * Cleared on failure, an empty result or only blank values. It stays set after a detection, so
     * no further frames are analysed while the activity closes.
     */
    private var isProcessingFrame: Boolean = false
    /**
     * Absolute deadline in milliseconds, null until onCreateView runs. The frame processor
     * registered there relies on it being set.
     */
    private var delayedUntilTime: Long? = null
    private val frameProcessingDelayTimeMillis: Int = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here and closed in onDestroy. analyzeImage dereferences it with !!, so analysis
        // must happen between these two calls.
        scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_EAN_8, Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_A,
                        Barcode.FORMAT_UPC_E, Barcode.FORMAT_QR_CODE)
                .build())
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner?.close()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Recomputed each time the view is created. For example, creation at time T gives T +
        // 2000, and frames stamped at or before that are skipped.
        delayedUntilTime = System.currentTimeMillis() + frameProcessingDelayTimeMillis
        val view = inflater.inflate(R.layout.fragment_scanner, container, false)
        cameraView = view.findViewById(R.id.camera)
        flashButton = view.findViewById(R.id.flash_button_image)

        cameraView?.setLifecycleOwner(this)

        cameraView?.setFrameProcessingMaxWidth(1000)
        cameraView?.setFrameProcessingMaxHeight(1000)

        cameraView?.addFrameProcessor {
            // Frames are ignored until the start-up delay has passed
            if (it.time > delayedUntilTime!!) {
                val rotation = it.rotationToUser
                val size = it.size
                val format = it.format

                try {
                    // Picks the InputImage factory by payload type. Any other payload type yields
                    // null, and the frame is dropped.
                    val inputImage: InputImage? = if (it.dataClass == ByteArray::class.java) {
                        InputImage.fromByteArray(
                                it.data as ByteArray,
                                size.width,
                                size.height,
                                rotation,
                                format)
                    } else if (it.dataClass == android.media.Image::class.java) {
                        InputImage.fromMediaImage(it.data as Image, rotation)
                    } else {
                        null
                    }

                    // Tasks.await blocks the frame-processing thread until the scan task
                    // completes. A failed task makes await throw, which the catch below logs.
                    if (inputImage != null && !isProcessingFrame) {
                        isProcessingFrame = true
                        Tasks.await(analyzeImage(inputImage))
                    }
                } catch (e: Exception) {
                    Logger.w(logTag, "error analyzing image", e)
                }
            }
        }
        view.findViewById<View>(R.id.close_button).setOnClickListener {
            Logger.d(logTag, "onCloseButtonClick")
            activity?.finish()
        }
        view.findViewById<View>(R.id.flash_button).setOnClickListener {
            Logger.d(logTag, "onFlashButtonClick")
            // Any mode other than OFF counts as on, so a press turns it OFF. Otherwise the press
            // switches to TORCH and updates the icon to match.
            val enableFlash = cameraView?.flash == Flash.OFF
            flashButton?.setImageResource(if (enableFlash) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
            cameraView?.flash = if (enableFlash) Flash.TORCH else Flash.OFF
        }

        return view
    }

    /**
     * Success hands off to processBarcodes, which decides whether to clear the flag. Failure
     * clears it directly.
     */
    private fun analyzeImage(inputImage: InputImage): Task<List<Barcode>> {
        return scanner!!.process(inputImage)
                .addOnSuccessListener { barcodes ->
                    processBarcodes(barcodes)
                }
                .addOnFailureListener {
                    Logger.d(logTag, "analyzeImage - task failed", it)
                    isProcessingFrame = false
                }
    }

    /**
     * With results [null rawValue, "12345"], the first is skipped and "12345" is reported. Only
     * the first non-empty value is used.
     */
    private fun processBarcodes(barcodes: List<Barcode>) {
        if (barcodes.isEmpty()) {
            isProcessingFrame = false
            return
        }

        for (barcode in barcodes) {
            val rawValue: String? = barcode.rawValue
            if (!rawValue.isNullOrEmpty()) {
                onDetectedBarcode(rawValue)
                return
            }
        }
        isProcessingFrame = false
    }

    /**
     * When isActive is false, the detection is dropped and isProcessingFrame stays set.
     */
    private fun onDetectedBarcode(scannedBarcode: String?) {
        if (isActive) {
            Logger.d(logTag, "onDetectedBarcode: $scannedBarcode")
            val data = Intent()
            data.putExtra(ScanOrSnapFoodActivity.EXTRA_RESULT_SCANNED_CODE, scannedBarcode)
            requireActivity().setResult(Activity.RESULT_OK, data)
            requireActivity().finish()
        }
    }
}
