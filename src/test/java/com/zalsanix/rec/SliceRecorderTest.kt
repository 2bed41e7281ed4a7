/*
 * Robolectric tests of SliceRecorder on the stub device: slicing and folder switching, photo and
 * wall-shot sizes, RTMP publishing to the stub relay, DouyinPusher's reader thread, and start-up
 * without a camera. The recorder posts its callbacks through a main-looper handler to an Events
 * object that records every call. Each test calls prepare and waits for onReady before starting or
 * capturing. The recorder is released after each test.
 */
package com.zalsanix.rec

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.zalsanix.rec.stubs.device.Device
import com.zalsanix.rec.stubs.servers.StubServers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SliceRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ev = Events()
    private val rec = SliceRecorder(Handler(Looper.getMainLooper())).apply { setCallback(ev) }

    /**
     * Records each callback. onSlice also checks each slice's times and that the reported size
     * equals the file's length.
     */
    private class Events : SliceRecorder.Callback {
        var ready = false
        var started = false
        var ticks = 0
        val slices = ArrayList<Pair<File, Int>>()
        var stopped: Triple<Int, Long, Long>? = null
        val errors = ArrayList<String>()
        override fun onReady() { ready = true }
        override fun onStarted() { started = true }
        override fun onTick(slices: Int, bytes: Long, elapsedMs: Long) { ticks++ }
        override fun onStopped(slices: Int, bytes: Long, elapsedMs: Long) { stopped = Triple(slices, bytes, elapsedMs) }
        override fun onError(msg: String) { errors.add(msg) }
        override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
            assertTrue(endMs > startMs)
            assertEquals(file.length(), bytes)
            slices.add(file to index)
        }
    }

    @After
    fun release() { rec.release() }

    @Test
    fun recordsTwoSecondSlicesAndMovesToTheSwitchedDir() {
        Device.install(app)
        // sliceSec = 2 cuts a slice every 2 s, so 3.5 s in the first folder and 2.5 s in the
        // second should give at least three slices.
        rec.prepare(app, RecParams(1280, 720, 30, 2_000_000, sliceSec = 2))
        pumpUntil(5.0) { ev.ready }
        val first = File(app.filesDir, "session1")
        val second = File(app.filesDir, "match2")
        rec.startRecording(first)
        pumpUntil(3.5) { false }
        // Switching mid-recording sends later slices to the new folder.
        rec.switchDir(second)
        pumpUntil(2.5) { false }
        rec.stopRecording()
        pumpUntil(5.0) { ev.stopped != null }

        assertTrue(ev.started)
        // At least four ticks over the 6 s of recording.
        assertTrue("ticks ${ev.ticks}", ev.ticks >= 4)
        assertTrue("slices ${ev.slices}", ev.slices.size >= 3)
        assertEquals(ev.slices.size, ev.stopped!!.first)
        // The totals given to onStopped must match the slices reported one by one.
        assertEquals(ev.slices.sumOf { it.first.length() }, ev.stopped!!.second)
        // every slice starts on an H.264 key frame
        ev.slices.forEach { (f, _) -> assertArrayEquals(f.name, byteArrayOf(0, 0, 0, 1, 0x65), f.readBytes().copyOf(5)) }
        // The key-frame check above compares the first five bytes with 00 00 00 01 65, an Annex B
        // start code then a NAL header of type 5 (IDR). Names count up from seg_000 in the first
        // folder.
        assertEquals(listOf("seg_000.mp4", "seg_001.mp4"), ev.slices.take(2).map { it.first.name })
        assertTrue(ev.slices.first().first.parentFile == first)
        // after switchDir the next slices go to the new folder, numbered from 0 there
        val moved = ev.slices.filter { it.first.parentFile == second }
        assertTrue("moved $moved", moved.isNotEmpty())
        // Numbering restarts at 0 in the new folder.
        assertEquals(0, moved.first().second)
        assertTrue(ev.errors.isEmpty())
    }

    @Test
    fun photoAndWallShotAreJpegsOfTheRecordingSize() {
        Device.install(app)
        rec.prepare(app, RecParams(1280, 720, 30, 2_000_000))
        pumpUntil(5.0) { ev.ready }
        var photo: File? = null
        var wall: ByteArray? = null
        rec.capturePhoto(File(app.filesDir, "photos/20250101/photo_120000.jpg")) { photo = it }
        rec.captureWallJpeg(640) { wall = it }
        pumpUntil(5.0) { photo != null && wall != null }

        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val bytes = photo!!.readBytes()
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        assertEquals(1280 to 720, opts.outWidth to opts.outHeight)
        BitmapFactory.decodeByteArray(wall, 0, wall!!.size, opts)
        // The wall shot keeps the 1280x720 shape: 640 wide gives 640 * 720 / 1280 = 360 high.
        assertEquals(640 to 360, opts.outWidth to opts.outHeight)
    }

    @Test
    fun mainModePublishesTheRecordingToTheRtmpRelay() {
        Device.install(app)
        val relay = File(StubServers.start(), "rtmp")
        // The relay stores what it receives for stream court9 in files whose names start with
        // court9-.
        Settings.setDouyinPushUrl(app, StubServers.RTMP_URL + "/court9")
        Settings.setDouyinPortrait(app, true)
        rec.prepare(app, RecParams(1280, 720, 30, 2_000_000))
        pumpUntil(5.0) { ev.ready }
        // Rounded down to a whole second so a file time stored at second precision is not judged
        // older than the start.
        val t0 = System.currentTimeMillis() / 1000 * 1000
        rec.startRecording(File(app.filesDir, "s"))
        pumpUntil(8.0) { rec.douyinAlive() }
        assertTrue(rec.douyinAlive())
        pumpUntil(2.0) { false }
        rec.stopRecording()
        pumpUntil(5.0) { ev.stopped != null }
        assertTrue(!rec.douyinAlive())

        val flv = relay.listFiles { f -> f.name.startsWith("court9-") && f.lastModified() >= t0 }!!.single().readBytes()
        // Looks for the given bytes in order anywhere in the stream.
        fun has(vararg b: Int) = flv.indices.any { i -> b.indices.all { i + it < flv.size && flv[i + it] == b[it].toByte() } }
        // In FLV, 0x17 is a key frame coded as AVC, the 0 marks the sequence header, and 1 then
        // 0x42 begin a Baseline-profile decoder configuration.
        assertTrue("AVC header", has(0x17, 0, 0, 0, 0, 1, 0x42))
        assertTrue("portrait 400x720 SPS", has(0x67, 0x42, 0xC0, 0x1F, 0x81, 0x90, 0x82, 0xD0))
        // 0xAF marks AAC audio and the 0 its sequence header, followed by the audio configuration
        // bytes.
        assertTrue("AAC header", has(0xAF, 0, 0x12, 0x08))
        assertTrue("key frame", has(0x17, 1, 0, 0, 0))
        // Packet type 1 carries coded frames: 0x17 for key frames and 0x27 for inter frames.
        assertTrue("inter frame", has(0x27, 1, 0, 0, 0))
    }

    @Test
    fun anIdlePusherKeepsReadingAndACloseDuringConnectLeavesNoConnection() {
        StubServers.start()
        // Reader threads are found by the name douyin-read; earlier ones are subtracted so only
        // this test's count.
        fun readers() = liveThreads("douyin-read")
        val before = readers()
        val idle = DouyinPusher()
        try {
            idle.connect(StubServers.RTMP_URL + "/idle")
            assertTrue(pumpUntil(8.0) { idle.isAlive() })
            // Exactly one new reader thread must belong to the idle connection.
            val reader = (readers() - before).single()
            // the relay sends nothing for longer than the socket's 10 s read timeout
            Thread.sleep(12_000)
            // The reader is still alive after the timeout has passed with no data.
            assertTrue(reader.isAlive)
        } finally {
            idle.close()
        }
        // close() while the connect is still under way: that connection is closed as well
        val late = DouyinPusher()
        // A cursor into the app log, so only lines from this connect are read.
        val cursor = App.linesSince(0).second
        late.connect(StubServers.RTMP_URL + "/late"); late.close()
        // The late connect still completes its publish after close was called.
        assertTrue(pumpUntil(8.0) { App.linesSince(cursor).first.any { "published=true" in it } })
        // Once it has, no reader thread of this test may remain.
        assertTrue(pumpUntil(2.0) { (readers() - before).isEmpty() })
    }

    @Test
    fun withoutACameraItReportsAnErrorAndPhotosFail() {
        // No Device.install here, so there is no camera to open.
        rec.prepare(app, RecParams())
        pumpUntil(3.0) { ev.errors.isNotEmpty() }
        var called = false
        // Starts non-null so that null afterwards proves the callback set it.
        var photo: File? = File("x")
        rec.capturePhoto(File(app.filesDir, "p.jpg")) { called = true; photo = it }
        pumpUntil(3.0) { called }
        // Exactly one error is reported, the photo callback still runs with null, and the recorder
        // never becomes ready.
        assertEquals(1, ev.errors.size)
        assertTrue(called)
        assertNull(photo)
        assertTrue(!ev.ready)
    }
}
