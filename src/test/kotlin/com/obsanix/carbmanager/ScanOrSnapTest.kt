/*
 * Checks the scanOrSnapFood message, which opens ScanOrSnapFoodActivity to read a barcode or take
 * a picture and then answers the page with the result. The camera sees the image file named by the
 * system property carbmanager.camera.image, and the tests write those files as PNGs using ImageIO
 * and ZXing. runScreen runs the activity that the app started for a result, lets the test act on
 * it, waits for it to finish and then tears it down, after which harness.reply holds the answer.
 * tearDown clears the property so that the next test starts with no image set.
 */
package com.obsanix.carbmanager

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.obsanix.carbmanager.activities.ScanOrSnapFoodActivity
import com.obsanix.carbmanager.fragments.CameraFragment
import com.obsanix.carbmanager.fragments.ScannerFragment
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Flash
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class ScanOrSnapTest {
    private val harness = AppHarness()

    @After
    fun tearDown() {
        harness.finish()
        System.clearProperty("carbmanager.camera.image")
    }

    /** The image the stand-in camera sees. */
    private fun camera(path: String) = System.setProperty("carbmanager.camera.image", path)

    private fun png(image: BufferedImage) =
        File.createTempFile("camera", ".png").apply { deleteOnExit(); ImageIO.write(image, "png", this) }.path

    /**
     * An all-black 800×600 frame; its 4:3 shape is what makes the snapped picture come out at
     * 400×300.
     */
    private fun photo() = png(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB))

    private fun code(text: String, format: BarcodeFormat): String {
        // ZXing encodes the text into a bit matrix of at least 600×300, which is drawn with set
        // bits as black pixels and unset bits as white.
        val bits = MultiFormatWriter().encode(text, format, 600, 300)
        val image = BufferedImage(bits.width, bits.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until bits.width) for (y in 0 until bits.height) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        return png(image)
    }

    /**
     * Camera permission is granted before start, so scanOrSnap opens the screen with no prompt.
     */
    private fun startWithCamera() = harness.apply { shadowOf(app).grantPermissions(Manifest.permission.CAMERA) }.start()

    private fun scanOrSnap(id: String, action: String, disableToggle: Boolean = false) =
        harness.post(id, "scanOrSnapFood", JSONObject().put("defaultAction", action).put("disableToggle", disableToggle))

    private fun answerPermission(granted: Boolean) {
        // Answers exactly the permissions that were requested last, whichever they were.
        harness.answerPermissions(granted, shadowOf(harness.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    private fun idleFor(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        // Runs the main looper with 20 ms real sleeps so background camera work can post back; it
        // stops early once until is true and never fails on timeout.
        while (!until() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** Runs the screen the app started: [use] acts on it, then it gets up to [millis] of real time to finish; then it closes. */
    private fun runScreen(millis: Long = 8000, use: (ScanOrSnapFoodActivity) -> Unit = {}) =
        harness.runStarted(ScanOrSnapFoodActivity::class.java) { screen ->
            use(screen.get())
            // Waits for the screen to finish itself, for example after reading a code; with millis
            // of 0 it closes right after use, and a screen that has not finished is closed
            // unanswered.
            idleFor(millis) { screen.get().isFinishing }
            screen.pause().stop().destroy()
        }

    private fun shown(screen: ScanOrSnapFoodActivity): Fragment? = screen.supportFragmentManager.findFragmentById(R.id.main_frame)

    private fun status(id: String) = harness.reply(id)!!.getJSONObject("status")

    @Test
    fun withoutCameraPermissionItIsAskedForAndAGrantOpensTheScreen() {
        harness.start()
        scanOrSnap("1", "scan")
        assertEquals(Manifest.permission.CAMERA, shadowOf(harness.activity).lastRequestedPermission.requestedPermissions.single())

        answerPermission(granted = true)
        val started = shadowOf(harness.activity).peekNextStartedActivityForResult().intent
        assertEquals(ScanOrSnapFoodActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun deniedPermissionAnswersAnErrorAndWhenNotAskedAgainOffersTheSettings() {
        harness.start()
        // With the rationale flag set, a denial answers 500 with this message and shows no dialog.
        shadowOf(harness.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        scanOrSnap("1", "scan")
        answerPermission(granted = false)
        assertEquals(500, status("1").getInt("code"))
        assertEquals("The user did not granted permissions", status("1").getString("message"))
        assertNull(ShadowDialog.getLatestDialog())

        // With the flag cleared, a denial also answers 500 but shows a dialog whose positive
        // button opens this app's details settings.
        shadowOf(harness.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        scanOrSnap("2", "snap")
        answerPermission(granted = false)
        assertEquals(500, status("2").getInt("code"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        harness.settle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(harness.activity).nextStartedActivity.action)
        // Drains every activity started for a result to show that the scan screen was never opened
        // after the denial.
        assertTrue(generateSequence { shadowOf(harness.activity).nextStartedActivityForResult }
            .none { it.intent.component?.className == ScanOrSnapFoodActivity::class.java.name })
    }

    @Test
    fun scannedBarcodeIsAnsweredOnlyAfterTheStartDelay() {
        camera(code("4006381333931", BarcodeFormat.EAN_13))
        startWithCamera()
        scanOrSnap("1", "scan")
        var finishedEarly = true
        // The code is visible from the first frame, yet after one second the screen has not
        // finished; the answer only arrives later within runScreen's 8 seconds.
        runScreen { screen -> idleFor(1000); finishedEarly = screen.isFinishing }

        assertFalse(finishedEarly)
        assertEquals(200, status("1").getInt("code"))
        // The barcode text is returned under an empty key.
        assertEquals("4006381333931", harness.reply("1")!!.getJSONObject("data").getString(""))
    }

    @Test
    fun scannedFoodLinkQrAnswersItsLinkIdAndOtherSymbologiesAreNotRead() {
        camera(code("https://food-links.example/f/xyz", BarcodeFormat.QR_CODE))
        startWithCamera()
        scanOrSnap("1", "scan")
        runScreen()
        // processScannedCode splits the link with no delimiters, so the id is the whole link
        assertEquals("https://food-links.example/f/xyz", harness.reply("1")!!.getJSONObject("data").getString("firebaseDynamicLinkId"))

        // A CODE_128 barcode is not read, so the screen is still open when its 3.5 seconds end,
        // and the close answers with cancelled.
        camera(code("4006381333931", BarcodeFormat.CODE_128))
        scanOrSnap("2", "scan")
        runScreen(millis = 3500)
        assertEquals("The user canceled the action", status("2").getString("message"))
    }

    @Test
    fun snapSendsThePictureScaledToFit400AsBase64Jpeg() {
        camera(photo())
        startWithCamera()
        scanOrSnap("1", "snap")
        // The shutter button is inside the camera fragment's view, not the activity's own layout.
        runScreen { screen -> shown(screen)!!.requireView().findViewById<View>(R.id.shutter_button).performClick() }

        val jpeg = Base64.getDecoder().decode(harness.reply("1")!!.getJSONObject("data").getString("base64"))
        val picture = ImageIO.read(ByteArrayInputStream(jpeg))
        // The first two bytes are the JPEG start marker, and the 800×600 frame scaled to fit 400
        // comes back as 400×300.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertEquals(400 to 300, picture.width to picture.height)
    }

    @Test
    fun cameraErrorOrUndecodablePictureOnSnapAnswersAnError() {
        // A path to a file that does not exist makes the camera fail, which is answered with the
        // snap error.
        camera(File("no-such-photo.png").absolutePath)
        startWithCamera()
        scanOrSnap("1", "snap")
        runScreen()
        assertEquals(500, status("1").getInt("code"))
        assertEquals("An error happened retrieving the snap picture", status("1").getString("message"))

        camera(photo())
        scanOrSnap("2", "snap")
        // A null picture handed straight to onSnapPictureTaken gives the same error.
        runScreen { screen -> (shown(screen) as CameraFragment).onSnapPictureTaken(null) }
        assertEquals("An error happened retrieving the snap picture", status("2").getString("message"))
    }

    @Test
    fun toggleSwitchesScannerAndCameraUnlessDisabled() {
        camera(photo())
        startWithCamera()
        scanOrSnap("1", "scan")
        // The segmented group swaps the shown fragment: snap_button shows CameraFragment and
        // scan_button shows ScannerFragment.
        runScreen(millis = 0) { screen ->
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.scan_snap_segmented_button_group).visibility)
            assertTrue(shown(screen) is ScannerFragment)
            screen.findViewById<View>(R.id.snap_button).performClick()
            idleFor(100)
            assertTrue(shown(screen) is CameraFragment)
            screen.findViewById<View>(R.id.scan_button).performClick()
            idleFor(100)
            assertTrue(shown(screen) is ScannerFragment)
        }

        // disableToggle hides the group, and the screen opens on the fragment for the default
        // action, which is the camera for snap.
        scanOrSnap("2", "snap", disableToggle = true)
        runScreen(millis = 0) { screen ->
            assertEquals(View.GONE, screen.findViewById<View>(R.id.scan_snap_segmented_button_group).visibility)
            assertTrue(shown(screen) is CameraFragment)
        }
    }

    @Test
    fun closeOrBackAnswersCanceled() {
        camera(photo())
        startWithCamera()
        scanOrSnap("1", "scan")
        // The close button in either fragment and the back press all answer with the same
        // cancelled message.
        runScreen { screen -> shown(screen)!!.requireView().findViewById<View>(R.id.close_button).performClick() }
        scanOrSnap("2", "snap")
        runScreen { screen -> shown(screen)!!.requireView().findViewById<View>(R.id.close_button).performClick() }
        scanOrSnap("3", "snap")
        runScreen { screen -> screen.onBackPressedDispatcher.onBackPressed() }

        for (id in listOf("1", "2", "3")) assertEquals("The user canceled the action", status(id).getString("message"))
    }

    @Test
    fun flashButtonsToggleTheTorchAndTheirIcon() {
        camera(photo())
        startWithCamera()
        scanOrSnap("1", "scan")
        runScreen(millis = 0) { screen ->
            for (segment in listOf(R.id.scan_button, R.id.snap_button)) {
                screen.findViewById<View>(segment).performClick()
                idleFor(100)
                val view = shown(screen)!!.requireView()
                val icon = view.findViewById<ImageView>(R.id.flash_button_image)
                view.findViewById<View>(R.id.flash_button).performClick()
                assertEquals(Flash.TORCH, view.findViewById<CameraView>(R.id.camera).flash)
                assertEquals(R.drawable.ic_flash_on, shadowOf(icon.drawable).createdFromResId)
                view.findViewById<View>(R.id.flash_button).performClick()
                assertEquals(Flash.OFF, view.findViewById<CameraView>(R.id.camera).flash)
                assertEquals(R.drawable.ic_flash_off, shadowOf(icon.drawable).createdFromResId)
            }
        }
    }
}
