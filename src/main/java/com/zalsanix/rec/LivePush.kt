/*
 * Uploads finished recording segments to a configured server as HTTP multipart POSTs, one at a
 * time, on a single background daemon thread. submit puts each segment into a bounded queue that
 * drops its oldest entry when full. The worker thread created by start takes items in order and
 * hands each to pushOne, which retries post and updates the shared success and failure counters. A
 * successful reply may carry a command string, which is posted through the Handler together with a
 * status line; a failure posts its reason instead. Segments are queued only after start and while
 * setVideoEnabled(true) is in effect.
 */
package com.zalsanix.rec

import android.os.Handler
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 录屏推流：本机分段通过 HTTP 上报到裁判端 [Cfg.base]。
 *
 * 单只常驻 daemon 上传线程消费有界队列（容量 QUEUE_CAP，满了丢最老），
 * 调用方只 offer 不阻塞。
 */
object LivePush {
    // ===== 可调参数 =====
    private const val CONNECT_TIMEOUT = 5_000
    private const val READ_TIMEOUT = 15_000
    /**
     * With 2, a failing segment is tried, waits 300 ms once, then tried a final time before it
     * counts as failed.
     */
    private const val MAX_ATTEMPTS = 2       // 单片最多尝试次数（含首发）
    private const val QUEUE_CAP = 8          // 有界队列容量，满了丢最老
    private const val PATH = "/recorder/live/seg"
    private const val SOURCE_TYPE = "reclean"

    data class Cfg(
        val base: String,        // 裁判端 http://ip:port，不带路径
        val deviceId: String,
        val court: Int,
        val cam: Int,
        val keepLocal: Int,      // 上报后本地留最近几片(0=不删,>0 只留最新 N 个)
        val token: String = "",  // 上传 token（空=不带）
    )

    private data class Item(val file: File, val seq: Int, val durMs: Long)

    /**
     * Read only by start's equality check; the worker uses the Cfg captured when it was created,
     * so an upload in flight keeps its own session's settings.
     */
    private var cfg: Cfg? = null
    private val queue = ArrayBlockingQueue<Item>(QUEUE_CAP)
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    private var ui: Handler? = null
    /**
     * These are atomic because the worker increments them while stats may read them from other
     * threads; only start resets them.
     */
    private val sent = AtomicInteger(0)
    private val fail = AtomicInteger(0)
    // 调用时返回本机当前是否在录像，随每片以 rec 字段上报。
    var recState: (() -> Boolean)? = null
    // 可选：回传一行简短人类可读状态（给 UI 显示用）。
    var onState: ((String) -> Unit)? = null
    // 可选：裁判端回 cmd 时在主线程分发。
    var onCommand: ((String) -> Unit)? = null
    // 是否上报视频分段；false 时 submit 直接丢弃。
    private val videoEnabled = AtomicBoolean(false)

    fun stats(): Pair<Int, Int> = sent.get() to fail.get()
    val isRunning: Boolean get() = running.get()

    fun start(c: Cfg, uiHandler: Handler?) {
        // Cfg is a data class, so equality compares every field: a repeat start with identical
        // settings is a no-op, while any change restarts the worker and zeroes the counters.
        if (running.get() && cfg == c) return
        // stop also nulls recState, so a caller must assign recState after start or each segment
        // reports rec as 0.
        stop()
        cfg = c; ui = uiHandler
        // 全新会话：清零计数 + 清空旧队列（上一段的积压无意义、别串到这一段）
        sent.set(0); fail.set(0); queue.clear()
        running.set(true)
        worker = Thread({
            while (running.get()) {
                val item = try { queue.take() } catch (e: InterruptedException) { break }  // 阻塞取，stop() 里 interrupt 能立刻醒来退出
                // Checked again because an item can be taken just as stop clears running; that
                // item is then dropped, not uploaded.
                if (!running.get()) break
                pushOne(c, item)
            }
        }, "livepush").apply { isDaemon = true; start() }
        App.log("LivePush", "start base=${c.base} court=${c.court}${c.cam} keep=${c.keepLocal}")
    }

    fun stop() {
        running.set(false)
        worker?.interrupt()   // 中断阻塞的 queue.take()，使上传线程立刻退出
        worker = null
        queue.clear()
        recState = null      // 停推流同时撤掉录像状态回调
        App.log("LivePush", "stop sent=${sent.get()} fail=${fail.get()}")
    }

