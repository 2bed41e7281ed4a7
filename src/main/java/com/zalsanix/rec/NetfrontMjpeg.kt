package com.zalsanix.rec

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * MJPEG 拉流：在一根 daemon 线程 "mjpeg" 上连后端的 MJPEG 地址，切出 JPEG 帧解码成 Bitmap 喂 [onFrame]。
 *   • start     — /netfront/mjpeg?i=N
 *   • startSide — /sideframe/mjpeg?cam=N
 * 同一时刻只活一本流（已在跑时再 start 无效）。
 *
 * 线程模型：
 *   • onFrame 在解码线程回调；消费方自己切主线程贴 UI
 *   • stop 时跨线程 disconnect，强断阻塞中的 read
 */
class NetfrontMjpeg(private val log: (String) -> Unit) {

    @Volatile private var running = false
    @Volatile private var conn: HttpURLConnection? = null
    @Volatile private var thread: Thread? = null

    /** 解出的一帧 Bitmap 回调（后台解码线程）。调用方自己保证主线程贴 UI。 */
    var onFrame: ((Bitmap) -> Unit)? = null

    val isRunning: Boolean get() = running

    /** /netfront/mjpeg?i=N */
    fun start(base: String, idx: Int) =
        startPath(base, "/netfront/mjpeg?i=$idx", "网前 i=$idx")

    /** /sideframe/mjpeg?cam=N */
    fun startSide(base: String, cam: Int) =
        startPath(base, "/sideframe/mjpeg?cam=$cam", "场边 cam=$cam")

    fun startPath(base: String, path: String, tag: String) {
        // running is set before the thread starts, so a repeated call returns here.
        if (base.isBlank() || running) return
        running = true
        val host = base.trimEnd('/')
        // thread is set before the start, so the new pump finds itself there; an old pump that
        // has not left yet sees it is no longer the current thread and ends.
        Thread({ pump(host, path, tag) }, "mjpeg").also {
            it.isDaemon = true
            thread = it
            it.start()
        }
    }

    fun stop() {
        running = false
        thread = null
        // 强断阻塞中的 read，让拉流线程尽快退出
        runCatching { conn?.disconnect() }
        conn = null
    }

    /** 长 Read + 断线重试：停了或线程被打断才结束。 */
    private fun pump(base: String, path: String, tag: String) {
        var frames = 0
        var loggedUp = false
        while (running && thread === Thread.currentThread()) {
            var active: HttpURLConnection? = null
            try {
                // The timestamp parameter keeps each reconnect from being served from a cache. The
                // path already carries "?", so "&" is appended.
                val c = URL(base + path + "&_=" + System.currentTimeMillis())
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 3000
                c.readTimeout = 10_000
                c.setRequestProperty("Cache-Control", "no-cache")
                c.setRequestProperty("Connection", "close")
                active = c
                conn = c
                val code = c.responseCode
                // A non-2xx status is thrown into the catch, so it goes through the same
                // wait-and-reconnect path as a dropped connection.
                if (code !in 200..299) { log("MJPEG $tag HTTP $code（裁判端没这路/没在采？）"); throw IOException("http $code") }
                val ins = BufferedInputStream(c.inputStream, 65536)
                if (!loggedUp) { loggedUp = true; log("MJPEG $tag 已连上，开始解帧") }
                // 一条连接直解到断。
                readLoop(ins) { bmp -> frames++; runCatching { onFrame?.invoke(bmp) } }
            } catch (e: Exception) {
                // After stop, continue skips the sleep. finally still runs, and the loop condition
                // then exits.
                if (!running) continue                    // 停了——断开是预期的，走收尾后由循环条件退出
                log("MJPEG $tag 断线（${e.message}），1.5s 后重连")
                try { Thread.sleep(1500) } catch (_: InterruptedException) { break }
            } finally {
                runCatching { active?.disconnect() }
                // Clear conn only if it still points to this connection, since stop may already
                // have cleared it.
                if (conn === active) conn = null
            }
        }
        log("MJPEG $tag 停止，共解 $frames 帧")
    }

    /** 找 ff d8（SOI）… ff d9（EOI）切帧；把 JPEG 段原样抄进 buf，交给内置 BitmapFactory。 */
    private fun readLoop(ins: BufferedInputStream, out: (Bitmap) -> Unit) {
        val chunk = ByteArray(16384)
        // Once a frame passes 256KB, the extra bytes are dropped, but EOI is still found. The
        // truncated JPEG then fails to decode and is skipped.
        var buf = ByteArray(0x40000)   // 单帧上限 256KB，超出部分丢弃
        var len = 0
        var inFrame = false
        var prev = -1
        while (running && thread === Thread.currentThread()) {
            val n = ins.read(chunk)
            if (n <= 0) break   // EOF（连接没了），外层会重连
            var i = 0
            while (i < n) {
                val b = chunk[i].toInt() and 0xFF
                if (!inFrame) {
                    // The frame opens on FF D8. A new SOI inside a frame is copied as data, not
                    // treated as a restart.
                    if (prev == 0xFF && b == 0xD8) { buf[0] = 0xFF.toByte(); buf[1] = 0xD8.toByte(); len = 2; inFrame = true }
                } else {
                    if (len < buf.size) buf[len++] = b.toByte()
                    if (prev == 0xFF && b == 0xD9) {
                        val bmp = runCatching { BitmapFactory.decodeByteArray(buf, 0, len) }.getOrNull()
                        // Checking running here means no frame is delivered after stop.
                        if (bmp != null && running) out(bmp)
                        inFrame = false
                    }
                }
                prev = b
                i++
            }
        }
    }
}
