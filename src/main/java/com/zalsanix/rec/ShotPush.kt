/*
 * Pushes still frames from a SliceRecorder to an HTTP endpoint, one multipart POST per frame.
 * install starts two daemon threads. The tick thread asks the recorder for a JPEG on a fixed beat
 * and drops it into a bounded queue. The worker thread takes frames from that queue and posts
 * them. Both threads share the queue, the fetching flag and the consecutive-failure counter, which
 * the tick loop reads to lengthen its wait; uninstall stops both threads and empties the queue.
 */
package com.zalsanix.rec

import android.os.Handler
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** 抓拍直推（复用切片管线取帧 + multipart 单帧 POST）：
 *    - 复用 SliceRecorder.captureWallJpeg 取帧 → 入队 → worker post
 *    - multipart/form-data（表单字段 + file），k= 鉴权
 *    - 节流：单次抓帧在途期间 tick 跳过，500ms 节奏
 *    - 断路器：连续失败 N 次进入低频重试（2s），成功后恢复匀速
 *    - 队列 cap=3：满就丢最旧、绝不阻塞抓帧回调
 *  关掉 / 没录制 / base 为空 → 干净停 */
public object ShotPush {
    private const val PATH = "/recorder/live/shot"
    private const val QUEUE_CAP = 3
    /**
     * The tick callback evicts old frames instead of blocking, so the worker only ever sends from
     * the newest three frames.
     */
    internal val q = ArrayBlockingQueue<ByteArray>(QUEUE_CAP)   // cap=3：满丢最旧
    private val running = AtomicBoolean(false)
    internal val fetching = AtomicBoolean(false)        // 抓帧在途为 true → tick 跳过（节流）
    private var worker: Thread? = null
    private var timer: Thread? = null
    private val sent = AtomicLong(0); private val fail = AtomicLong(0)
    private val seq = AtomicLong(0)
    /**
     * Both an empty capture and a failed post increment this counter, and any successful post
     * resets it to 0.
     */
    internal val consFail = AtomicLong(0)               // 连续失败计数 → 断路器升降
    /** 跨线程读取的参数 → @Volatile 保证可见性 */
    @Volatile private var base = ""; @Volatile private var token = ""; @Volatile private var court = 0; @Volatile private var cam = 0; @Volatile private var dev = ""
    @Volatile private var rec: SliceRecorder? = null
    var onState: ((String) -> Unit)? = null

    /** 节奏参数：抓帧间隔 / 连续失败退避 / 帧长边上限 / JPEG 质量 */
    private const val INTERVAL_MS = 500L
    private const val BACKOFF_MS = 2_000L
    /**
     * After five consecutive failures the tick waits 2000 ms instead of 500 ms, until the next
     * successful post resets the counter.
     */
    private const val BACKOFF_AFTER = 5L
    private const val MAX_LONG_EDGE = 960
    private const val JPEG_QUALITY = 62
    /** 连接 / 读响应超时（毫秒） */
    private const val CONNECT_TIMEOUT = 6_000
    private const val READ_TIMEOUT = 12_000

    val isRunning: Boolean get() = running.get()

    /**
     * Starts nothing when the base URL is blank or the recorder is null. If it is already running
     * with the same base, camera and recorder instance, it keeps the current threads; any other
     * change tears the old session down first.
     */
    fun install(baseUrl: String, tok: String, courtNo: Int, camNo: Int, deviceId: String, recorder: SliceRecorder?, ui: Handler?) {
        if (baseUrl.isBlank()) { App.log("ShotPush", "install skipped: base 为空"); return }
        if (recorder == null) { App.log("ShotPush", "install skipped: 录制器未就绪"); return }
        if (running.get() && base == baseUrl.trimEnd(*charArrayOf()) && cam == camNo && rec === recorder) return  // 幂等
        uninstall()
        base = baseUrl.trimEnd(*charArrayOf()); token = tok; court = courtNo; cam = camNo; dev = deviceId; rec = recorder
        // The queue is cleared before running is set, so frames from an earlier session are never
        // posted, and seq restarts at 1.
        q.clear(); seq.set(0); consFail.set(0)
        running.set(true)
        worker = Thread({ workerLoop() }, "shotpush-up").apply { isDaemon = true; start() }
        timer = Thread({ tickLoop() }, "shotpush-tick").apply { isDaemon = true; start() }
        App.log("ShotPush", "install base=$base$cam court=$court（每 0.5 秒一张上墙）")
        ui?.post { }
    }

    /**
     * The interrupts wake the tick's sleep and the worker's take, and both loops return on
     * InterruptedException. sent and fail are not reset, so stats accumulates across installs.
     */
    fun uninstall() {
        running.set(false); fetching.set(false)
        timer?.interrupt(); timer = null; worker?.interrupt(); worker = null
        q.clear(); rec = null
        App.log("ShotPush", "uninstall sent=${sent.get()} fail=${fail.get()}")
    }