    /** 切片完成后投递。有界队列：未开推流则早退；队满丢最老保最新。 */
    fun submit(file: File, seq: Int, durMs: Long) {
        // Segments whose file is already gone are ignored, so the worker never opens a missing
        // file.
        if (!running.get() || !file.exists()) return
        // 视频上报闸门关闭时不投递
        if (!videoEnabled.get()) return
        // offer fails only when all 8 slots are full; poll then removes the head, which is the
        // oldest segment, making room for the newest.
        if (!queue.offer(Item(file, seq, durMs))) { queue.poll(); queue.offer(Item(file, seq, durMs)) }
    }

    /** 打开/关闭视频分段上报（submit 据此决定投不投递）。 */
    fun setVideoEnabled(on: Boolean) {
        // getAndSet returns the old value, so repeating the current setting neither clears the
        // queue nor logs.
        if (videoEnabled.getAndSet(on) != on) {
            if (!on) queue.clear()          // 关闭时清空积压
            App.log("LivePush", "" + (if (on) "开启（裁判放大本路）" else "关闭（只发上墙截图）"))
        }
    }
    val isVideoEnabled: Boolean get() = videoEnabled.get()

    // ----- 核心：单片上传 + 短重试，失败只计数并回报原因 -----
    private fun pushOne(c: Cfg, item: Item) {
        var lastErr = ""
        for (attempt in 0 until MAX_ATTEMPTS) {
            // Checked on every attempt so that stop ends the retry loop without another request.
            if (!running.get()) return
            val res = post(c, item)
            if (res.first) {                       // ok
                sent.incrementAndGet()
                // Both posts run on the Handler's thread, command first; if no Handler was given,
                // neither the command nor the status is delivered.
                if (res.third.isNotBlank()) ui?.post { onCommand?.invoke(res.third) }  // 裁判回的 cmd → 主线程处理
                ui?.post { onState?.invoke("推流中 · 已推 ${sent.get()}") }
                // Trimming happens only after a successful upload, in the directory holding the
                // uploaded segment.
                if (c.keepLocal > 0) trimRecent(item.file.parentFile, c.keepLocal)
                return
            }
            lastErr = res.second
            if (attempt < MAX_ATTEMPTS - 1) {
                // Delay grows with the attempt: 300 ms after the first try, 600 ms after a second
                // if MAX_ATTEMPTS were raised. An interrupt from stop returns without counting a
                // failure.
                try { Thread.sleep(300L * (attempt + 1)) } catch (e: InterruptedException) { return }
            }
        }
        // Counted once per segment, not once per attempt.
        fail.incrementAndGet()
        App.log("LivePush", "fail seq=${item.seq}: $lastErr")
        ui?.post { onState?.invoke(lastErr) }   // 失败时直接显示原因
    }

