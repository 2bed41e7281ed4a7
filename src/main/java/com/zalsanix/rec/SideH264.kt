/*
 * Polls a server for the newest H.264 segment name of one camera, downloads that segment, decodes
 * it with MediaExtractor and MediaCodec, and hands each decoded frame to onFrame as a Bitmap.
 * start launches one daemon pump thread that repeats list, download and decode. stop clears run
 * and disconnects the in-flight connection so a blocked read ends. The pump, stop and start share
 * run, conn and pumpThread, all volatile, and a pump exits once pumpThread names another thread.
 * After FAILS_TO_FALLBACK list failures in a row the pump clears run and calls onFallback.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern

/**
 * 侧边路低延迟 H264 拉流: 轮询 list 取最新 seg → 下载 seg → MediaCodec 解码 → onFrame
 *
 * 连续 FAILS_TO_FALLBACK 次拉不到 list 时停止并回调 onFallback (回退 MJPEG).
 * base 为空或 cam=0 时 start 不启动.
 *
 * onFrame / onFallback 回调线程 = pump 线程 (非 UI),需要时由调用方切回 UI 线程.
 */
class SideH264(private val log: (String) -> Unit) {

    companion object {
        private const val TAG = "SideH264"
        // list 拉一次等新 seg 的间隔。子线程里同步 sleep,不走 UI 线程,不触发 ANR
        private const val LIST_INTERVAL_MS = 400L
        // 连续几次 list 拉不到候选 seg → 判定协议失败回退 MJPEG
        private const val FAILS_TO_FALLBACK = 4
        /**
         * Timeouts in milliseconds, applied by open to both list and segment requests; a read
         * stalled past 8 s throws, which counts as a list failure or a skipped segment.
         */
        private const val CONNECT_TIMEOUT = 3000
        private const val READ_TIMEOUT = 8000
    }

    // 每解出一帧回调一次 Bitmap
    var onFrame: ((Bitmap) -> Unit)? = null
    /**
     * Called at most once per pump, from the pump thread, after repeated list failures; anything
     * it throws is swallowed by runFallback.
     */
    var onFallback: (() -> Unit)? = null

    /**
     * Shared stop flag: cleared by stop, by runFallback and by an interrupt during sleep, and
     * checked by every loop in pump and decodeSeg.
     */
    @Volatile private var run = false
    /**
     * The connection being read right now, kept so stop on another thread can disconnect it;
     * fetchList and fetchSeg clear it only while it still holds their own connection.
     */
    @Volatile private var conn: HttpURLConnection? = null

    val isRunning: Boolean get() = run

    /**
     * Sent as the cam query parameter on every request; zero is refused by start.
     */
    @Volatile private var cam: Int = 0
    /** The current pump; an older pump still inside a fetch, decode or sleep ends when it sees another here. */
    @Volatile private var pumpThread: Thread? = null

    /**
     * Ignored while run is set, so a second start during an active pump does nothing; a start
     * after stop replaces pumpThread, and an older pump still running sees the mismatch and ends.
     */
    fun start(base: String, cam: Int) {
        if (base.isBlank() || cam == 0) return
        if (run) return
        // Trailing slashes are dropped because open appends paths beginning with '/', which would
        // otherwise give a doubled slash.
        this.base = base.trimEnd('/')
        this.cam = cam
        // run is set before the thread starts so the pump's first loop check passes.
        run = true
        val t = Thread({ pump() }, "side-h264-$cam")
        t.isDaemon = true
        pumpThread = t
        t.start()
    }

    // 关掉在飞的连接,让阻塞中的 list/seg 读取立刻抛异常退出
    fun stop() {
        run = false
        // Disconnecting makes a blocking responseCode or stream read throw; the pump logs it and
        // then leaves its loop on run being false.
        try { conn?.disconnect() } catch (_: Throwable) {}
        conn = null
    }

