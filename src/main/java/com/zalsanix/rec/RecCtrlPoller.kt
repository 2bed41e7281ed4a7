/*
 * Polls a backend every two seconds on a daemon thread for this court's control state, and turns
 * changes in that state into recording commands that run on the main thread. start() stores the
 * application context and launches loop(), which calls pollOnce() over and over. Each pollOnce()
 * reads Settings, reports the recording and failure flags through fetchPollState(), then compares
 * the gate, match, session and action fields with the values kept from the previous poll, so a
 * callback fires when a field changes. stop() ends the loop and clears most of that kept state.
 * setAction() separately posts a local start/stop/idle action on its own short-lived thread.
 */
package com.zalsanix.rec

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 轮询后端 GET /reconline/phone/poll 拿当前场地状态，
 * 裁判端下发 start/stop 时触发手机开录/停录。
 *
 * 侧线机 block=sideline&cam=N，直播机 block=live；venue/court 取 Settings。
 *
 * 自检/容错（都写进 logcat「RecCtrl」）：
 *  • start 后超过 10 秒本机仍未录起来 → 标 failed，之后轮询带 fail=1 上报；录起来或指令变化即清。
 *  • gate 为“裁判端离线”且本机仍在录 → onCommand("stop") 强制停录。
 */
object RecCtrlPoller {
    private const val POLL_MS = 2000L     // 轮询间隔
    private const val FAIL_AFTER_MS = 10_000L // start 后超过此时长仍未录起来则上报 fail
    private const val BLOCK_LIVE = "live"
    private const val BLOCK_SIDE = "sideline"
    // 轮询地址（GET 读状态）
    private const val POLL_URL = "https://api.example/reconline/phone/poll"
    // 本机上报 start/stop/idle 动作的接口（POST，参数带在 URL 上）
    private const val SET_ACTION_URL = "https://api.example/reconline/phone/set_action"
    private const val PHONE_ACTION_TOKEN = "YOUR_PHONE_ACTION_TOKEN"

    /**
     * Callbacks are posted through this main-looper handler, so onCommand, onMatch and onSession
     * run on the UI thread, not on the poll thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var thread: Thread? = null
    @Volatile private var running = false
    /**
     * Reset to empty whenever the gate is not ok, so when the gate returns to ok the current
     * action counts as new and a "start" is dispatched again.
     */
    private var lastAction = ""
    @Volatile private var gateReason = ""
    @Volatile private var lastMatch = ""               // 上一次裁判指派的对阵
    private var startAt = 0L                           // 收到 start 的时刻（开始计10s无法启动）
    @Volatile private var failed = false               // 本次 start 是否已判定无法启动

    // 指令派发：start / stop
    @Volatile var onCommand: ((String) -> Unit)? = null
    // 对阵变化时回调 (match)
    @Volatile var onMatch: ((String) -> Unit)? = null
    // 场次控制指令：(session_cmd, session_seq)
    @Volatile var onSession: ((String, Int) -> Unit)? = null
    /**
     * stop() does not reset this, so a sequence handled before a restart is still ignored
     * afterwards.
     */
    @Volatile private var lastSessionSeq = 0
    // 本机当前是否在录
    @Volatile var isRecording: (() -> Boolean)? = null
    // 取本机设备码；为空则用 Settings 的 deviceId
    @Volatile var deviceCode: (() -> String?)? = null

    /** 当前 gate 状态 */
    fun gate(): String = gateReason

    /**
     * The running flag makes repeated calls no-ops until stop(). ctxRef is set before the thread
     * starts, so the first poll can read it.
     */
    fun start(c: Context) {
        if (running) return
        ctxRef = c.applicationContext
        running = true
        val t = Thread({ loop() }, "recctrl-poll")
        t.isDaemon = true
        t.start()
        thread = t
        val modeName = if (Settings.mode(c) == Settings.MODE_MAIN) BLOCK_LIVE else BLOCK_SIDE
        App.log("RecCtrl", "poller started -> $POLL_URL (block=$modeName)")
    }