    /** 返回 Triple(是否成功, 失败原因, 裁判回的cmd)。cmd 仅成功时可能非空。 */
    private fun post(c: Cfg, item: Item): Triple<Boolean, String, String> {
        val url = "${c.base.trimEnd(*charArrayOf())}$PATH" +
            if (c.token.isBlank()) "" else "?k=" + URLEncoder.encode(c.token, "UTF-8")  // token 放在 query 里
        // The same boundary string must be used both for the length calculation and for the body
        // written below.
        val boundary = "----reclean${System.currentTimeMillis()}"
        // An ordered map, so fields are written in the order listed, one form part each.
        val meta = linkedMapOf(
            "device_id" to c.deviceId,
            "court" to c.court.toString(),
            "" to c.cam.toString(),
            "seq" to item.seq.toString(),
            "duration" to String.format(Locale.US, "", item.durMs / 1000.0),
            "source_type" to SOURCE_TYPE,
            "rec" to (if (recState?.invoke() == true) "1" else "0"),  // 本机录像状态
        )
        val conn = try { URL(url).openConnection() as HttpURLConnection } catch (e: Exception) { return Triple(false, describe(e), "") }
        return try {
            conn.apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = CONNECT_TIMEOUT; readTimeout = READ_TIMEOUT
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // Fixed-length streaming sends the file without buffering it in memory, but the
                // declared length must equal the bytes written exactly; any change to the writes
                // below must be mirrored in multipartLength.
                setFixedLengthStreamingMode(multipartLength(item.file, meta, boundary))
            }
            conn.outputStream.use { os ->
                val crlf = "\r\n".toByteArray()
                for ((k, v) in meta) {
                    os.writeUtf8("--$boundary\r\n")
                    os.writeUtf8("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
                    os.writeUtf8(v); os.write(crlf)
                }
                os.writeUtf8("--$boundary\r\n")
                os.writeUtf8("Content-Disposition: form-data; name=\"file\"; filename=\"${item.file.name}\"\r\n")
                os.writeUtf8("Content-Type: video/mp4\r\n\r\n")
                item.file.inputStream().use { it.copyTo(os) }
                os.write(crlf)
                os.writeUtf8("--$boundary--\r\n")
                os.flush()
            }
            // Reading the status code completes the request and waits for the reply, bounded by
            // READ_TIMEOUT.
            val code = conn.responseCode                 // 触发请求
            // HttpURLConnection throws on inputStream for error statuses, so the body is then read
            // from errorStream, or left empty if that is null.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } }
                       catch (e: Exception) { conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "" }
            // A 2xx status alone is not success: the body must also parse as JSON and pass the
            // flag check below.
            if (code in 200..299) {
                val j = runCatching { JSONObject(body) }.getOrNull()
                if (j != null && j.optBoolean("", false)) {
                    // 回送的 cmd → 主线程分发
                    var cmd = j.optString("cmd", "").trim()
                    // 回放指令附带两个额外字段，拼在 cmd 后面
                    if (cmd.startsWith("replay_start")) {
                        val tail = j.optString("", "").trim()
                        val video = j.optString("", "").trim()
                        val sb = StringBuilder(cmd)
                        if (tail.isNotBlank()) sb.append("").append(tail)
                        if (video.isNotBlank()) sb.append("").append(video)
                        cmd = sb.toString()
                    }
                    Triple(true, "", cmd)
                }
                else Triple(false, j?.optString("error")?.ifBlank { "" } ?: "", "")
            } else Triple(false, "HTTP $code", "")
        } catch (e: Exception) {
            Triple(false, describe(e), "")
        } finally {
            conn.disconnect()
        }
    }

    private fun OutputStream.writeUtf8(s: String) = write(s.toByteArray(Charsets.UTF_8))

    private fun multipartLength(file: File, meta: Map<String, String>, boundary: String): Long {
        // Counts UTF-8 bytes, not characters, because values and file names may hold non-ASCII
        // text; one Chinese character is 3 bytes.
        fun utf8Len(s: String) = s.toByteArray(Charsets.UTF_8).size.toLong()
        var length = 0L
        for ((k, v) in meta) {
            length += utf8Len("--$boundary\r\n")
            length += utf8Len("Content-Disposition: form-data; name=\"$k\"\r\n\r\n")
            // The 2 extra bytes are the CRLF written after each value.
            length += utf8Len(v) + 2L
        }
        length += utf8Len("--$boundary\r\n")
        length += utf8Len("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
        length += utf8Len("Content-Type: video/mp4\r\n\r\n")
        // File bytes plus the CRLF written after them.
        length += file.length() + 2L
        length += utf8Len("--$boundary--\r\n")
        return length
    }

    /**
     * 删掉该目录下最旧的分段，只留最新 keep 个；出错只记日志。
     */
    private fun trimRecent(dir: File?, keep: Int) {
        if (dir == null || keep <= 0) return
        runCatching {
            val segs = dir.listFiles { f -> f.isFile && f.name.startsWith("") && f.name.endsWith("") }
                ?.toMutableList() ?: return
            if (segs.size <= keep) return
            // Sorted ascending by the number parsed from each name; names that do not parse sort
            // as Int.MAX_VALUE and are therefore deleted last. With 5 segments and keep 3, the 2
            // lowest-numbered are removed.
            segs.sortBy { it.name.removePrefix("").removeSuffix("").toIntOrNull() ?: Int.MAX_VALUE }
            // Each delete is guarded on its own, so one failure does not stop the rest.
            for (i in 0 until segs.size - keep) runCatching { segs[i].delete() }
            // Logs how many deletions were attempted, whether or not each one succeeded.
            App.log("LivePush", "trim ${segs.size - keep} old slice(s) in ${dir.name}")
        }.onFailure { App.logError("LivePush.trim", it) }
    }

    /** 把网络异常翻成可读原因 */
    private fun describe(e: Exception): String = when (e) {
        is SocketTimeoutException -> ""
        is ConnectException -> "连不上（地址/端口不对，或裁判端没开）"
        is UnknownHostException -> ""
        else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }
}