    /**
     * Written by start before the pump thread is started, so the pump reads it without further
     * synchronisation.
     */
    private var base = ""

    /**
     * listFails counts consecutive list failures and resets on any successful list. lastSeg keeps
     * a segment from being decoded twice; it is set only after a download has produced bytes, so a
     * failed or empty download is retried on the next poll.
     */
    private fun pump() {
        val t0 = System.currentTimeMillis()
        var decodedFrames = 0
        var listFails = 0
        var lastSeg = ""
        try {
            // The identity check lets a newer pump retire this one even while run stays true.
            while (run && pumpThread === Thread.currentThread()) {
                val latest = try {
                    fetchList()
                } catch (t: Throwable) {
                    log("SideH264 list 失败 cam$cam（${t.message}）")
                    null
                }
                if (latest == null) {
                    // With FAILS_TO_FALLBACK 4 and 400 ms sleeps, fallback fires on the fourth
                    // failure in a row, about 1.2 s of sleeping plus request time after the first.
                    listFails++
                    if (listFails >= FAILS_TO_FALLBACK) {
                        log("SideH264 连续 $listFails 次拉不到 → 通知回退 MJPEG")
                        runFallback()
                        return
                    }
                    sleep(LIST_INTERVAL_MS)
                    continue
                }
                listFails = 0
                // The server has nothing newer than the segment already decoded, so wait one
                // interval and poll again.
                if (latest == lastSeg) { sleep(LIST_INTERVAL_MS); continue }
                val body = try { fetchSeg(latest) } catch (t: Throwable) {
                    log("SideH264 下载失败 cam$cam $latest（${t.message}）"); null
                }
                // A failed or empty download waits a shorter 300 ms and re-lists without touching
                // lastSeg.
                if (body == null || body.isEmpty()) { sleep(300); continue }
                val decoded = try { decodeSeg(body) } catch (t: Throwable) {
                    log("SideH264 解码异常 cam$cam（${t.message}）"); 0
                }
                // Frame total is kept only for the stop log.
                decodedFrames += decoded
                lastSeg = latest
                if (!run) break
            }
        } finally {
            // Logged on every exit, including the fallback return, with elapsed time in whole
            // seconds.
            log("SideH264 停止 cam$cam，共解 $decodedFrames 帧 / ${(System.currentTimeMillis() - t0) / 1000}s")
        }
    }

    private fun runFallback() {
        // Clearing run before the callback makes isRunning read false inside onFallback, so a
        // start made from the callback is not refused.
        run = false
        try { onFallback?.invoke() } catch (_: Throwable) {}
    }

    private fun sleep(ms: Long) {
        // An interrupt is taken as a stop request.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { run = false }
    }

    @Throws(IOException::class)
    private fun open(path: String): HttpURLConnection {
        // The current time is appended as a '_' parameter so every URL differs, which together
        // with no-cache keeps list and segment responses from being cached; path must already
        // contain '?' because this adds '&'.
        val url = URL(base + path + "&_=" + System.currentTimeMillis())
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = CONNECT_TIMEOUT
        c.readTimeout = READ_TIMEOUT
        c.setRequestProperty("Cache-Control", "no-cache")
        // Each request uses its own connection, which fetchList and fetchSeg disconnect in
        // finally.
        c.setRequestProperty("Connection", "close")
        return c
    }

    @Throws(IOException::class)
    private fun fetchList(): String? {
        // Returns null for a non-200 reply, a body without the ok marker, or no non-empty latest
        // value; e.g. {"ok":true,"latest":"a.mp4"} yields "a.mp4", and an empty latest string
        // fails the regex and yields null.
        val c = open("/sideh264/list?cam=$cam")
        conn = c
        try {
            if (c.responseCode != 200) return null
            val txt = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (!txt.contains("\"ok\":true")) return null
            val m = Pattern.compile("\"latest\":\"([^\"]+)\"").matcher(txt)
            return if (m.find()) m.group(1) else null
        } finally {
            try { c.disconnect() } catch (_: Throwable) {}
            // Cleared only if it is still this connection, so a connection stored later is not
            // lost.
            if (conn === c) conn = null
        }
    }

