package com.zalsanix.rec

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Watch probes index.m3u8 in the object storage stand-in (today, then yesterday) and plays it. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val data = standIns()
    private val tag = System.nanoTime()
    /**
     * day(0) is today and day(1) yesterday, formatted as yyyyMMdd in Locale.US so that the digits
     * stay ASCII.
     */
    private fun day(back: Int) = SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }.time)
    private fun playlist(dev: String, back: Int, end: Boolean) = File(data, "objects/recordings/live/${day(back)}/$dev/index.m3u8").apply {
        parentFile!!.mkdirs()
        // One 2-second segment; end appends EXT-X-ENDLIST, which marks the list as finished.
        writeText("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ncam0/seg_000000.ts\n" + if (end) "#EXT-X-ENDLIST\n" else "")
    }
    private fun watch(dev: String) =
        Robolectric.buildActivity(LiveWatchActivity::class.java, Intent(RuntimeEnvironment.getApplication(), LiveWatchActivity::class.java).putExtra("dev", dev)).setup()
    /**
     * Gives the string "null" when there is no player or item, since toString on a null URI yields
     * "null".
     */
    private fun LiveWatchActivity.playing() = findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test fun watchProbesTheM3u8LiveOrReplayAndHandsItToThePlayer() {
        playlist("live$tag", 0, false)
        playlist("vod$tag", 1, true)
        val screen = watch("live$tag")
        val a = screen.get()
        val status = a.findViewById<TextView>(R.id.statusText)
        assertTrue(pumpUntil(10.0) { status.text == "🔴 直播中" })
        assertEquals("https://media-bucket.example/recordings/live/${day(0)}/live$tag/index.m3u8", a.playing())
        // A new code typed and tapped switches to the replay whose playlist sits in yesterday's
        // folder.
        a.findViewById<EditText>(R.id.edtDev).setText("vod$tag")
        a.findViewById<android.view.View>(R.id.btnWatch).performClick()
        assertTrue(pumpUntil(10.0) { status.text == "⏯ 回放" })
        assertEquals("https://media-bucket.example/recordings/live/${day(1)}/vod$tag/index.m3u8", a.playing())
        screen.destroy()
    }

    @Test fun aClosedPageOrAnEarlierCodeNoLongerActsOnItsProbes() {
        // closed while its first probe runs: the answer no longer reaches the page
        watch("none$tag").destroy()
        // Pumps 3 seconds with a condition that never holds, so the destroyed page's probe answers
        // after destroy without anything failing.
        pumpUntil(3.0) { false }
        // the remembered code is offline, the code handed in is live: the remembered one stops probing
        RuntimeEnvironment.getApplication().getSharedPreferences("livewatch_prefs", 0).edit().putString("last_dev", "old$tag").apply()
        playlist("live$tag", 0, false)
        val screen = watch("live$tag")
        val a = screen.get()
        assertTrue(pumpUntil(10.0) { a.findViewById<TextView>(R.id.statusText).text == "🔴 直播中" })
        // The remembered code goes live only after the handed-in one plays; had its probing
        // continued, the 6-second pump would let it take over the player.
        playlist("old$tag", 0, false)
        pumpUntil(6.0) { false }
        assertEquals("https://media-bucket.example/recordings/live/${day(0)}/live$tag/index.m3u8", a.playing())
        screen.destroy()
    }
}
