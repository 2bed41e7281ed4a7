package com.zalsanix.rec

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zalsanix.rec.stubs.device.Device
import java.io.File
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's start, photo and live QR (device stand-in of stubs/device; servers owned so no other run answers). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null when no test opened a screen, which close() tolerates.
     */
    private var screen: ActivityController<MainActivity>? = null

    @After fun close() { screen?.pause()?.stop()?.destroy() }

    private fun open(granted: Boolean): MainActivity {
        standIns()
        Device.install(app)
        // Without this grant the activity asks for the permissions, which the denial test reads
        // back.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A condition that never holds makes pumpUntil wait the full 0.2 s.
        return screen!!.get().also { pumpUntil(0.2) { false }; Device.showPreviews(it) }
    }

    /**
     * Only lines after the cursor count, so a "camera ready" logged by an earlier test cannot
     * satisfy the wait.
     */
    private fun cameraReady(from: Long) = pumpUntil(15.0) { App.linesSince(from).first.any { "camera ready" in it } }

    @Test fun withCameraAndMicTheRecorderStartsAndTheDiagLogIsWritten() {
        val from = App.linesSince(0).second
        val a = open(granted = true)
        assertTrue(cameraReady(from))
        assertTrue(a.rec != null)
        // The diag log lives under the app's external files dir at logs/diag.txt and must carry
        // both init and camera lines.
        val diag = File(app.getExternalFilesDir(null), "logs/diag.txt").readText()
        assertTrue(diag.contains("Main recorder inited") && diag.contains("camera ready"))
    }

    @Test fun aDeniedPermissionShowsTheToastAndLeavesNoRecorder() {
        val a = open(granted = false)
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), req.requestedPermissions.toSet())
        // Answers the exact request with PERMISSION_DENIED for every permission asked, under the
        // same request code.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        pumpUntil(0.5) { false }
        assertEquals("没有相机/麦克风权限，App 无法工作", ShadowToast.getTextOfLatestToast())
        // A denied start must leave no recorder at all.
        assertNull(a.rec)
    }

    @Test fun thePhotoButtonSavesAJpegOfTheDayAndPublishesIt() {
        val from = App.linesSince(0).second
        val a = open(granted = true)
        assertTrue(cameraReady(from))
        a.b.btnPhoto.performClick()
        // The toast text after 已拍照： is the saved file name.
        assertTrue(pumpUntil(15.0) { ShadowToast.getTextOfLatestToast()?.startsWith("已拍照：") == true })
        val name = ShadowToast.getTextOfLatestToast().removePrefix("已拍照：")
        // Names are photo_ plus six digits, for example photo_143005.jpg.
        assertTrue(name, name.matches(Regex("photo_\\d{6}\\.jpg")))
        val jpg = File(Storage.todayPhotoDir(app), name)
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(jpg.path, opts)
        assertEquals("image/jpeg", opts.outMimeType)
        assertTrue(opts.outWidth > 0 && opts.outHeight > 0)
        // Exactly one insert into external images must exist; single() fails on none or on two.
        val ins = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        // The published display name joins photos_, the day folder's name and the file name.
        assertEquals("photos_${jpg.parentFile!!.name}_$name", ins.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    }

    @Test fun theQrButtonShowsTheWatchPageAddressAsAQrCode() {
        // The QR needs no camera, so permissions are left ungranted.
        val a = open(granted = false)
        a.b.btnQr.performClick()
        val box = ShadowDialog.getLatestDialog().window!!.decorView
        val bmp = (box.all<ImageView>().single { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // ZXing decodes the dialog's bitmap back to text from its ARGB pixels.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        // main mode: the room is this phone's id (the host part comes from the hidden upload base)
        assertTrue(text, text.endsWith("/recwatch.html?dev=" + URLEncoder.encode(Settings.deviceId(app), "UTF-8")))
        // The same address must also be shown as plain text in the dialog.
        assertTrue(box.all<TextView>().any { it.text.toString() == text })
    }
}
