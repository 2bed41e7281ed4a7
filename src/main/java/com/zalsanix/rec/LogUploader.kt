/*
 * One daemon thread alternates flush and sleep; cursor, seq and lastBeatAt are read and written
 * only from that loop thread, while start and stop only flip running and manage the thread.
 */
package com.zalsanix.rec

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程日志上报：后台线程每 [TICK_MS] 调一次 App.linesSince(cursor) 拉取新日志行，POST 到 [ENDPOINT]。
 *  - 无新行时，距上次上报满 [BEAT_MS] 也发一条空心跳；
 *  - 上报失败不重试，游标照样前进；
 *  - [stateProvider] 返回的键值一并并入上报的 JSON。
 */
object LogUploader {
    private const val ENDPOINT = "https://logs.example/referee-log?token=YOUR_TOKEN"
    private const val APP = "多机位录制"
    private const val TICK_MS = 5_000L
    private const val BEAT_MS = 10_000L
    private const val CONNECT_TIMEOUT = 6_000
    private const val READ_TIMEOUT = 8_000

    /**
     * Volatile so a stop from another thread is seen by the loop's while check.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    private var cursor = 0L
    private var seq = 0
    private var lastBeatAt = 0L

    @Volatile var stateProvider: (() -> Map<String, Any?>)? = null

    fun start() {
        // A repeated start while running creates no second thread.
        if (running) return
        running = true
        thread = Thread({ loop() }, "log-upload").apply { isDaemon = true }.also { it.start() }
    }

    fun stop() {
        running = false
        // Interrupting wakes the sleep, so the loop returns at once instead of waiting up to
        // TICK_MS.
        thread?.interrupt()
        thread = null
    }

    private fun loop() {
        while (running) {
            // A throwing flush is swallowed, so one bad round never ends the loop.
            runCatching { flush() }
            try {
                Thread.sleep(TICK_MS)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun flush() {
        val added = App.linesSince(cursor)
        val lines = added.first
        val now = System.currentTimeMillis()
        // lastBeatAt starts at 0, so the first flush always posts, even with no lines: now - 0 >=
        // 10000.
        val beatDue = now - lastBeatAt >= BEAT_MS
        if (lines.isEmpty() && !beatDue) return // 无新内容且心跳未到，本轮跳过
        // added.second is the cursor to ask from next time.
        cursor = added.second
        lastBeatAt = now

        val body = JSONObject().apply {
            put("ts", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
            // Counts posted bodies from 1.
            put("seq", ++seq)
            put("app", APP)
            put("host", runCatching { Settings.deviceId(App.ctx) }.getOrDefault("?"))
            put("events", JSONArray(lines))
            // Provider entries are put last, so a provider key such as "app" overwrites the value
            // set above.
            runCatching { stateProvider?.invoke() }.getOrNull()?.forEach { (k, v) -> put(k, v) }
        }.toString()
        post(body)
    }

    private fun post(body: String) {
        var opened: HttpURLConnection? = null
        runCatching {
            val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = READ_TIMEOUT
            // Kept outside the block so disconnect still runs if writing or reading the response
            // throws.
            opened = conn
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            conn.responseCode // 触发发送；结果不管，网不通就静默丢这一批、靠下一批/心跳补
        }
        runCatching { opened?.disconnect() }
    }
}
