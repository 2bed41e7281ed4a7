package com.zalsanix.rec

import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The RTMP push reaches the relay stand-in (nginx-rtmp), which records what it gets. */
@RunWith(RobolectricTestRunner::class)
class RtmpPushTest {
    @Test fun theRtmpPushReachesTheRelay() {
        val data = standIns()
        val stream = "t" + System.nanoTime()
        val pusher = DouyinPusher()
        pusher.connect("${StubServers.RTMP_URL}/$stream")
        assertTrue(pumpUntil(10.0) { pusher.isAlive() })
        val idr = byteArrayOf(0, 0, 0, 1, 0x65) + "IDR-PAYLOAD-$stream".toByteArray()
        pusher.sendVideoHeader(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f), byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte()))
        pusher.sendAudioHeader(byteArrayOf(0x12, 0x10))
        for (i in 0 until 10) pusher.sendVideoSample(i * 40L, i == 0, if (i == 0) idr else byteArrayOf(0, 0, 0, 1, 0x41, i.toByte()))
        fun recorded() = File(data, "rtmp").listFiles { f -> f.name.startsWith(stream) }.orEmpty()
            .any { String(it.readBytes(), Charsets.ISO_8859_1).contains("IDR-PAYLOAD-$stream") }
        assertTrue(pumpUntil(10.0) { recorded() })
        pusher.close()
    }
}
