package com.zalsanix.rec

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    companion object

    lateinit var b: ActivityMainBinding
    private val ui = Handler(Looper.getMainLooper())

    private var params = RecParams()
    var rec: SliceRecorder? = null

    @Volatile var sideCam = 0            // 0=主画面(未拉近) 1~4=相机路
    var thumbSeq = 0

    private var recording = false
    @Volatile private var judgeZoom = false
    private val judgeZoomExit = Runnable { judgeZoom = false }

    // ===== 参数热应用 =====
    // effectiveParams() 与 appliedParams 不等 且未在录制时，应用到相机/编码器。
    private var appliedParams: RecParams? = null
    // refreshCloudDecision() 的结果：cloudForced=true → 强制 1280×720、3Mbps。
    private var cloudForced = false

    // ===== 网前小窗：循环拉取帧地址上的图片显示 =====
    // 取帧地址 = netfrontBase()。先拉槽位 nfIdx，拉不到兜底槽位 1（i=1）。
    @Volatile private var nfIdx = 0          // 当前拉取的相机槽位
    @Volatile private var nfRun = false      // 拉图线程运行中
    private var nfThread: Thread? = null
    private var nfFull = false               // 网前小窗全屏中

    @Volatile private var pushBase = ""
    @Volatile private var nfBaseResolving = false
    // 取帧地址缓存：有就直接用，没有再排后台发现。
    private var nfBaseCache = ""

    // 取帧地址：
    //   1) nfBaseCache；2) pushBase；3) 缓存的 recvUrl；
    //   4) 都空 → 排后台发现 resolvePush，本次返回空串。
    private fun netfrontBase(): String {
        nfBaseCache.takeIf { it.isNotBlank() }?.let { return it }
        pushBase.trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }?.let {
            nfBaseCache = it
            App.log("Main", "取帧地址用 pushBase：$it")
            return it
        }
        Settings.recvUrl(this).trimEnd(*charArrayOf()).takeIf { it.isNotBlank() }?.let {
            nfBaseCache = it
            App.log("Main", "取帧地址用缓存 recvUrl：$it")
            return it
        }
        requestFrameBaseAsync()
        App.log("Main", "取帧地址暂缺（pushBase/recvUrl 都空），已排后台发现")
        return ""
    }

    // 后台发现取帧地址：成功则存 nfBaseCache 并回 UI 线程调 onFrameBaseReady()。
    // `@Volatile nfBaseResolving`：防止重复排发现。
    private fun requestFrameBaseAsync() {
        if (nfBaseResolving) return
        nfBaseResolving = true
        Thread({
            val base = try {
                Settings.resolvePush(this).first
            } catch (_: Throwable) { "" }.trimEnd(*charArrayOf())
            nfBaseResolving = false
            if (base.isNotBlank()) {
                nfBaseCache = base
                App.log("Main", "取帧地址后台发现成功：$base")
                ui.post { onFrameBaseReady() }
            } else {
                App.log("Main", "取帧地址后台发现失败（裁判端不可达？）")
            }
        }, "nf-base-resolve").apply { isDaemon = true }.start()
    }

    // 后台发现拿到地址后（UI 线程）：按当前模式启动网前画面，并重起侧路拉近预览。
    private fun onFrameBaseReady() {
        if (Settings.mode(this) == 0) {
            startNetfrontPreview()
            restartNetfrontMjpeg()
        }
        val cam = sideCam
        if (cam in 1..4) {
            b.ivSideZoom.visibility = View.VISIBLE
            startSideZoomPreview(sideCam)
            startSideFullscreenSwitch(sideCam)
        }
    }

    // 网前小窗尺寸：预览宽度的 30%，限制在 96~220dp，宽高比 4:3；全屏时不动。
    private fun applyNetfrontSize() {
        if (nfFull) return
        try {
            val previewWidth = b.preview.width
            if (previewWidth <= 0) return
            val density = resources.displayMetrics.density
            val width = (previewWidth * 0.3f).toInt().coerceIn((96 * density).toInt(), (220 * density).toInt())
            val height = width * 3 / 4
            val lp = b.ivNetfront.layoutParams ?: return
            if (lp.width != width || lp.height != height) {
                lp.width = width
                lp.height = height
                b.ivNetfront.layoutParams = lp
            }
        } catch (_: Throwable) {}
    }

    // 拉一帧：失败返回 null。
    private fun fetchNetfrontFrame(url: String): Bitmap? {
        var c: HttpURLConnection? = null
        try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 700; readTimeout = 700
                setRequestProperty("Cache-Control", "no-store")
            }
            if (c.responseCode == 200) return c.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: Throwable) {
        } finally { try { c?.disconnect() } catch (_: Throwable) {} }
        return null
    }

    // 启动网前小窗：循环拉帧显示，每轮至少间隔 200ms，上一帧没拉完不发下一个请求。
    private fun startNetfrontPreview() {
        if (nfRun) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            try { b.ivNetfront.visibility = View.GONE } catch (_: Throwable) {}
            App.log("Main", "网前小窗失败：裁判端地址为空")
            return
        }
        nfRun = true
        if (b.ivNetfront.tag == null) {
            b.ivNetfront.tag = "nf-bound"
            b.ivNetfront.setOnClickListener { toggleNetfrontFullscreen() }
        }
        applyNetfrontSize()
        nfThread = Thread {
            // base 由闭包捕获，线程内不再重新取地址。
            while (nfRun) {
                val t0 = System.currentTimeMillis()
                try {
                    val bmp = fetchNetfrontFrame("$base/netfront/frame?i=$nfIdx")
                        ?: if (nfIdx != 1) fetchNetfrontFrame("$base/netfront/frame?i=1") else null
                    if (bmp != null && nfRun) ui.post {
                        if (!isFinishing && !isDestroyed) {
                            b.ivNetfront.setImageBitmap(bmp)
                            // 第一帧到才显示，避免拉流期间出现空框。
                            if (b.ivNetfront.visibility != View.VISIBLE) {
                                applyNetfrontSize()
                                b.ivNetfront.visibility = View.VISIBLE
                            }
                        }
                    }
                } catch (_: Throwable) {}
                val dt = System.currentTimeMillis() - t0
                if (dt < 200) { try { Thread.sleep(200 - dt) } catch (_: InterruptedException) { break } }
            }
        }.apply { isDaemon = true; name = "netfront-preview" }.also { it.start() }
    }

    private fun stopNetfrontPreview() {
        nfRun = false
        nfThread = null
        setNetfrontFullscreen(false)
        try { b.ivNetfront.visibility = View.GONE } catch (_: Throwable) {}
    }

    // ============ 下一场预览叠字 ============

    private var lastFetchCode = ""
    private var lastNextFor = 0

    // 后台拉 matchups 找下一场：有下一场才显示小字，没有就隐藏。每个 curMatchNo 只拉一次。
    private fun refreshNextMatchAsync(curMatchNo: Int) {
        if (curMatchNo <= 0 || curMatchNo == lastNextFor) return
        val code = lastFetchCode
        if (code.isBlank()) return
        lastNextFor = curMatchNo
        val ladderBase = Settings.matchBase(this)
        val courtNo = Settings.courtNo(this)
        Thread {
            try {
                val list = MatchApi.fetchMatchups(ladderBase, code, courtNo)
                val text = MatchApi.nextMatchText(list, curMatchNo)
                ui.post {
                    if (text != null) {
                        b.tvPvNext.text = text
                        b.tvPvNext.visibility = View.VISIBLE
                    } else
                        b.tvPvNext.visibility = View.GONE
                }
            } catch (e: Throwable) { App.log("Main", "next-match: ${e.message}") }
        }.start()
    }

    // ============ 生命周期 ============================================

    /** 屏幕是否处于交互（亮屏）状态；取不到时按 false 处理 */
    private fun screenInteractive(): Boolean = try {
        (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (_: Throwable) { false }

    override fun onResume() {
        super.onResume()
        App.log("Life", "onResume interactive=${screenInteractive()}")
        syncParamsFromSettings()
        b.previewFrame.post { applyPreviewFrame() }
        updateCamBadge()
    }

    override fun onPause() {
        super.onPause()
        App.log("Life", "onPause interactive=${screenInteractive()}")
    }

    /** 比较当前 Settings 算出的 effectiveParams 与最近一次应用的；
     *  变了再交 SliceRecorder.reconfigure 热切换。录制中跳过，之后再生效。 */
    private fun syncParamsFromSettings(): Boolean {
        val applied = appliedParams ?: return false      // 还没应用过参数不处理
        val next = effectiveParams()
        if (next == applied) return false
        if (recording) { App.log("Main", "params changed but recording, apply later"); return false }
        App.log("Main", "params changed: ${applied.width}${applied.height}@${applied.fps} " +
            "-> ${next.width}${next.height}@${next.fps}, reconfigure")
        params = next
        appliedParams = next
        b.previewFrame.post { applyPreviewFrame() }
        b.preview.post { applyTransform() }
        rec?.reconfigure(next)
        return true
    }

    /** 用户参数 + 推流开关 + cloudForced 合成实际用的 params。
     *  - mode != 0 或未开推流：直接用用户参数
     *  - mode == 0 且开推流：API≥26 时启用持久 Surface
     *  - 再加 cloudForced：强制 1280×720、3Mbps */
    private fun effectiveParams(): RecParams {
        val base = Settings.load(this)
        if (Settings.mode(this) != 0) return base
        if (!Settings.pushOn(this)) return base
        val out = base.copy(
            persistentRecorderSurface = Build.VERSION.SDK_INT >= 26
        )
        val base2 = if (!cloudForced) out
        else out.copy(width = 1280, height = 720, bitrateBps = 3_000_000)
        return base2
    }

    /** 异步：开了推流且 resolvePush 拿到第二个地址时 cloudForced=true，
     *  然后回 UI 线程重新比较并应用参数。 */
    private fun refreshCloudDecision() {
        Thread {
            val onCloud = Settings.pushOn(this) && Settings.resolvePush(this).second.isNotBlank()
            cloudForced = onCloud
            App.log("Main", "cloudForced=$onCloud")
            runOnUiThread { syncParamsFromSettings() }
        }.start()
    }

    override fun onStop() {
        super.onStop()
        stopScorePoll()
        rec?.pauseCamera()
        rec?.setForeground(false)
        App.log("Life", "onStop")
    }

    override fun onDestroy() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        try { ui.removeCallbacks(judgeZoomExit) } catch (_: Throwable) {}
        judgeZoom = false
        stopNetfrontPreview()
        stopSideZoomPreview(); sideCam = 0
        RecCtrlPoller.stop()
        stopCamHeartbeat()
        stopPush()
        // 先从录制器摘掉预览 Surface，再释放录制器。
        try { rec?.setPreview(null) } catch (_: Throwable) {}
        try { rec?.release() } catch (_: Throwable) {}
        super.onDestroy()
    }

    /** 转屏等配置变化：重排横幅角色并重算预览区尺寸。 */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyBandRoles()
        b.previewFrame.post { applyPreviewFrame() }
    }

    // ============ 缩略图：版本令牌防 stale ============

    private fun refreshThumb() {
        val seq = ++thumbSeq
        Thread {
            val item = MediaLib.latest(this)
            if (item == null) {
                ui.post { if (seq == thumbSeq) b.btnGallery.setImageResource(R.drawable.ic_gallery) }
                return@Thread
            }
            MediaLib.loadThumb(item.file, item.kind, 160) { bmp ->
                ui.post { if (seq == thumbSeq) b.btnGallery.setImageBitmap(bmp) }
            }
        }.start()
    }
}
