package com.zalsanix.rec

import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the app sends to the upload-side servers arrives there (stand-ins of stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun objectStorageBackupUploadsASliceAndTheFinalManifest() {
        val data = standIns()
        val seg = File(app.filesDir, "seg_001.mp4").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) }
        // A fresh layer name keeps this run's object keys apart from earlier tests in the shared
        // data folder.
        val layer = "L" + System.nanoTime()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        CosBackup.start(app, layer, "0")
        // Object keys take the form multicam/<day>/<layer>/<last start argument>, and the slice
        // lands in a sub-folder numbered from the third submit argument, 2.
        CosBackup.submit(seg, 1, 2)
        assertTrue(pumpUntil(15.0) { File(app.filesDir, "cos_backup/$day/$layer/0.done").isFile })
        // The manifest is awaited only after stop, as the final manifest of the backup.
        CosBackup.stop()
        val root = File(data, "objects/multicam/$day/$layer/0")
        assertTrue(pumpUntil(10.0) { File(root, "_清单.json").isFile })
        assertArrayEquals(seg.readBytes(), File(root, "第2局/seg_001.mp4").readBytes())
        val manifest = JSONObject(File(root, "_清单.json").readText())
        // The manifest's count must be 1, and its keys must list exactly the key of the one
        // uploaded slice.
        assertEquals(listOf("multicam/$day/$layer/0/第2局/seg_001.mp4"), List(manifest.getInt("count")) { manifest.getJSONArray("keys").getString(it) })

        // another match while a backup runs: the worker of the first one ends
        fun workers() = liveThreads("cos-backup")
        // Workers that were already alive are subtracted, so those left from earlier backups do
        // not count.
        val before = workers()
        CosBackup.startForMatch(app, 1, "A$layer", "0")
        // Gives the first match's worker time to start waiting, so that the second start has a
        // running worker to end.
        Thread.sleep(300)   // its worker waits for segments
        CosBackup.startForMatch(app, 1, "B$layer", "0")
        try {
            // Exactly one new worker may remain: A's ended once B's started.
            assertTrue(pumpUntil(3.0) { (workers() - before).size == 1 })
        } finally {
            CosBackup.stop()
        }
    }

    @Test fun theLogUploadArrives() {
        val data = standIns()
        val marker = "log-marker-" + System.nanoTime()
        App.log("Test", marker)
        LogUploader.start()
        try {
            assertTrue(pumpUntil(15.0) { File(data, "logs").listFiles().orEmpty().any { marker in it.readText() } })
        } finally {
            LogUploader.stop()
        }
    }

    @Test fun thePcReceiverIsFoundFromItsSettingItsAnnouncementOrACommonPort() {
        val data = standIns()
        fun log(from: Long) = App.linesSince(from).first.joinToString("\n")
        StubServers.announce(pc = true)
        assertEquals(StubServers.PC_URL, PcUploader.resolveWorkingUrl(app, StubServers.PC_URL + "/"))
        // The cursor is taken before the call, so log(cursor) holds only the lines that call
        // wrote.
        var cursor = App.linesSince(0).second
        // Port 1 is unreachable, so resolution falls back to the announced receiver, logs the
        // discovery and saves it as the setting.
        assertEquals(StubServers.PC_URL, PcUploader.resolveWorkingUrl(app, "http://127.0.0.1:1"))
        assertTrue(log(cursor).contains("扫描发现接收端 → ${StubServers.PC_URL}"))
        assertEquals(StubServers.PC_URL, Settings.pcUploadUrl(app))
        StubServers.announce(pc = false)
        cursor = App.linesSince(0).second
        // With the announcement off, the common port on localhost is found without the discovery
        // line.
        assertEquals("http://127.0.0.1:${StubServers.PC_PORT}", PcUploader.resolveWorkingUrl(app, "http://127.0.0.1:1"))
        assertTrue(!log(cursor).contains("扫描发现接收端"))
        // a file at the top of the recordings folder (one in a sub-folder stops at relToPc's hidden pattern)
        val f = File(Storage.root(app), "note.json").apply { writeText("""{"n":1}""") }
        // ok counts the files sent; exactly one, the top-level note.
        assertEquals(1, PcUploader.uploadAll(app, StubServers.PC_URL) { _, _ -> }.ok)
        assertEquals(f.readText(), File(data, "pc/note.json").readText())
    }

    // Main live upload (job 12) through LiveTsUploader itself: MainActivity never builds one while
    // Settings.mainUploadBase is the hidden "", and finalize/live_stop are sent only with that base.
    @Test fun aLiveSliceReachesTheUploadService() {
        val data = standIns()
        val ts = File(app.filesDir, "slice.ts").apply { writeBytes(ByteArray(4000) { (it * 3).toByte() }) }
        val room = "R" + System.nanoTime()
        val up = LiveTsUploader("https://upload.example/rec", "YOUR_UPLOAD_SECRET", room, "dev-1", "cam1", "S1", "20250301")
        try {
            // Slice 7 becomes the zero-padded seg_000007.ts under the room and camera folders, and
            // it is read right after submit with no pumping in between.
            up.submit(ts, 7, 2000, System.currentTimeMillis())
            assertArrayEquals(ts.readBytes(), File(data, "objects/recordings/live/20250301/$room/cam1/seg_000007.ts").readBytes())
        } finally {
            up.stop()
        }
    }
}