    fun stats(): Pair<Long, Long> = sent.get() to fail.get()

    private fun tickLoop() {
        while (running.get()) {
            val waitMs = if (consFail.get() >= BACKOFF_AFTER) BACKOFF_MS else INTERVAL_MS
            try { Thread.sleep(waitMs) } catch (_: InterruptedException) { return }
            if (!running.get()) return
            val r = rec ?: continue
            // compareAndSet allows at most one capture in flight. Both the callback and the catch
            // below clear fetching; if neither did, every later tick would skip.
            if (!fetching.compareAndSet(false, true)) continue  // 节流：抓帧在途跳过
            try {
                r.captureWallJpeg(MAX_LONG_EDGE) { j ->
                    fetching.set(false)
                    if (j == null || j.isEmpty()) { consFail.incrementAndGet(); return@captureWallJpeg }
                    // offer fails only when the queue is full. Each poll then drops the oldest
                    // frame before retrying, so with three frames queued the first is removed and
                    // the new one is appended.
                    while (!q.offer(j)) q.poll()
                }
            } catch (_: Throwable) { fetching.set(false) }
        }
    }

    private fun workerLoop() {
        while (running.get()) {
            val j = try { q.take() } catch (_: InterruptedException) { return }
            if (!running.get()) return
            if (post(j)) {
                consFail.set(0); val n = sent.incrementAndGet()
                // Logs on the 1st, 21st, 41st and so on success, giving one line per 20 frames.
                if (n % 20 == 1L) App.log("ShotPush", "$n${j.size / 1024}")
            } else { consFail.incrementAndGet(); fail.incrementAndGet() }
        }
    }

    /** multipart/form-data 单帧直传；返回是否成功。
     *  预算每段 UTF-8 实际字节数累加得到精确长度，配合 setFixedLengthStreamingMode 发送 */
    private fun post(jpeg: ByteArray): Boolean {
        val b = "----shot" + System.currentTimeMillis()
        val seqNo = seq.incrementAndGet().toString()
        // Only spaces in the token are escaped before it goes into the query string.
        val url = if (token.isBlank()) "${base}$PATH" else "${base}${PATH}?k=${token.replace(" ", "%20")}"
        val c = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (_: Exception) { return false }
        return try {
            c.apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$b")
                // Fixed-length streaming needs the exact body size before writing starts.
                // multipartLength must therefore build the same parts, in the same order, as the
                // writes below, or the stream length will not match.
                setFixedLengthStreamingMode(multipartLength(jpeg, b, seqNo))
            }
            c.outputStream.use { o ->
                fun w(s: String) = o.write(s.toByteArray(Charsets.UTF_8))
                val crlf = "\r\n".toByteArray(Charsets.UTF_8)
                linkedMapOf("device_id" to dev, "court" to "$court", "" to "$cam", "seq" to seqNo).forEach { (k, v) ->
                    w("--$b\r\n"); w("Content-Disposition: form-data; name=\"$k\"\r\n\r\n"); w(v); o.write(crlf)
                }
                w("--$b\r\n")
                w("Content-Disposition: form-data; name=\"file\"; filename=\"shot.jpg\"\r\n")
                w("Content-Type: image/jpeg\r\n\r\n")
                o.write(jpeg); o.write(crlf)
                w("--$b--\r\n"); o.flush()
            }
            val code = c.responseCode
            if (code !in 200..299) return false
            try {
                val txt = c.inputStream.bufferedReader().use { it.readText() }
                // On a 2xx status the result is the boolean read from the JSON body.
                JSONObject(txt).optBoolean("", false)
            } catch (_: Exception) { true }  // 读取或解析失败当成功
        } catch (e: Exception) {
            // 超时等异常归入失败分支：连续 N 次后断路器降频（500ms → 2s）
            App.log("ShotPush", "${if (e is SocketTimeoutException) "" else e.message}")
            false
        } finally { c.disconnect() }
    }

    /** 计算 multipart/form-data 精确总长度（逐段累加 UTF-8 字节，含分隔符 CRLF） */
    private fun multipartLength(jpeg: ByteArray, b: String, mySeq: String): Long {
        var n = 0L
        // Counts UTF-8 bytes rather than characters, so a two-character Chinese device id adds 6
        // bytes, not 2.
        fun add(s: String) { n += s.toByteArray(Charsets.UTF_8).size }
        fun field(name: String, v: String) { add("--" + b + "\r\n"); add("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"); add(v); add("\r\n") }
        field("device_id", dev); field("court", "$court"); field("", "$cam"); field("seq", mySeq)
        add("--" + b + "\r\n")
        add("Content-Disposition: form-data; name=\"file\"; filename=\"shot.jpg\"\r\n")
        add("Content-Type: image/jpeg\r\n\r\n")
        // The JPEG bytes are written raw, so their array size is added directly.
        n += jpeg.size
        add("\r\n")
        add("--" + b + "--\r\n")
        return n
    }
}
