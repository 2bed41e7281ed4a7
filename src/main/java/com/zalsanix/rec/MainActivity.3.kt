package com.zalsanix.rec

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL

// This file is an excerpt of the MainActivity class. It covers the netfront and side-camera
// streams, fullscreen and zoom switching, and the log uploader setup. Members used here
// but declared in other parts of the class:
//   private fun applyNetfrontSize()
//   private fun netfrontBase(): String
//   private fun applyTransform()
class MainActivity : AppCompatActivity() {
    companion object

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var b: ActivityMainBinding
    private var params = RecParams()
    private var rec: SliceRecorder? = null
    @Volatile private var pushBase: String = ""
    private var nfMjpeg: NetfrontMjpeg? = null
    private var nfFbN = 0
    @Volatile private var nfIdx = 1
    private val nfFullExit = Runnable { setNetfrontFullscreen(false) }
    private var nfFull = false
    private var sideMjpeg: NetfrontMjpeg? = null
    private var sideH264: SideH264? = null
    @Volatile private var fullGen = 0
    private val judgeZoomExit = Runnable { setJudgeZoom(false) }
    @Volatile private var judgeZoom = false
    @Volatile private var sideCam = 0
    private val sideZoomExit = Runnable { setLiveSideZoom(0) }
    private var sideLeft = 0
    private val SIDE_ZOOM_SEC = 10
    // 每秒刷新场边查看倒计时
    private val sideTick: Runnable = object : Runnable {
        override fun run() {
            // sideTick only updates the label. sideZoomExit, posted for SIDE_ZOOM_SEC seconds,
            // performs the actual exit.
            if (sideCam == 0 || sideLeft <= 0) return
            sideLeft--
            try { b.tvSideTip.text = "裁判正在查看 场边$sideCam（${sideLeft}s）" } catch (t: Throwable) {}
            if (sideLeft > 0) ui.postDelayed(this, 1000L)
        }
    }
    private var sideThread: Thread? = null
    private var sideRun = false
    private var recording = false
    private val nfBad = mutableSetOf<Int>()
    private var nfWatchdog: Runnable? = null

    private fun restartNetfrontMjpeg() {
        // The netfront overlay is only composed when burnNetfront is on and mode is 0.
        if (!Settings.burnNetfront(this)) return
        if (Settings.mode(this) != 0) return
        val base = netfrontBase()
        if (base.isEmpty()) { App.log("Main", "网前合成失败：裁判端地址为空"); return }
        // 已记为没帧的 idx 回退到 i=1
        val idx = if (nfIdx == 1 || !nfBad.contains(nfIdx)) nfIdx else 1
        nfMjpeg?.stop()
        val s = NetfrontMjpeg { msg -> App.log("Main", msg) }
        val fbN = nfFbN
        // nfFbN counts frames across all streams and is never reset. This logs at frames 1, 601,
        // 1201 and so on.
        s.onFrame = { bmp -> val n = nfFbN++
            if (n % 600 == 1) App.log("Main", "onFrame ${bmp.width}x${bmp.height} rec=${rec != null}")
            rec?.setNetfrontFrame(bmp) }
        nfMjpeg = s
        s.start(base, idx)
        App.log("Main", "netfront mjpeg start i=${idx}（合成进主流）")
        // 2.5 秒内 0 帧 → 记住坏的 idx，改用 i=1 重连
        ui.removeCallbacks(nfWatchdog)
        if (idx != 1) {
            // The watchdog fires only if this is still the live stream and the shared frame
            // counter has not moved since fbN was captured before start.
            val r = Runnable { if (nfMjpeg === s && nfFbN == fbN) {
                App.log("Main", "网前 i=${idx} 2.5 秒 0 帧（裁判端这路没采集卡）→ 记住并改用 i=1")
                // The recursive restart ends because idx is now in nfBad and resolves to 1.
                nfBad.add(idx); restartNetfrontMjpeg() } }
            nfWatchdog = r
            ui.postDelayed(r, 2500)
        }
    }

    private fun stopNetfrontMjpeg() {
        ui.removeCallbacks(nfWatchdog)
        // Clearing nfBad means the next start tries previously silent indices again.
        nfMjpeg?.stop(); nfMjpeg = null; nfBad.clear()
        try { rec?.setNetfrontFrame(null) } catch (t: Throwable) {}
    }

    private fun toggleNetfrontFullscreen() {
        if (b.ivNetfront.visibility != View.VISIBLE) return
        setNetfrontFullscreen(!nfFull)
    }

