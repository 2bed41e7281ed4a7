/*
 * Polls a director endpoint on the LAN once per second from a daemon thread and tracks whether its
 * main value names this camera. install stores the trimmed base URL and camera number, resets the
 * seen state and starts pollLoop, and uninstall clears the running flag and interrupts the thread.
 * Each poll passes fetchDirector's result to the change callback, but only when it differs from
 * the last value. It also passes the result to onDirector, which logs selection changes and keeps
 * the current selection in servedCmd.
 */
package com.zalsanix.rec

import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 导播指令的**局域网直连**通道。
 *
 * 本类轮询 GET /recorder/live/director，拿到 main 字段后判断「导播是否选中本机这台
 * 机位」：main 等于本机 cam 编号 → 选中；否则未选中。状态切换时打日志，
 * director 值变化时回调 [onDirectorChange]。
 */
object CosPush {

    private const val PATH_DIRECTOR = "/recorder/live/director"
    private const val POLL_MS = 1_000L
    private const val CONNECT_TIMEOUT = 5_000
    private const val READ_TIMEOUT = 5_000

    private val running = AtomicBoolean(false)
    @Volatile private var base = ""
    @Volatile private var cam = 0
    private var ui: Handler? = null
    private var pollThread: Thread? = null

    /** 最近一次收到的 director 值 */
    @Volatile private var lastDirector: String = ""

    fun lastDirectorSeen(): String = lastDirector

    /**
     * 导播返回 director 变化时回调。
     * 若 [install] 传入了 [Handler]，则在该 Handler 的线程上回调；否则在轮询线程上直接回调。
     */
    var onDirectorChange: ((String) -> Unit)? = null

    val isRunning get() = running.get()

    /**
     * 启动 LAN 轮询。base 为空则不启动。
     * @param baseUrl    轮询目标的 base URL
     * @param camNo      本机机位编号
     * @param uiHandler  把 onDirectorChange 转到 UI 线程
     */
    fun install(baseUrl: String, camNo: Int, uiHandler: Handler?) {
        if (baseUrl.isBlank()) {
            App.log("CosPush", "install skipped: base 为空"); return
        }
        // If the loop is running with the same base (after trailing slashes are trimmed) and the
        // same camera, the call does nothing, so repeated calls do not restart the thread. Any
        // other change tears down the old loop first.
        if (running.get() && base == baseUrl.trimEnd('/') && cam == camNo) return
        uninstall()
        base = baseUrl.trimEnd('/'); cam = camNo; ui = uiHandler
        // Resetting both values makes the first poll after install fire the callback and log the
        // current selection, even if the value has not changed.
        lastDirector = ""; servedCmd = ""
        running.set(true)
        val t = Thread(::pollLoop, "cospush-poll")
        t.isDaemon = true; t.start(); pollThread = t
        App.log("CosPush", "install LAN base=$base cam$cam")
    }

    fun uninstall() {
        running.set(false)
        pollThread?.interrupt(); pollThread = null
        App.log("CosPush", "uninstall")
    }

    @Volatile private var servedCmd = ""  // 已应用的 cam 指令（切换去抖）

    private fun pollLoop() {
        while (running.get()) {
            try {
                val d = fetchDirector()
                if (d != null && d != lastDirector) {
                    lastDirector = d
                    onDirectorChange?.let { cb -> ui?.post { cb(d) } ?: cb(d) }
                }
                // A failed poll counts as main, which never equals a numeric camera string, so an
                // unreachable server reads as not selected. The callback is not fired for
                // failures.
                onDirector(d ?: "main")
            } catch (_: Exception) {}
            // An interrupt from uninstall usually lands in this sleep and ends the loop at once;
            // otherwise the cleared running flag stops the loop at the next check.
            try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { break }
        }
    }

    /**
     * 记录 director 是否选中本机：==本机号 视为开视频推流 / 其他 视为停视频推流，仅在切换时打日志。
     * 同 director 不重复切（幂等）。
     */
    private fun onDirector(d: String) {
        val camCmd = "$cam"
        // Example with cam 3: main 3 sets servedCmd and logs once, and further 3s log nothing.
        // Then main 1 clears servedCmd and logs the stop.
        if (d == camCmd) {
            if (servedCmd != camCmd) {
                servedCmd = camCmd
                App.log("CosPush", "director=本机 cam$cam → 开视频推流")
            }
        } else {
            if (servedCmd == camCmd) {
                servedCmd = ""
                App.log("CosPush", "ℹ️ director=$d → 停视频推流")
            }
        }
    }

    /** GET /recorder/live/director → main 字段；请求或解析失败返 null。 */
    private fun fetchDirector(): String? {
        val conn = try {
            (URL(base + PATH_DIRECTOR).openConnection() as HttpURLConnection)
        } catch (_: Exception) { return null }
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val o = runCatching { org.json.JSONObject(body) }.getOrNull() ?: return null
            // A missing or blank main field also yields main, so only transport, status or JSON
            // failures return null.
            o.optString("main", "main").ifBlank { "main" }
        } catch (_: Exception) { null } finally {
            conn.disconnect()
        }
    }
}
