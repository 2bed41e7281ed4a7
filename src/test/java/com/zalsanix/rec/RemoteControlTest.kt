package com.zalsanix.rec

import android.Manifest
import android.widget.TextView
import com.zalsanix.rec.stubs.device.Device
import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen obeys the phone control backend and shows the referee's score (stand-ins of stubs/servers). */
@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The day folder name in yyyyMMdd form, matching the folder the recording is stored under.
     */
    private val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Built on first use, after each test has set its stub answers.
     */
    private val screen by lazy {
        Device.install(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(MainActivity::class.java).setup().also { pumpUntil(0.2) { false }; Device.showPreviews(it.get()) }
    }

    @After fun close() { screen.destroy() }

    /**
     * Counts slice files at any depth, since slices sit in day and session subfolders.
     */
    private fun segments(dir: File) = dir.walkTopDown().count { it.name.startsWith("seg_") }

    @Test fun scoreOverlayFromTheMatchTheControlBackendHandsOut() {
        standIns()
        StubServers.control("idle", match = "DEMO1")
        val a = screen.get()
        val score = a.findViewById<TextView>(R.id.txtScore)
        // The overlay must show the referee's score handed out for match DEMO1.
        assertTrue(pumpUntil(20.0) { score.text == "蓝队 11 : 9 红队" })
        a.findViewById<android.view.View>(R.id.btnRec).performClick()
        // Recording for match DEMO1 goes into the day folder under DEMO1_1_3.
        val layer = File(Storage.root(app), "$day/DEMO1_1_3")
        assertTrue(pumpUntil(30.0) { File(layer, "events.json").isFile && segments(layer) > 0 })
        assertEquals("mu-0000000DEMO1", JSONObject(File(layer, "DEMO1_1_3.json").readText()).getString("matchup_id"))
        // The first event's score_right of 9 matches the right side of the 11 : 9 overlay.
        assertEquals(9, JSONObject(File(layer, "events.json").readText()).getJSONArray("events").getJSONObject(0).getInt("score_right"))
        a.findViewById<android.view.View>(R.id.btnRec).performClick()
        // The second tap stops recording; the wait gives record.json time to appear without
        // asserting it.
        pumpUntil(5.0) { File(layer, "record.json").isFile }
    }

    /** The backend says "start" to a freshly opened screen; returns the storage root once slices are there. */
    private fun recordingOnRemoteStart(): File {
        standIns()
        StubServers.control("start")
        // Touching the lazy screen here builds it only after the backend already answers start.
        screen.get()
        val root = Storage.root(app)
        assertTrue(pumpUntil(30.0) { segments(root) > 0 })
        return root
    }

    @Test fun theSessionLogMarksTheGameItIsGiven() {
        val layer = File(app.filesDir, "layer" + System.nanoTime())
        // Game entries are keyed by game number, so a later call for game 1 updates the first
        // entry instead of adding one.
        SessionLog.start(app, layer, 1, "M1", "T", RecParams(1280, 720, 30, 2_000_000), 1000)
        try {
            SessionLog.gameLoaded(1, "", "", 1000)
            SessionLog.gameLoaded(2, "", "", 2000)   // the new game 2 is the current one
            SessionLog.gameStart(1, "", "", 3000)
            SessionLog.gameLoaded(1, "", "", 3500)
            val games = JSONObject(File(layer, "session.json").readText()).getJSONArray("games")
            // Game 1 holds its start at 3000 and its reload at 3500, while game 2 keeps only its
            // load time.
            assertEquals(3000L, games.getJSONObject(0).getLong("start_epoch_ms"))
            assertEquals(3500L, games.getJSONObject(0).getLong("loaded_epoch_ms"))
            assertEquals(2000L, games.getJSONObject(1).getLong("loaded_epoch_ms"))
            assertTrue(!games.getJSONObject(1).has("start_epoch_ms"))
        } finally {
            SessionLog.finish(4000)
        }
    }

    @Test fun remoteStartAndStop() {
        val root = recordingOnRemoteStart()
        StubServers.control("stop")
        // record.json anywhere under the root marks the recording as finished.
        assertTrue(pumpUntil(15.0) { root.walkTopDown().any { it.name == "record.json" } })
        val n = segments(root)
        pumpUntil(4.0) { false }
        // With the slice count unchanged after 4 more seconds, no slice was written after stop.
        assertEquals(n, segments(root))
    }

    @Test fun refereeOfflineStopsTheRecording() {
        val root = recordingOnRemoteStart()
        // The backend still says start, but a gate message is enough to end the recording.
        StubServers.control("start", gate = "裁判端离线（超过 30 秒无心跳）")
        assertTrue(pumpUntil(15.0) { root.walkTopDown().any { it.name == "record.json" } })
    }
}
