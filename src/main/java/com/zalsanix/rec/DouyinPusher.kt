/*
 * Pushes encoded audio and video to one RTMP URL through RtmpClient, doing every connect and send
 * on a private HandlerThread so that calls from other threads are queued in order. connect posts
 * the handshake and publish, and alive is set once they succeed. After that, header and sample
 * posts are forwarded; posts that run before then, or after a send failure, are dropped. Any send
 * exception calls markDead, which closes the client and keeps the pusher silent until connect runs
 * again. close is final: it sets closed, closes the client from the calling thread and quits the
 * sender thread safely.
 */
package com.zalsanix.rec

import android.os.Handler
import android.os.HandlerThread
import java.io.ByteArrayOutputStream

/**
 * 抖音（Douyin）直播间 RTMP 推流器。
 *
 * 在内部专用线程上建连并通过 [RtmpClient] 发送编码样本（视频 Annex-B→AVCC 后发送）。
 * 任意一环失败/被拒 → 仅本路放弃，不抛给调用方。
 */
class DouyinPusher {

    private val TAG = "DouyinPusher"
    private val senderThread = HandlerThread("douyin-push").apply { start() }
    private val h = Handler(senderThread.looper)

    @Volatile private var client: RtmpClient? = null
    @Volatile private var closed = false
    /** 已建连 + publish 成功 → true。 */
    @Volatile private var alive = false
    /** 最近一次 connect 传入的推流 URL。 */
    @Volatile private var curUrl: String = ""

    fun isAlive(): Boolean = alive
    fun lastUrl(): String = curUrl

    /** 异步建连 + RTMP 握手 + publish。失败仅打日志（且本路不可用，非致命）。 */
    fun connect(url: String) {
        App.log(TAG, "connect() called url='$url' closed=$closed")
        curUrl = url
        if (closed || url.isBlank()) {
            App.log(TAG, "connect ABORT: closed=$closed urlBlank=${url.isBlank()}")
            return
        }
        h.post {
            try {
                val hostPort = url.trim().substringAfter("://").substringBefore('/')
                val host = hostPort.substringBefore(':')
                val port = hostPort.substringAfter(':', "1935").toIntOrNull() ?: Settings.DEFAULT_RTMP_PORT
                App.log(TAG, "connecting host=$host port=$port ...")
                val c = RtmpClient()
                if (!c.connect(url)) {
                    App.log(TAG, "connect FAILED url='$url'（握手被拒/端口不通/路径密钥不对，见 mediamtx 日志）")
                    alive = false
                    return@post
                }
                // The old client is replaced only after the new one connects. On a failed
                // reconnect, the previous client stays assigned but alive is false, so nothing is
                // sent on it.
                client?.close()   // 重连/换地址：先关掉上一条连接
                client = c
                // close() 在建连期间到来：这条新连接也关掉，不再推
                if (closed) { markDead(); return@post }
                alive = true
                c.sendMetaData()
                App.log(TAG, "connected & published, start pushing url='$url'")
            } catch (t: Throwable) {
                App.log(TAG, "connect EXCEPTION url='$url' -> ${t.javaClass.simpleName}: ${t.message}")
                App.logError(TAG, t)
                alive = false
            }
        }
    }

    /** 视频 SPS/PPS：各自剥掉 Annex-B start code 后发送。 */
    fun sendVideoHeader(sps: ByteArray, pps: ByteArray) {
        if (closed) return
        h.post {
            val c = client
            // Headers posted while alive is false are dropped, not buffered.
            if (!alive || c == null) return@post
            try {
                c.sendVideoHeader(stripAnnexBStartCode(sps), stripAnnexBStartCode(pps))
            } catch (t: Throwable) {
                App.logError(TAG, t); markDead()
            }
        }
    }

    fun sendAudioHeader(asc: ByteArray) {
        if (closed) return
        h.post {
            val c = client
            if (!alive || c == null) return@post
            try { c.sendAudioHeader(asc) } catch (t: Throwable) { App.logError(TAG, t); markDead() }
        }
    }

