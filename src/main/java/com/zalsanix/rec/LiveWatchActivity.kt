/*
 * Lets a viewer open a recorded stream by scanning a code or typing a stream code and a date. The
 * code first probes the playlist for the typed date, then for yesterday. A playlist with an end
 * marker plays as replay; any other found playlist plays as live. Probes run on a background
 * executor and report back on the UI thread, where the date list held in watchDates decides
 * whether a result still counts. When no date matches, a handler retries the probes every 4
 * seconds, and playback errors replay the current URL after 2 seconds.
 */
package com.zalsanix.rec

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 直播/回放合一观看页。
 * 扫码或填入 直播码(dev)+日期 → 探测 index.m3u8 → 有 #EXT-X-ENDLIST 按回放，
 * 否则直播；ExoPlayer 边下边播，播放出错自动重连。
 */
class LiveWatchActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var edtDev: EditText
    private lateinit var edtDate: EditText
    private lateinit var statusText: TextView
    /**
     * Built on the first play call and reused by later ones; onDestroy releases it and sets it
     * back to null.
     */
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the blocking probes one at a time, off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the one pending not-found retry, so scheduleRetry and play can cancel it before it
     * runs.
     */
    private var retryRunnable: Runnable? = null
    /**
     * The URL that the error listener replays when it reconnects.
     */
    private var currentUrl: String? = null
    /** The date list of the latest startWatch; a probe chain of an earlier list stops at its next step. */
    private var watchDates: List<String>? = null

    private val COS_BASE = "https://media-bucket.example"

    /**
     * A cancelled scan gives null contents and leaves the form unchanged.
     */
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@registerForActivityResult
        val dev = parseDev(raw)
        if (dev != null) {
            edtDev.setText(dev)
            startWatch()
        } else {
            Toast.makeText(this, "未识别到直播码(dev)", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_watch)

        playerView = findViewById(R.id.playerView)
        edtDev = findViewById(R.id.edtDev)
        edtDate = findViewById(R.id.edtDate)
        statusText = findViewById(R.id.statusText)

        edtDate.setText(todayStr())   // 日期默认今天

        findViewById<Button>(R.id.btnWatch).setOnClickListener { startWatch() }
        findViewById<Button>(R.id.btnScan).setOnClickListener {
            val opt = ScanOptions()
                .setPrompt("扫描录制端的「直播二维码」")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
            scanLauncher.launch(opt)
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }

        // 自动续看：有上次看过的直播码 → 填入并自动开始
        lastDev()?.takeIf { it.isNotBlank() }?.let {
            edtDev.setText(it)
            lastDate()?.takeIf { d -> d.isNotBlank() }?.let { d -> edtDate.setText(d) }
            startWatch()
        }
        // 外部传入直播码：优先于上次记忆
        intent.getStringExtra("dev")?.takeIf { it.isNotBlank() }?.let {
            edtDev.setText(it)
            startWatch()
        }
    }

    private fun lastDev(): String? =
        getSharedPreferences("livewatch_prefs", MODE_PRIVATE).getString("last_dev", null)?.takeIf { it.isNotBlank() }
    private fun lastDate(): String? =
        getSharedPreferences("livewatch_prefs", MODE_PRIVATE).getString("last_date", null)
    private fun saveLast(dev: String, date: String) {
        getSharedPreferences("livewatch_prefs", MODE_PRIVATE).edit()
            .putString("last_dev", dev).putString("last_date", date).apply()
    }

    /** 从二维码文本里取 dev 参数；没有 dev 参数时整段文本当直播码 */
    private fun parseDev(raw: String): String? {
        val s = raw.trim()
        // For example, "a?dev=abc12&t=1" yields "abc12", because the value ends at the first '&'
        // or whitespace.
        Regex("dev=([^&\\s]+)").find(s)?.let { return it.groupValues[1] }
        return s.ifBlank { null }
    }

    private fun todayStr(): String =
        java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().time)

    private fun yestStr(): String {
        // Subtracting one day through Calendar rolls across month and year boundaries.
        val c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, -1)
        return java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(c.time)
    }

    /** 跨天场景：先试输入日期，不行再试昨天 */
    private fun startWatch() {
        val dev = edtDev.text.toString().trim()
        if (dev.isEmpty()) { Toast.makeText(this, "请输入直播码(dev)", Toast.LENGTH_SHORT).show(); return }
        var date = edtDate.text.toString().trim()
        // Only the length is checked, so "123" falls back to today, while any 8-character text is
        // used as it is.
        if (date.length != 8) date = todayStr()
        statusText.text = "连接中…"
        // distinct() leaves a single probe when the typed date is already yesterday. The new list
        // object also becomes the marker for this probe chain.
        tryDates(dev, listOf(date, yestStr()).distinct().also { watchDates = it })
    }

    private fun tryDates(dev: String, dates: List<String>, idx: Int = 0) {
        if (idx >= dates.size) {
            statusText.text = "未找到直播（确认直播码与日期）"
            // After every date fails, the whole list is probed again from the first date every 4
            // seconds, until play() or a later startWatch cancels it or the activity is destroyed.
            scheduleRetry(dev, dates)
            return
        }
        val date = dates[idx]
        val url = "$COS_BASE/recordings/live/$date/$dev/index.m3u8"
        executor.execute {
            // The network request blocks here on the executor thread, never on the UI thread.
            val (exists, vod) = probeM3u8(url)
            runOnUiThread {
                // A closed page, or a probe chain that a later startWatch replaced, stops here.
                if (isDestroyed || dates !== watchDates) return@runOnUiThread
                if (exists) {
                    statusText.text = if (vod) "⏯ 回放" else "🔴 直播中"
                    // Saving the working pair lets the next onCreate fill the form and start
                    // watching without a scan.
                    saveLast(dev, date)               // 记住,下次打开免扫码
                    play(url)
                } else {
                    tryDates(dev, dates, idx + 1)
                }
            }
        }
    }

    /** 拉一下 m3u8：返回 (是否存在, 是否含 #EXT-X-ENDLIST→回放) */
    private fun probeM3u8(urlStr: String): Pair<Boolean, Boolean> {
        // A non-200 status and any exception both return (false, false). A network failure is
        // therefore treated like a missing playlist, and the chain moves on to the next date.
        return try {
            val c = URL(urlStr).openConnection() as HttpURLConnection
            c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 8000
            val code = c.responseCode
            if (code != 200) { c.disconnect(); return false to false }
            val body = c.inputStream.bufferedReader().use { it.readText() }
            (true to body.contains("#EXT-X-ENDLIST"))
        } catch (e: Exception) {
            false to false
        }
    }

    /** 未找到直播：4秒后重试探测，无需手动反复点 */
    private fun scheduleRetry(dev: String, dates: List<String>) {
        // Cancelling the earlier runnable keeps at most one retry pending at a time.
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable { tryDates(dev, dates) }
        handler.postDelayed(retryRunnable!!, 4000)
    }

    private fun play(url: String) {
        // Once a playlist is found, a pending not-found retry must not start probing again.
        retryRunnable?.let { handler.removeCallbacks(it) }
        currentUrl = url
        if (player == null) {
            player = ExoPlayer.Builder(this).build().also { p ->
                playerView.player = p
                p.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        statusText.text = "重连中…"
                        // This reads currentUrl when it runs, so a later play call changes what
                        // gets reconnected.
                        handler.postDelayed({ currentUrl?.let { play(it) } }, 2000)
                    }
                })
            }
        }
        val dsFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
        val source = HlsMediaSource.Factory(dsFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        // Passing true resets the position, and seekToDefaultPosition then starts a live stream at
        // its default live position rather than a stale offset.
        player!!.setMediaSource(source, true)
        player!!.prepare()
        player!!.seekToDefaultPosition()
        player!!.playWhenReady = true
    }

    /**
     * pause() clears playWhenReady, so playback starts again only when play runs again.
     */
    override fun onPause() { super.onPause(); player?.pause() }
    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending retry and any pending reconnect.
        handler.removeCallbacksAndMessages(null)
        player?.release(); player = null
        // A probe that is already running still finishes, but its UI callback returns early
        // through the isDestroyed check.
        executor.shutdown()
    }
}
