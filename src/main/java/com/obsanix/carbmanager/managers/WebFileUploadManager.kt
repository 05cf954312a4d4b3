/*
 * Connects a WebView's file-input requests to Android's content chooser and camera, then returns
 * the chosen files to the page. The webChromeClient receives each request and stores its callback
 * in filePathCallbackBackup. It then asks for camera or storage permission, or goes straight to
 * showFileChooser; onRequestPermissionsResult resumes from the stored callback. showFileChooser
 * keeps the live callback in filePathCallback and prepares a camera output Uri, and the chooser's
 * result comes back as an ActivityResult event that onActivityResult turns into a Uri array. setup
 * must run before any chooser opens, and onDestroy drops the held activity and callbacks.
 */
package com.obsanix.carbmanager.managers

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebView.HitTestResult
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obsanix.carbmanager.R
import com.obsanix.carbmanager.app.CMApp
import com.obsanix.carbmanager.utils.Logger
import com.obsanix.carbmanager.utils.Utils
import com.obsanix.carbmanager.utils.events.ActivityResultData
import com.obsanix.carbmanager.utils.events.EventType
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One shared instance comes from getInstance, and its fields track one pending chooser at a time.
 */
class WebFileUploadManager: BaseManager() {
    private var activity: Activity? = null
    /**
     * Single-Uri callback stored by openFileChooser; onDestroy clears it.
     */
    private var uploadMessage: ValueCallback<Uri?>? = null
    /**
     * Callback of the chooser now on screen; onActivityResult answers it once and then sets it to
     * null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * Holds the request's callback through a permission round trip, so it can be reopened or
     * answered with null afterwards.
     */
    private var filePathCallbackBackup: ValueCallback<Array<Uri>?>? = null
    private var photoPath: String? = null
    /**
     * Content Uri the camera writes to; onActivityResult returns it only when the chooser result
     * carries no data Uri.
     */
    private var captureImgUri: Uri? = null
    /**
     * Starts false and nothing in this class assigns it, so the multiple-selection extras and
     * clipData handling stay inactive unless it changes.
     */
    private var allowMultipleFiles = false

    companion object {
        /**
         * The two request codes differ so chooser results and permission results can be told
         * apart.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 7761
        private const val FILE_CHOOSER_PERMISSION_REQUEST_CODE = 3678
        private const val TAG: String = "WebFileUploadManager"
        private var instance: WebFileUploadManager? = null
        /**
         * Creates the instance on the first call and returns that same one on every later call.
         */
        fun getInstance(): WebFileUploadManager {
            if (instance == null) {
                instance = WebFileUploadManager()
            }

            return instance!!
        }
    }

    fun setup(activity: Activity) {
        this.activity = activity
        // The chooser result reaches this class only through this ActivityResult registration, not
        // through an Activity override.
        CMApp.getNotifierManager().registerObserver(EventType.ActivityResult, this)
    }

    override fun onEventReceived(eventType: EventType, data: Any?) {
        super.onEventReceived(eventType, data)
        if (eventType == EventType.ActivityResult) {
            // ActivityResult events must carry ActivityResultData; any other payload makes this
            // cast throw.
            onActivityResult(data as ActivityResultData)
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for other requests, or those arriving with no saved web callback, are ignored.
        if (requestCode != FILE_CHOOSER_PERMISSION_REQUEST_CODE) return
        if (filePathCallbackBackup == null) {
            return
        }

        Logger.d(TAG, "onRequestPermissionsResult")
        for ((index, permission) in permissions.withIndex()) {
            val granted = grantResults[index] == PackageManager.PERMISSION_GRANTED
            Logger.d(TAG, "onRequestPermissionsResult - $permission granted: $granted")
        }

        // Only the first result is checked because onShowFileChooser requests one permission at a
        // time; an empty array counts as denied, and the page then gets null.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFileChooser(filePathCallbackBackup as ValueCallback<Array<Uri>?>)
        } else {
            filePathCallbackBackup?.onReceiveValue(null)
        }
    }