    /** 喂一个 Annex-B 视频样本；在发送线程上转成 AVCC 长度前缀格式后发送。 */
    fun sendVideoSample(ptsMs: Long, isKey: Boolean, annexB: ByteArray) {
        if (closed) return
        h.post {
            val c = client
            if (alive && c != null) {
                try { c.sendVideo(ptsMs, isKey, annexBToAvcc(annexB)) } catch (t: Throwable) { App.logError(TAG, t); markDead() }
            }
        }
    }

    /** 喂一个 AAC 帧，原样发给 c.sendAudio。 */
    fun sendAudioSample(ptsMs: Long, aac: ByteArray) {
        if (closed) return
        h.post {
            val c = client
            if (alive && c != null) {
                try { c.sendAudio(ptsMs, aac) } catch (t: Throwable) { App.logError(TAG, t); markDead() }
            }
        }
    }

    /** 停推流 + 释放 socket + 结束发送线程。 */
    fun close() {
        // Closing happens on the caller's thread, not the sender thread. Queued posts that still
        // run afterwards see closed or alive false and client null, and do nothing.
        closed = true
        alive = false
        val c = client
        client = null
        try { c?.close() } catch (_: Throwable) {}
        try { senderThread.quitSafely() } catch (_: Throwable) {}
    }

    /**
     * Unlike close, this leaves closed false, so a later connect can revive the pusher.
     */
    private fun markDead() {
        alive = false
        val c = client
        client = null
        try { c?.close() } catch (_: Throwable) {}
    }

    /** 剥 Annex-B 前缀 start code（00 00 00 01 / 00 00 01）还原 raw NAL；已无则原样返回。 */
    private fun stripAnnexBStartCode(nal: ByteArray): ByteArray {
        // Only a leading start code is removed, and the 4-byte form is tested first. An input with
        // neither prefix is returned as the same array, not a copy.
        val n = nal.size
        if (n >= 4 && nal[0] == 0.toByte() && nal[1] == 0.toByte() && nal[2] == 0.toByte() && nal[3] == 1.toByte()) {
            return nal.copyOfRange(4, n)
        }
        if (n >= 3 && nal[0] == 0.toByte() && nal[1] == 0.toByte() && nal[2] == 1.toByte()) {
            return nal.copyOfRange(3, n)
        }
        return nal
    }

    /**
     * 把 Annex-B 帧（以 00 00 01 分隔）转 AVCC（每个 NAL 前加 4B big-endian 长度）。
     */
    private fun annexBToAvcc(src: ByteArray): ByteArray {
        // Example: 00 00 00 01 67 AA 00 00 01 68 BB becomes 00 00 00 02 67 AA 00 00 00 02 68 BB.
        // The scan skips the first zero byte, finds 00 00 01 at index 1, and the second NAL runs
        // to the end. Bytes before the first start code are discarded, and input with no start
        // code yields an empty array.
        val n = src.size
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < n) {
            // 找 start code 00 00 01
            val b0 = src[i].toInt() and 0xff
            val b1 = if (i + 1 < n) src[i + 1].toInt() and 0xff else -1
            val b2 = if (i + 2 < n) src[i + 2].toInt() and 0xff else -1
            if (!(b0 == 0 && b1 == 0 && b2 == 1)) { i++; continue }
            val start = i + 3
            // NAL 体：下一个 start code 或文末
            var j = start
            while (j + 2 < n) {
                if (src[j] == 0.toByte() && src[j + 1] == 0.toByte() && src[j + 2] == 1.toByte()) break
                j++
            }
            // If no further start code is found, the NAL extends to the end of the input,
            // including the last two bytes the inner scan could not test.
            if (j + 2 >= n) j = n
            val nalLen = j - start
            // Empty NALs, such as back-to-back start codes, produce no output.
            if (nalLen > 0) {
                out.write((nalLen shr 24) and 0xff)
                out.write((nalLen shr 16) and 0xff)
                out.write((nalLen shr 8) and 0xff)
                out.write(nalLen and 0xff)
                out.write(src, start, nalLen)
            }
            i = j
        }
        return out.toByteArray()
    }
}