    @Throws(IOException::class)
    private fun fetchSeg(name: String): ByteArray {
        // The server-supplied name is URL-encoded so reserved characters cannot break the query.
        val enc = URLEncoder.encode(name, "UTF-8")
        val c = open("/sideh264/seg?cam=$cam&f=$enc")
        conn = c
        try {
            val code = c.responseCode
            // A non-200 reply throws, which the pump logs and treats like an empty body.
            if (code != 200) throw IOException("http $code")
            return c.inputStream.use { it.readBytes() }
        } finally {
            try { c.disconnect() } catch (_: Throwable) {}
            if (conn === c) conn = null
        }
    }

    /**
     * 解码单个 seg → 每帧转 Bitmap 回调 onFrame,返回解出的帧数
     * 用 MediaExtractor+MediaCodec,手写 YUV→ARGB 转 Bitmap
     */
    @Throws(IOException::class)
    private fun decodeSeg(data: ByteArray): Int {
        // MediaExtractor is given a file path here, so the segment bytes go to one fixed cache
        // file that is overwritten for each segment and deleted in finally. Only the first track
        // with a video/ MIME type is decoded; a segment without one returns 0.
        if (!run) return 0
        val tmp = File(App.ctx.cacheDir, "sideh264_seg.mp4")
        tmp.writeBytes(data)
        val ex = MediaExtractor()
        var decoder: MediaCodec? = null
        var frames = 0
        try {
            ex.setDataSource(tmp.absolutePath)
            var vi = -1
            var vFormat: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) { vi = i; vFormat = f; break }
            }
            if (vi < 0 || vFormat == null) return 0
            ex.selectTrack(vi)
            val mime = vFormat.getString(MediaFormat.KEY_MIME)!!
            decoder = MediaCodec.createDecoderByType(mime)
            // No output Surface is configured, so decoded frames are read back as Image through
            // getOutputImage.
            decoder.configure(vFormat, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            var inputEos = false
            var outputEos = false
            // 速度控制: 按每帧 PTS 相对首帧的偏移控制出帧节奏
            var firstPtsUs = -1L
            // Pacing anchor: each frame waits until tStart plus its PTS offset from the segment's
            // first frame, e.g. a frame 200000 µs after the first is shown no earlier than 200 ms
            // after decoding began.
            val tStart = System.nanoTime()

            var eosWaits = 0
            while (run && !outputEos && pumpThread === Thread.currentThread()) {
                if (!inputEos) {
                    // The 10 ms timeouts on input and output dequeues keep the loop re-checking
                    // run and pumpThread.
                    val idx = decoder.dequeueInputBuffer(10000)
                    if (idx >= 0) {
                        val buf = decoder.getInputBuffer(idx)!!
                        val sz = ex.readSampleData(buf, 0)
                        // A negative sample size means the extractor has no more samples, so an
                        // empty buffer carrying the end-of-stream flag is queued.
                        if (sz < 0) {
                            decoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEos = true
                        } else {
                            // The extractor's sample time becomes the PTS used for pacing below.
                            decoder.queueInputBuffer(idx, 0, sz, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val oi = decoder.dequeueOutputBuffer(info, 10000)
                // Negative codes other than try-again after input EOS, such as a format change,
                // match no branch and the loop just continues.
                when {
                    oi >= 0 -> {
                        eosWaits = 0
                        val img = decoder.getOutputImage(oi)
                        if (img != null) {
                            // 锁帧节奏
                            if (firstPtsUs < 0) firstPtsUs = info.presentationTimeUs
                            // PTS is in microseconds; multiplying by 1000 gives nanoseconds to add
                            // to the nanoTime base.
                            val targetNs = tStart + (info.presentationTimeUs - firstPtsUs) * 1000
                            val nowNs = System.nanoTime()
                            if (targetNs > nowNs) {
                                // The wait is truncated to whole milliseconds.
                                try { Thread.sleep((targetNs - nowNs) / 1_000_000) }
                                catch (_: InterruptedException) { run = false }
                            }
                            // If stopped during the wait the frame is not converted, but the image
                            // is still closed and the buffer released.
                            if (run) {
                                val bmp = yuvToBitmap(img)
                                if (bmp != null) {
                                    frames++
                                    try { onFrame?.invoke(bmp) } catch (_: Throwable) {}
                                }
                            }
                            // The image is closed before its buffer goes back to the codec.
                            img.close()
                        }
                        decoder.releaseOutputBuffer(oi, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
                    }
                    oi == MediaCodec.INFO_TRY_AGAIN_LATER && inputEos -> {
                        // 输入已 EOS 但暂无输出: 等 100ms 再取输出,连续 3 次仍无输出则结束
                        sleep(100)
                        if (++eosWaits >= 3) break
                    }
                }
            }
        } finally {
            // Each release step has its own try so one failure does not skip the rest, and the
            // temp file is removed even after an exception.
            try { decoder?.stop() } catch (_: Throwable) {}
            try { decoder?.release() } catch (_: Throwable) {}
            try { ex.release() } catch (_: Throwable) {}
            try { tmp.delete() } catch (_: Throwable) {}
        }
        return frames
    }

    /** YUV420(Flexible) → ARGB Bitmap,手写转换,零第三方依赖 */
    private fun yuvToBitmap(img: Image): Bitmap? {
        // Pixels are read through each plane's row stride and chroma pixel stride, so planar and
        // interleaved chroma layouts both work; every 2x2 block of luma shares one chroma sample
        // through row shr 1 and col shr 1. Any exception, such as an index past a buffer, returns
        // null and the frame is skipped.
        return try {
            val w = img.width; val h = img.height
            val planes = img.planes
            val yPlane = planes[0]; val uPlane = planes[1]; val vPlane = planes[2]
            val yBuf = yPlane.buffer; val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
            val yRowStride = yPlane.rowStride; val yPixelStride = yPlane.pixelStride
            val uRowStride = uPlane.rowStride; val uPixelStride = uPlane.pixelStride
            val vRowStride = vPlane.rowStride; val vPixelStride = vPlane.pixelStride
            val pixels = IntArray(w * h)
            var idx = 0
            for (row in 0 until h) {
                val yRow = row * yRowStride
                val uRow = (row shr 1) * uRowStride
                val vRow = (row shr 1) * vRowStride
                for (col in 0 until w) {
                    val y = (yBuf[yRow + col].toInt() and 0xff)
                    val uIdx = (col shr 1) * uPixelStride
                    val vIdx = (col shr 1) * vPixelStride
                    val u = (uBuf[uRow + uIdx].toInt() and 0xff)
                    val v = (vBuf[vRow + vIdx].toInt() and 0xff)
                    // Limited-range YUV to RGB: Y=16 with U=V=128 gives c=0, d=e=0 and black;
                    // Y=235 with neutral chroma gives c≈254.9, so each channel is 254.
                    val c = (y - 16) * 1.164f
                    val d = u - 128; val e = v - 128
                    var r = (c + 1.596f * e).toInt()
                    var g = (c - 0.391f * d - 0.813f * e).toInt()
                    var b = (c + 2.018f * d).toInt()
                    // Each channel is clamped to 0..255 because strong chroma pushes the formula
                    // outside that range.
                    if (r < 0) r = 0 else if (r > 255) r = 255
                    if (g < 0) g = 0 else if (g > 255) g = 255
                    if (b < 0) b = 0 else if (b > 255) b = 255
                    // Packed as opaque ARGB to match ARGB_8888.
                    pixels[idx++] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) { null }
    }
}
