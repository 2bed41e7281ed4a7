package com.zalsanix.rec

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.zalsanix.rec.stubs.device.Device
import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** The parts issue 7 joins: side zoom, the net-front window, and the side pushes to the judge station. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JoinsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null in tests that never call startMain, so tearDown then does nothing.
     */
    private var main: ActivityController<MainActivity>? = null

    /**
     * Walks the activity through pause, stop and destroy so its cameras and push threads end
     * before the next test.
     */
    @After fun tearDown() { main?.pause()?.stop()?.destroy() }

    /**
     * Writes a 64x48 JPEG of one colour at quality 90; the colour lets a test tell which camera's
     * frame reached the recorder.
     */
    private fun jpeg(f: File, color: Int) {
        f.parentFile!!.mkdirs()
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** A frame the recorder holds (the engine keeps the one it composes next in a private field). */
    private fun held(rec: SliceRecorder?, name: String): Bitmap? =
        rec?.let { SliceRecorder::class.java.getDeclaredField(name).apply { isAccessible = true }.get(it) as Bitmap? }

    /**
     * Permissions and the judge address are set before setup(), so the activity built next already
     * has both and does not stop at a permission request.
     */
    private fun startMain(): MainActivity {
        Device.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        Settings.setRecvUrl(app, StubServers.JUDGE_URL)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Previews are shown only once setup() has returned the live activity.
        return main!!.get().also { Device.showPreviews(it) }
    }

    @Test fun directorCamNShowsTheSideFrameAndTheMjpegFallbackReachesTheRecorder() {
        val dir = standIns()
        StubServers.judge("director" to "main")
        // Only camera 2 gets a side frame, and it is red, so a red pixel later can only come from
        // that side camera.
        jpeg(File(dir, "judge/sideframe/2.jpg"), Color.RED)   // no judge/sideh264/2: its list fails
        val a = startMain()
        assertTrue(pumpUntil(10.0) { a.rec != null })
        a.b.btnRec.performClick()
        // The director switch below is made only once the upload is running, so it lands during a
        // recording.
        assertTrue(pumpUntil(15.0) { CosPush.isRunning })
        StubServers.judge("director" to "cam2")

        // isShown needs the view and all its parents visible, and the drawable must be a decoded
        // bitmap, not a placeholder.
        assertTrue(pumpUntil(15.0) { a.b.ivSideZoom.isShown && a.b.ivSideZoom.drawable is BitmapDrawable })
        assertTrue(pumpUntil(15.0) { a.sideMjpeg?.isRunning == true && held(a.rec, "fullFrame") != null })
        val px = held(a.rec, "fullFrame")!!.getPixel(5, 5)   // the side camera's picture, not the net-front one
        // The thresholds leave room for JPEG compression: red above 200 and blue below 60. The hex
        // pixel is the failure message.
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.blue(px) < 60)

        StubServers.judge("director" to "main")
        // Going back to the main camera must both hide the zoom view and drop the held side frame.
        assertTrue(pumpUntil(10.0) { a.b.ivSideZoom.visibility == View.GONE && held(a.rec, "fullFrame") == null })
    }

    @Test fun netfrontWindowShowsTogglesFullScreenAndFeedsTheRecorder() {
        val dir = standIns()
        jpeg(File(dir, "judge/netfront/1.jpg"), Color.BLUE)
        jpeg(File(dir, "judge/netfront/2.jpg"), Color.BLUE)
        // A match code is set here, unlike the side test, and two blue net-front frames are
        // placed.
        Settings.setMatchCode(app, "DEMO1")
        val a = startMain()
        val nf = a.b.ivNetfront
        assertTrue(pumpUntil(15.0) { nf.visibility == View.VISIBLE && nf.drawable is BitmapDrawable })
        assertTrue(pumpUntil(10.0) { held(a.rec, "nfFrame") != null })

        nf.performClick()
        // The first click makes the window fill its parent.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, nf.layoutParams.width)
        nf.performClick()
        assertNotEquals(FrameLayout.LayoutParams.MATCH_PARENT, nf.layoutParams.width)
        // MATCH_PARENT is -1 and WRAP_CONTENT is -2, so a positive width means the click restored
        // a fixed pixel size.
        assertTrue(nf.layoutParams.width > 0)
    }

    @Test fun aQuickStopAndStartOfTheJudgeStreamsLeavesOnePumpEach() {
        val dir = standIns()
        jpeg(File(dir, "judge/netfront/5.jpg"), Color.BLUE)
        // A zero-byte file makes the side stream's list non-empty while giving it nothing it can
        // decode.
        File(dir, "judge/sideh264/7/a.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(0)) }   // listed, never decodable
        // The pumps log from their own threads while the test reads, hence a copy-on-write list.
        val logs = java.util.concurrent.CopyOnWriteArrayList<String>()
        val mjpeg = NetfrontMjpeg { logs.add(it) }
        val side = SideH264 { logs.add(it) }
        mjpeg.start(StubServers.JUDGE_URL, 5); side.start(StubServers.JUDGE_URL, 7)
        // The pumps' logs contain 已连上 once one has connected.
        assertTrue(pumpUntil(5.0) { logs.any { "已连上" in it } })
        Thread.sleep(500)
        mjpeg.stop(); mjpeg.start(StubServers.JUDGE_URL, 5)
        side.stop(); side.start(StubServers.JUDGE_URL, 7)
        try {
            // each pump of before the restart ends by itself while the new one goes on
            assertTrue(logs.toString(), pumpUntil(5.0) { logs.count { "停止" in it } == 2 })
            assertTrue(mjpeg.isRunning && side.isRunning)
        } finally {
            // Both are stopped even on failure so their threads do not run into later tests.
            mjpeg.stop(); side.stop()
        }
    }

    /**
     * Drives the recorder and the push singletons without an activity, with callbacks on the main
     * looper. A wall shot, one segment and a queued judge command must make the round trip.
     */
    @Test fun wallShotsAndSegmentsReachTheJudgeAndItsCommandComesBack() {
        val dir = standIns()
        Device.install(app)
        val ui = Handler(Looper.getMainLooper())
        var ready = false
        val rec = SliceRecorder(ui)
        rec.setCallback(object : SliceRecorder.Callback {
            override fun onReady() { ready = true }
            override fun onStarted() {}
            override fun onTick(slices: Int, bytes: Long, elapsedMs: Long) {}
            override fun onStopped(slices: Int, bytes: Long, elapsedMs: Long) {}
            override fun onError(msg: String) {}
            override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {}
        })
        // 1280x720 at 30 fps and 2,000,000 bit/s; the wall shot below must keep this 16:9 shape.
        rec.prepare(app, RecParams(1280, 720, 30, 2_000_000))
        assertTrue(pumpUntil(10.0) { ready })
        var cmd: String? = null
        try {
            // The 3 and 2 given here reappear as court3/cam2 in the stub's paths and in
            // queueJudgeCommand.
            ShotPush.install(StubServers.JUDGE_URL, "", 3, 2, "dev-joins", rec, ui)
            LivePush.onCommand = { cmd = it }
            LivePush.setVideoEnabled(true)
            LivePush.start(LivePush.Cfg(StubServers.JUDGE_URL, "dev-joins", 3, 2, keepLocal = 0), ui)
            // The command is queued for the same 3 and 2 before any segment goes up, so it can
            // ride back on the upload's reply.
            StubServers.queueJudgeCommand(3, 2, "rec_stop")
            // Bytes 0 to 2999 cast to byte wrap every 256, giving content that a byte-for-byte
            // comparison can tell apart from zeros.
            val seg = File(app.filesDir, "seg_000.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
            LivePush.submit(seg, 7, 2000)

            val shot = File(dir, "judge/shot/court3/cam2.jpg")
            assertTrue(pumpUntil(15.0) { cmd != null && shot.isFile })
            assertEquals("rec_stop", cmd)
            // Segment 7 is stored by the stub as 7_seg_000.mp4, the index put before the file
            // name.
            assertArrayEquals(seg.readBytes(), File(dir, "judge/seg/court3/cam2/7_seg_000.mp4").readBytes())
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val bytes = shot.readBytes()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // Width times 9 must equal height times 16. For example, 640x360 gives 5760 on both
            // sides; width must also not exceed the 1280 recording width.
            assertTrue("${opts.outWidth}x${opts.outHeight}", opts.outWidth in 1..1280 && opts.outWidth * 9 == opts.outHeight * 16)

            // a judge address typed without http:// fails the segment instead of ending the upload thread
            LivePush.start(LivePush.Cfg(StubServers.JUDGE_URL.removePrefix("http://"), "dev-joins", 3, 2, keepLocal = 0), ui)
            LivePush.submit(seg, 8, 2000)
            // stats().second reaching 1 counts the one failed segment. The message adds running
            // state and live livepush threads to show whether the worker survived.
            assertTrue("${LivePush.stats()} running=${LivePush.isRunning} workers=${liveThreads("livepush").size}", pumpUntil(5.0) { LivePush.stats().second == 1 })
        } finally {
            // Every singleton is reset and the recorder released so later tests start from
            // nothing.
            ShotPush.uninstall(); LivePush.stop(); LivePush.onCommand = null; rec.release()
        }
    }
}