    /**
     * interrupt() wakes the thread from its sleep so loop() breaks at once. The thread is not
     * joined, so a poll already in flight can still finish and post callbacks.
     */
    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
        lastAction = ""; startAt = 0L; failed = false; gateReason = ""
        lastMatch = ""
    }

    private var ctxRef: Context? = null

    /**
     * The first poll runs at once because the sleep comes after it. Any error from a poll is
     * logged and the loop goes on; only an interrupted sleep or running turning false ends it.
     */
    private fun loop() {
        while (running) {
            try { pollOnce() } catch (e: Throwable) { App.log("RecCtrl", "poll err: ${e.message}") }
            try { Thread.sleep(POLL_MS) } catch (e: InterruptedException) { break }
        }
    }

    /** GET 轮询地址读状态（超时 5s）。返回 JSONObject，非 2xx 返回 null。侧线机带 cam=N。
     *  device=设备码，rec=当前录制态(1/0)，fail=start 失败(1/0)。 */
    private fun fetchPollState(venueId: Int, courtNo: Int, dev: String, rec: Boolean, fail: Boolean, blk: String, camNo: Int): JSONObject? {
        // Example: sideline, venue 3, court 2, cam 1, device "A B", not recording gives
        // ?block=sideline&venue_id=3&court=2&cam=1&device=A+B&rec=0&fail=0.
        val sb = StringBuilder("$POLL_URL?block=").append(blk)
            .append("&venue_id=").append(venueId)
            .append("&court=").append(courtNo)
        if (blk == BLOCK_SIDE) sb.append("&cam=").append(camNo) // 直播机不传 cam
        sb.append("&device=").append(URLEncoder.encode(dev, "UTF-8"))
            .append("&rec=").append(if (rec) 1 else 0)
            .append("&fail=").append(if (fail) 1 else 0)
        val u = URL(sb.toString())
        val conn = u.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            val code = conn.responseCode
            // A non-2xx status returns null before any body is read; the finally block disconnects
            // on every path, including exceptions.
            if (code !in 200..299) return null
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } finally { conn.disconnect() }
    }

    private fun pollOnce() {
        // Polls do nothing until start() has stored a context.
        val c = ctxRef ?: return
        // 侧线机 block=sideline&cam=N，直播机 block=live、cam=0。
        val isLive = Settings.mode(c) == Settings.MODE_MAIN
        val blk = if (isLive) BLOCK_LIVE else BLOCK_SIDE
        val camNo = if (isLive) 0 else Settings.camNo(c)
        val courtNo = Settings.courtNo(c)
        val venueId = Settings.venueId(c)
        val nowRec = isRecording?.invoke() == true          // 当前录制态，作为 rec 上报
        val now = System.currentTimeMillis()
        // 指令已不是 start，或本机已录起来 → 清掉本地 failed。
        if (failed && (lastAction != "start" || nowRec)) { failed = false; startAt = 0L }
        // start 超过 FAIL_AFTER_MS 仍未录起来 → failed=true（之后持续上报 fail=1）
        if (lastAction == "start" && !failed && !nowRec && startAt > 0 && (now - startAt) > FAIL_AFTER_MS) {
            failed = true
            App.log("RecCtrl", "start failed: ${FAIL_AFTER_MS}ms 仍未录起来 → 上报 error")
        }
        val dev = deviceCode?.invoke() ?: Settings.deviceId(c)
        val data = fetchPollState(venueId, courtNo, dev, nowRec, failed, blk, camNo)
        if (data == null) {
            App.log("RecCtrl", "poll fail: 连不上 124 后端（${POLL_URL}）")
            return
        }
        if (!data.optBoolean("ok", false)) {
            App.log("RecCtrl", "poll err: ${data.optString("err")}"); return
        }
        val gate = data.optString("gate", "")
        val action = data.optString("action", "idle")

        // While the gate is not ok, the match, session and action fields are skipped; the reason
        // is logged only when it changes.
        if (gate != "ok") {
            if (gate != gateReason) {
                gateReason = gate
                App.log("RecCtrl", "manual mode: $gate（不听裁判端指令）")
            }
            // “裁判端离线”时若手机仍在录 → 停录并清 fail。
            if (gate.startsWith("裁判端离线") && nowRec) {
                failed = false; startAt = 0L
                App.log("RecCtrl", "referee offline → force stop recording")
                ui.post { onCommand?.invoke("stop") }
            }
            lastAction = ""
            return
        }
        // gateReason starts empty, so the first ok poll logs this once.
        if (gateReason != "ok") {
            gateReason = "ok"
            App.log("RecCtrl", "obey referee: venue=$venueId court=$courtNo")
        }
        // 对阵信息
        val match = data.optString("match", "")
        // A blank match clears lastMatch without a callback, so the same match showing up again
        // fires onMatch again.
        if (match.isNotBlank()) {
            if (match != lastMatch) {
                lastMatch = match
                ui.post { onMatch?.invoke(match) }
            }
        } else if (lastMatch.isNotBlank()) {
            lastMatch = ""
        }
        // 场次控制指令（开始/结束场次；session_seq 去重，每命令只响应一次）
        val sessionCmd = data.optString("session_cmd", "")
        val sessionSeq = data.optInt("session_seq", 0)
        // A missing or zero sequence is ignored, and so is a repeat of the last handled one; the
        // sequence is recorded only when the command is start or stop.
        if (sessionSeq > 0 && sessionSeq != lastSessionSeq && (sessionCmd == "start" || sessionCmd == "stop") && gate == "ok") {
            lastSessionSeq = sessionSeq
            ui.post { onSession?.invoke(sessionCmd, sessionSeq) }
        }

        // Only a change dispatches. Other values such as idle just update lastAction and leave
        // startAt alone; start, start, idle, start sends start twice.
        if (action != lastAction) {
            lastAction = action
            when (action) {
                "start" -> { startAt = now; ui.post { onCommand?.invoke("start") } }
                "stop"  -> { startAt = 0L; ui.post { onCommand?.invoke("stop") } }
            }
        }
    }

    /** 在后台线程向 set_action 上报动作（start/stop/idle），并记录 HTTP 结果。 */
    fun setAction(c: Context, action: String) {
        // The action is checked before any thread is created, so a bad value never reaches the
        // network.
        if (action !in setOf("start", "stop", "idle")) { App.log("RecCtrl", "setAction ignored: bad action=$action"); return }
        val t = Thread({
            try {
                val isLive = Settings.mode(c) == Settings.MODE_MAIN
                val blk = if (isLive) BLOCK_LIVE else BLOCK_SIDE
                val camNo = if (isLive) 0 else Settings.camNo(c)
                val courtNo = Settings.courtNo(c)
                val venueId = Settings.venueId(c)
                val dev = deviceCode?.invoke() ?: Settings.deviceId(c)
                // Unlike polling, cam is always sent, as 0 for the live block; every parameter
                // rides in the query string and the POST has no body.
                val u = URL(
                    "$SET_ACTION_URL?block=$blk&venue_id=$venueId&court=$courtNo&cam=$camNo&device=" +
                        "${URLEncoder.encode(dev, "UTF-8")}&action=${action}&token=${PHONE_ACTION_TOKEN}")
                val conn = u.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val code = conn.responseCode
                // For an error status, reading inputStream throws, so the errorStream body is read
                // instead, or "" if there is none.
                val body = try { conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (e: Exception) { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "" }
                conn.disconnect()
                App.log("RecCtrl", "setAction($action) -> HTTP $code $body")
            } catch (e: Throwable) { App.log("RecCtrl", "setAction($action) err: ${e.message}") }
        }, "recctrl-setaction")
        t.isDaemon = true
        t.start()
    }
}
