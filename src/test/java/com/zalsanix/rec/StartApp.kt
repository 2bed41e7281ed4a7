package com.zalsanix.rec

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.zalsanix.rec.stubs.device.Device
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command (not a test: surefire does not pick this name up, and it asserts nothing):
 *   mvn -q test-compile exec:exec@start -Dapp.activity=MainActivity -Dapp.seconds=10 -Dapp.taps="btnRec@2,btnRec@9"
 * Starts App and the named activity with camera and microphone granted, taps views by id name at the
 * given seconds, follows the app into the activities it opens and back, keeps the main looper running,
 * prints App's log lines, and writes a PNG of each screen shown and a copy of the app's files under
 * target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val name = System.getProperty("app.activity").orEmpty().ifEmpty { "MainActivity" }
        val seconds = System.getProperty("app.seconds").orEmpty().ifEmpty { "10" }.toDouble()
        val taps = System.getProperty("app.taps").orEmpty().split(',').filter { it.isNotBlank() }
            .map { it.substringBefore('@').trim() to it.substringAfter('@', "0").toDouble() }
            .sortedBy { it.second }
        val out = File(System.getProperty("app.out") ?: "target/start").apply { mkdirs() }
        val app = RuntimeEnvironment.getApplication()
        val cls = Class.forName(if ('.' in name) name else "com.zalsanix.rec.$name").asSubclass(Activity::class.java)
        // a phone in the orientation the manifest gives the activity, unless -Dapp.qualifiers names one
        val land = app.packageManager.getActivityInfo(ComponentName(app, cls), 0).screenOrientation in LANDSCAPE
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers").orEmpty()
            .ifEmpty { if (land) "w800dp-h400dp-land-hdpi" else "w400dp-h800dp-port-hdpi" })
        // stand-ins start here
        com.zalsanix.rec.stubs.servers.StubServers.startFor(app)
        Device.install(app)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true) // "install unknown apps" allowed, for updates
        var cursor = 0L
        fun printLog() {
            val (lines, next) = App.linesSince(cursor)
            cursor = next
            lines.forEach { println(it) }
        }
        println("[start] $name for $seconds s, taps $taps")
        // the activities shown, the front one last: one the app starts comes to the front, a finished one goes
        val shown = ArrayDeque<ActivityController<out Activity>>()
        shown.addLast(Robolectric.buildActivity(cls).setup())
        val looper = shadowOf(Looper.getMainLooper())
        val t0 = System.nanoTime()
        var last = t0
        var nextTap = 0
        try {
            while (true) {
                val now = System.nanoTime()
                looper.idleFor(Duration.ofNanos(now - last))
                if (last == t0) Device.showPreviews(shown.last().get()) // laid out now: its TextureViews become available
                last = now
                val at = (now - t0) / 1e9
                follow(shown, out)
                while (nextTap < taps.size && taps[nextTap].second <= at) tap(shown.last().get(), taps[nextTap++].first, at)
                printLog()
                if (at >= seconds) break
                Thread.sleep(50)
            }
        } finally {
            printLog()
            shown.lastOrNull()?.let { screenshot(it.get(), out) }
            copyFiles(app.getExternalFilesDir(null), File(out, "files"))
        }
    }

    /** An activity of the app that was started comes to the front (the one left is drawn first); a finished one goes. */
    private fun follow(shown: ArrayDeque<ActivityController<out Activity>>, out: File) {
        val front = shown.last()
        if (front.get().isFinishing && shown.size > 1) {
            screenshot(front.get(), out)
            shown.removeLast().pause().stop().destroy()
            println("[start] back to ${shown.last().get().javaClass.simpleName}")
            shown.last().restart().resume()
        }
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val target = intent.component?.className
        if (target == null || !target.startsWith("com.zalsanix.rec.")) {
            println("[start] started (not followed): $intent")
            return
        }
        screenshot(shown.last().get(), out)
        shown.last().pause().stop()
        println("[start] open ${target.substringAfterLast('.')}")
        shown.addLast(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent).setup())
        Device.showPreviews(shown.last().get())
    }

    /** A tap as a user makes it: on the view with this id name in the activity, else in the open dialog. */
    private fun tap(activity: Activity, idName: String, at: Double) {
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        val view = listOf(activity.packageName, "android").map { activity.resources.getIdentifier(idName, "id", it) }
            .filter { it != 0 }.firstNotNullOfOrNull { id -> roots.firstNotNullOfOrNull { it.findViewById<View>(id) } }
        println("[start] %.1f s: tap %s%s".format(at, idName, if (view == null) " (no such view)" else ""))
        view?.performClick()
    }

    /** The activity window, with the open dialog drawn over its middle, as <out>/<Activity>.png. */
    private fun screenshot(activity: Activity, out: File) {
        val file = File(out, "${activity.javaClass.simpleName}.png")
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.BLACK) // a TextureView (the camera preview) draws nothing on a software canvas
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.save()
            canvas.translate((bmp.width - d.width) / 2f, (bmp.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screen: $file")
    }

    private fun copyFiles(from: File?, to: File) {
        if (from == null || !from.exists()) return
        to.deleteRecursively()
        from.copyRecursively(to, overwrite = true)
        to.walkTopDown().filter { it.isFile }.forEach { println("[start] file: ${it.relativeTo(to)} (${it.length()} bytes)") }
        println("[start] app files copied to $to")
    }

    companion object {
        private val LANDSCAPE = setOf(
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
        )

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
