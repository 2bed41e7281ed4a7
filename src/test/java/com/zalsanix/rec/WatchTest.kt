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
    @Test fun watchProbesTheM3u8LiveOrReplayAndHandsItToThePlayer() {
        val data = standIns()
        fun day(back: Int) = SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -back) }.time)
        val tag = System.nanoTime()
        fun playlist(dev: String, back: Int, end: Boolean) = File(data, "objects/recordings/live/${day(back)}/$dev/index.m3u8").apply {
            parentFile!!.mkdirs()
            writeText("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\ncam0/seg_000000.ts\n" + if (end) "#EXT-X-ENDLIST\n" else "")
        }
        playlist("live$tag", 0, false)
        playlist("vod$tag", 1, true)
        val intent = Intent(RuntimeEnvironment.getApplication(), LiveWatchActivity::class.java).putExtra("dev", "live$tag")
        val screen = Robolectric.buildActivity(LiveWatchActivity::class.java, intent).setup()
        val a = screen.get()
        val status = a.findViewById<TextView>(R.id.statusText)
        fun playing() = a.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri.toString()
        assertTrue(pumpUntil(10.0) { status.text == "🔴 直播中" })
        assertEquals("https://media-bucket.example/recordings/live/${day(0)}/live$tag/index.m3u8", playing())
        a.findViewById<EditText>(R.id.edtDev).setText("vod$tag")
        a.findViewById<android.view.View>(R.id.btnWatch).performClick()
        assertTrue(pumpUntil(10.0) { status.text == "⏯ 回放" })
        assertEquals("https://media-bucket.example/recordings/live/${day(1)}/vod$tag/index.m3u8", playing())
        screen.destroy()
    }
}