    private fun showFileChooser(filePathCallback: ValueCallback<Array<Uri>?>) {
        if (activity == null) return

        Logger.d(TAG, "showFileChooser")
        // A new chooser answers any earlier pending one with null, so that earlier input is not
        // left waiting.
        if (this.filePathCallback != null) {
            this.filePathCallback?.onReceiveValue(null)
        }
        this.filePathCallback = filePathCallback
        // A capture from an earlier chooser must not stand in for this one's result.
        captureImgUri = null

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The output file is only prepared when some app handles ACTION_IMAGE_CAPTURE; otherwise
        // captureImgUri stays null and no photo can be returned.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {

            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Logger.e(logTag, "onShowFileChooser - Image file creation failed", ex)
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider" and must match the app's
                // FileProvider declaration; this Uri is what onActivityResult returns for a photo.
                captureImgUri = FileProvider.getUriForFile(activity!!,
                    activity!!.applicationContext.packageName + ".provider",
                    photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImgUri)
                // Lets the camera app access the provider Uri it writes into.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Filesystem.
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "*/*"

        if (allowMultipleFiles) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // Chooser of filesystem options.
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE,
            activity?.getString(R.string.main_file_chooser))

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(takePictureIntent) as Array<Parcelable>)

        activity?.startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
    }

    val webChromeClient = object: WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>?>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            Logger.d(TAG, "onShowFileChooser")
            // Saved before any permission prompt so onRequestPermissionsResult can resume with the
            // same callback.
            filePathCallbackBackup = filePathCallback

            // Permissions are asked one per request: camera first, then storage only below API 33,
            // and each prompt ends in onRequestPermissionsResult.
            when {
                ContextCompat.checkSelfPermission(activity!!, permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                    Logger.d(TAG, "onShowFileChooser - checking for permissions: camera")
                    ActivityCompat.requestPermissions(
                        activity!!,
                        arrayOf(permission.CAMERA),
                        FILE_CHOOSER_PERMISSION_REQUEST_CODE
                    )
                }
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(activity!!, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> {
                    Logger.d(TAG, "onShowFileChooser - checking for permissions: storage")
                    ActivityCompat.requestPermissions(
                        activity!!, arrayOf(permission.READ_EXTERNAL_STORAGE),
                        FILE_CHOOSER_PERMISSION_REQUEST_CODE
                    )
                }
                else -> {
                    Logger.d(TAG, "onShowFileChooser - permissions are granted or not needed")
                    showFileChooser(filePathCallback)
                }
            }
            // Returning true tells WebView the callback will be answered later, even while a
            // permission prompt is still open.
            return true
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ) : Boolean {
            // The hit test of the last touch identifies what opened the window; for an email link,
            // extra is the address, so it becomes "mailto:" plus that address for ACTION_SENDTO.
            val result = view.hitTestResult
            val url = result.extra
            Logger.d(TAG, "onCreateWindow - url: $url - data: ${result.extra} - type: ${result.type}")
            val typesToHandle = arrayOf(HitTestResult.SRC_ANCHOR_TYPE, HitTestResult.PHONE_TYPE, HitTestResult.EMAIL_TYPE)
            // After the link is handed to another app, false is returned so no new window is
            // created; in all other cases true is returned without sending resultMsg.
            return if (result.extra != null && typesToHandle.contains(result.type)) {
                //on hitHref we open default handler
                when (result.type) {
                    HitTestResult.EMAIL_TYPE -> Utils.openURLWithIntent(activity!!, Intent.ACTION_SENDTO, "mailto:$url")
                    HitTestResult.PHONE_TYPE -> Utils.openURLWithIntent(activity!!, Intent.ACTION_DIAL, "tel:$url")
                    else -> Utils.openExternalUrl(activity, url)
                }
                false
            } else {
                true
            }
        }

        @SuppressLint("CommitTransaction", "ObsoleteSdkInt")
        override fun openFileChooser(uploadMsg: ValueCallback<Uri?>, acceptType: String?, capture: String?) {
            if (activity == null) return

            Logger.d(TAG, "openFileChooser")
            uploadMessage = uploadMsg
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"

            if (allowMultipleFiles) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            activity?.startActivityForResult(Intent.createChooser(intent,
                activity?.getString(R.string.main_file_chooser)), FILE_CHOOSER_REQUEST_CODE)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        Logger.d(TAG, "createImageFile")
        // The timestamp prefix plus createTempFile's generated suffix keeps names distinct even
        // within the same second.
        @SuppressLint("SimpleDateFormat") val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_${timeStamp}_"
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        var storageDir = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir == null) {
            storageDir = activity!!.cacheDir
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun onActivityResult(data: ActivityResultData) {
        if (activity == null) return

        Logger.d(logTag, "onActivityResult - data: $data")
        // Stays empty on cancel or any other request code, so the page then receives an empty
        // array rather than null.
        var results = ArrayList<Uri>()
        if (data.requestCode == FILE_CHOOSER_REQUEST_CODE && data.resultCode == Activity.RESULT_OK) {
            if (filePathCallback == null) {
                return
            }

            // A data Uri means a file was picked; dataString is that Uri as text and is parsed
            // back here.
            if (data.data != null && data.data?.data != null) {
                // The user has selected a file from Files.
                val singleUri: Uri? = data.data?.dataString?.let { Uri.parse(it) }
                if (singleUri != null) results.add(singleUri)

                else {
                    // Check for multiple file selection.
                    if (allowMultipleFiles && data.data?.clipData != null) {
                        // Each clip item's Uri is added in clip order.
                        val count = data.data?.clipData!!.itemCount
                        for (i in 0 until count) {
                            val multiUri = data.data?.clipData!!.getItemAt(i).uri
                            results.add(multiUri)
                        }
                    }
                }
            }
            // To capture image from the camera.
            else if (captureImgUri != null) {
                // With no data Uri but a prepared capture Uri, the result is taken as a camera
                // shot written there through EXTRA_OUTPUT.
                results.add(captureImgUri!!)
            }
        }

        // The callback is answered, then cleared, so a later event cannot deliver to it a second
        // time.
        filePathCallback?.onReceiveValue(results.toTypedArray())
        filePathCallback = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // With activity null, showFileChooser, openFileChooser and onActivityResult all return
        // early until setup runs again.
        activity = null
        photoPath = null
        uploadMessage = null
        filePathCallback = null
        filePathCallbackBackup = null
    }
}