    /** 网前画面全屏/恢复右下角小窗；全屏 10 秒后自动退出。 */
    private fun setNetfrontFullscreen(full: Boolean) {
        // An unchanged state returns early, so the running 10-second exit timer is not reset.
        if (nfFull == full) return
        nfFull = full
        ui.removeCallbacks(nfFullExit)
        try {
            val d = resources.displayMetrics.density
            val lp = b.ivNetfront.layoutParams as FrameLayout.LayoutParams
            if (full) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                lp.gravity = android.view.Gravity.CENTER
                lp.setMargins(0, 0, 0, 0)
                b.ivNetfront.setBackgroundColor(0xFF000000.toInt())
                b.ivNetfront.layoutParams = lp
                Toast.makeText(this, "点击画面返回（10 秒自动退出）",
                    Toast.LENGTH_SHORT).show()
                ui.postDelayed(nfFullExit, 10000L)
                App.log("Main", "netfront fullscreen ON (idx=${nfIdx})")
            } else {
                lp.gravity = android.view.Gravity.END or android.view.Gravity.BOTTOM
                // The small-window margin is 10 dp; at density 3.0 it is 30 px.
                val m = (10 * d).toInt(); lp.setMargins(0, 0, m, m)
                // 0xB3 alpha is about 70% opaque black, while fullscreen uses fully opaque black.
                b.ivNetfront.setBackgroundColor(0xB3000000.toInt())
                b.ivNetfront.layoutParams = lp
                applyNetfrontSize()
                App.log("Main", "netfront fullscreen OFF")
            }
        } catch (t: Throwable) {}
    }

    // 导播指向 cam<N>：N 等于本机编号时放大本机画面，否则恢复
    private fun onJudgeDirector(d: String) {
        // The first "cam<digits>" match is used; "cam2" gives 2. No match gives null, which turns
        // the zoom off.
        val cam = Regex("cam(\\d+)").find(d)?.groupValues?.get(1)?.toIntOrNull()
        setJudgeZoom(cam != null && cam == Settings.camNo(this))
    }

    private fun setJudgeZoom(on: Boolean) {
        // A repeated ON restarts the 10-second exit timer instead of toggling.
        if (judgeZoom == on) {
            if (on) {
                ui.removeCallbacks(judgeZoomExit)
                ui.postDelayed(judgeZoomExit, 10000L)
            }
            return
        }
        judgeZoom = on
        ui.removeCallbacks(judgeZoomExit)
        try {
            // The transform is posted so it runs after the preview's current layout pass.
            b.preview.post { applyTransform() }
            if (on) {
                b.tvJudgeZoom.visibility = View.VISIBLE
                ui.postDelayed(judgeZoomExit, 10000L)
                App.log("Main", "judge-zoom ON（裁判放大本机位：画面拉大，10 秒后恢复）")
            } else {
                b.tvJudgeZoom.visibility = View.GONE
                App.log("Main", "judge-zoom OFF")
            }
        } catch (t: Throwable) {}
    }

    private fun onLiveSideZoom(n: Int) {
        // Values outside 1..4 turn the side zoom off.
        setLiveSideZoom(if (n in 1..4) n else 0)
    }

    private fun setLiveSideZoom(n: Int) {
        // Repeating the same cam restarts the countdown. Repeating 0 still tears down any
        // fullscreen switch.
        if (n == sideCam) {
            if (n != 0) restartSideCountdown(n) else stopSideFullscreenSwitch()
            return
        }
        sideCam = n
        ui.removeCallbacks(sideZoomExit)
        ui.removeCallbacks(sideTick)
        try {
            if (n != 0) {
                b.tvSideTip.text = "裁判正在查看 场边$n（${SIDE_ZOOM_SEC}s）"
                b.tvSideTip.visibility = View.VISIBLE
                b.ivSideZoom.visibility = View.VISIBLE
                restartSideCountdown(n)
                startSideZoomPreview(n)
                startSideFullscreenSwitch(n)
                App.log("Main", "live-side-zoom ON cam$n（拉场边视频铺满预览 + 主流整屏替换，${SIDE_ZOOM_SEC} 秒后退回）")
            } else {
                sideLeft = 0
                b.ivSideZoom.visibility = View.GONE
                b.tvSideTip.visibility = View.GONE
                stopSideZoomPreview()
                stopSideFullscreenSwitch()
                App.log("Main", "live-side-zoom OFF")
            }
        } catch (t: Throwable) {}
    }

    private fun startSideFullscreenSwitch(cam: Int) {
        if (!Settings.burnScore(this)) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            App.log("Main", "导播切换失败：裁判端地址为空（cam=$cam）")
            return
        }
        stopSideFullscreenSwitch()
        // stopSideFullscreenSwitch already bumped fullGen. This bump makes gen unique to the new
        // decoder, so frames or fallbacks from any earlier SideH264 or MJPEG are ignored.
        fullGen++
        val gen = fullGen
        val h = SideH264 { msg -> App.log("Main", msg) }
        // 只有当前一代的帧才写进主流
        h.onFrame = { bmp -> if (fullGen == gen) rec?.setFullscreenFrame(bmp) }
        // The MJPEG fallback starts only if this generation is still current, and it reuses the
        // same base and cam.
        h.onFallback = {
            if (fullGen == gen) {
                val m = NetfrontMjpeg { msg -> App.log("Main", msg) }
                m.onFrame = { bmp -> if (fullGen == gen) rec?.setFullscreenFrame(bmp) }
                sideMjpeg = m
                m.start(base, cam)
            }
        }
        sideH264 = h
        h.start(base, cam)
        App.log("Main", "导播切换 ON（H264 直通）：主流整屏替换为 场边$cam（gen=$gen）")
    }

    private fun stopSideFullscreenSwitch() {
        // Bumping here also drops frames that a stopped decoder delivers late.
        fullGen++
        sideH264?.stop(); sideH264 = null
        sideMjpeg?.stop(); sideMjpeg = null
        try { rec?.setFullscreenFrame(null) } catch (t: Throwable) {}
    }

    private fun restartSideCountdown(cam: Int) {
        sideLeft = SIDE_ZOOM_SEC
        ui.removeCallbacks(sideZoomExit)
        ui.removeCallbacks(sideTick)
        ui.postDelayed(sideZoomExit, SIDE_ZOOM_SEC * 1000L)
        ui.postDelayed(sideTick, 1000L)
        try { b.tvSideTip.text = "裁判正在查看 场边$cam（${SIDE_ZOOM_SEC}s）" } catch (t: Throwable) {}
    }

    // 后台线程每秒拉一张场边帧贴到 ivSideZoom，直到关闭或换机位
    private fun startSideZoomPreview(cam: Int) {
        if (sideRun) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            try { b.ivSideZoom.visibility = View.GONE } catch (t: Throwable) {}
            App.log("Main", "拉场边帧失败：裁判端地址为空（cam=$cam）")
            return
        }
        sideRun = true
        val thread = Thread({
            // The loop exits once sideRun is cleared or sideCam changes, and then sideRun is reset
            // to false.
            while (sideRun && sideCam == cam) {
                try {
                    // The timestamp query parameter keeps each request from being served from a
                    // cache.
                    val conn = URL("$base/sideframe/frame?cam=$cam&_=${System.currentTimeMillis()}")
                        .openConnection() as HttpURLConnection
                    conn.connectTimeout = 1500
                    conn.readTimeout = 3000
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    if (conn.responseCode == 200) {
                        val bmp = BitmapFactory.decodeStream(conn.inputStream)
                        conn.inputStream.close()
                        // The state is checked again after the blocking fetch, because the zoom
                        // may have ended meanwhile.
                        if (bmp != null && sideRun && sideCam == cam) {
                            ui.post {
                                // The activity check stops a late post from touching views after
                                // finish or destroy.
                                if (!isFinishing && !isDestroyed) b.ivSideZoom.setImageBitmap(bmp)
                            }
                        }
                    } else {
                        conn.disconnect()
                    }
                    Thread.sleep(1000L)
                } catch (t: Throwable) {
                    try { Thread.sleep(1000L) } catch (e: Throwable) {}
                }
            }
            sideRun = false
        }, "side-zoom-$cam")
        // As a daemon, this thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        sideThread = thread
    }

    private fun stopSideZoomPreview() {
        sideRun = false
        sideThread = null
    }

    private fun startLogUploader() {
        // The uploader calls this lambda, so values are read at report time. A blank pushBase
        // falls back to recvUrl.
        LogUploader.stateProvider = {
            mapOf(
                "mode" to (if (Settings.mode(this) == 0) "MAIN" else "SIDE"),
                "camNo" to Settings.camNo(this),
                "court" to Settings.courtNo(this),
                "pushOn" to Settings.pushOn(this),
                "pushBase" to pushBase.ifBlank { Settings.recvUrl(this) },
                "cosPolling" to CosPush.isRunning(),
                "lastDirector" to CosPush.lastDirectorSeen(),
                "sideCam" to sideCam,
                "recording" to recording,
                "ver" to (runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "?"),
                "douyinOn" to Settings.douyinPushOn(this),
                // 推流地址末段是推流密钥，上报时遮掉
                "douyinUrl" to Settings.douyinRtmpUrl(this).let { if (it.isEmpty()) it else it.substringBeforeLast('/') + "/***" },
                "douyinAlive" to (rec?.douyinAlive() ?: false),
                "streamHost" to Settings.streamHostFast(this),
                "streamNo" to Settings.streamNo(this),
            )
        }
        LogUploader.start()
    }
}
