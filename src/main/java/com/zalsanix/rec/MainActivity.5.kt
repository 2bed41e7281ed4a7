package com.zalsanix.rec

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var b: ActivityMainBinding
    private var rec: SliceRecorder? = null
    private val ui = Handler(Looper.getMainLooper())

    private var params = RecParams()
    private var appliedParams: RecParams? = null
    private var previewSurface: Surface? = null
    private var lastDir: File? = null
    private var pendingRecDir: File? = null
    private var recording = false

    // 本场比赛上下文。空 = 手动散录
    private var matchCtx: MatchMeta? = null
    private var sessionStartMs: Long = 0L

    /**
     * If any requested permission is denied, the recorder is never initialised.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.all { it }) initRecorder()
        }

    // ── 推流相关 ────────────────────────────────────────────────────
    // 装好推流到裁判端后置 true
    private var pushActive = false
    private var pushErrShown = false     // 推送失败只弹一次 toast
    private var hbHandler: Handler? = null
    private var hbTarget: Pair<String, String>? = null
    private var hbTargetAt = 0L
    // 主录模式下的切片直传上传器
    private var liveUploader: LiveTsUploader? = null

    @Volatile
    private var pushBase: String = ""
    private var pushToken: String = ""

    private fun setupRails() { applyBandRoles() }
    /** 按当前旋转，把顶栏/底栏挪进两侧栏 */
    private fun applyBandRoles() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        val right: FrameLayout
        val left: FrameLayout
        // ROTATION_0 and ROTATION_90 put the top bar in bandLeft. ROTATION_270 and any other value
        // put it in bandRight.
        when (rotation) {
            Surface.ROTATION_0 /* 正握 */ -> { right = b.bandLeft; left = b.bandRight }
            Surface.ROTATION_90 -> { right = b.bandLeft; left = b.bandRight }
            Surface.ROTATION_270 -> { right = b.bandRight; left = b.bandLeft }
            else -> { right = b.bandRight; left = b.bandLeft }
        }
        moveInto(right, b.topBar)
        moveInto(left, b.bottomBar)
    }

    private fun moveInto(target: ViewGroup, view: View) {
        // A view can have only one parent, so it is detached before addView. Skipping when already
        // placed avoids a needless relayout.
        if (view.parent == target) return
        (view.parent as? ViewGroup)?.removeView(view)   // 先从原父布局脱开再挂上
        target.addView(view)
    }

    /** 已授权直接初始化；缺的才弹授权框，少点一次 */
    private fun askPermissions() {
        val need = ArrayList<String>(2)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO)
        if (need.isEmpty()) initRecorder() else permLauncher.launch(need.toTypedArray())
    }

    // ── 录像 ─────────────────────────────────────────────────────────
    private fun initRecorder() {
        // This is idempotent. It is reached from the permission result and from askPermissions, so
        // a second call must not build a second recorder.
        if (rec != null) return
        rec = SliceRecorder(ui).apply {
            setCallback(object : SliceRecorder.Callback {
                override fun onReady() {
                    refreshInfo()
                    // A start requested before the recorder was ready waits in pendingRecDir. It
                    // is cleared before starting so it runs only once.
                    pendingRecDir?.let { d ->
                        pendingRecDir = null
                        rec?.startRecording(d)
                    }
                }
                override fun onStarted() { onRecStarted() }
                override fun onTick(slices: Int, bytes: Long, elapsedMs: Long) {
                    onRecTick(slices, bytes, elapsedMs)
                }
                override fun onStopped(slices: Int, bytes: Long, elapsedMs: Long) {
                    onRecStopped(slices, bytes, elapsedMs)
                }
                override fun onError(msg: String) {
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    // After an error, a pending start is still tried once, using the same hand-off
                    // as onReady.
                    pendingRecDir?.let { d ->
                        pendingRecDir = null
                        rec?.startRecording(d)
                    }
                }
                override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
                    if (Settings.mode(this@MainActivity) == Settings.MODE_MAIN) {
                        // Uploading runs on its own thread to keep the slice callback short. The
                        // duration is endMs - startMs.
                        Thread { liveUploadSlice(file, index, endMs - startMs, startMs) }.start()
                    } else {
                        // The duration is clamped so that a slice whose end precedes its start is
                        // reported as 0.
                        LivePush.submit(file, index, (endMs - startMs).coerceAtLeast(0))
                    }
                    // 打点日志
                    if (SessionLog.active) SessionLog.slice(index, file.name, startMs, endMs, bytes, matchCtx?.game ?: 0)
                    // 散录（未开局）：每片落盘即清一次
                    if (matchCtx == null && !SessionLog.active) Retention.pruneSession(file.parentFile)
                    // 开了 COS 备份且备份就绪时入队
                    if (Settings.cosBackupOn(this@MainActivity) && CosBackup.isActive()) CosBackup.submit(file, index, matchCtx?.game ?: 0)
                }
            })
        }
        rec?.prepare(this, params)
        rec?.setScoreBurnEnabled(Settings.burnScore(this))
        appliedParams = params
        // A preview surface that arrived before the recorder existed is attached here.
        previewSurface?.let { rec?.setPreview(it) }
        App.log("Main", "recorder inited, previewSurface=${previewSurface != null}")
    }

    private fun onRecStarted() {
        recording = true
        b.state.setText(R.string.recording)
        b.dot.setBackgroundResource(R.drawable.dot_rec)
        b.btnRec.setBackgroundResource(R.drawable.btn_rec_stop_bg)
        b.dot.alpha = 1f
        blinkDot()
        if (Settings.burnScore(this) && Settings.hasMatchSource(this)) {
            Thread { pollScoreOnce() }.start()
        }
        restartNetfrontMjpeg()

        if (Settings.mode(this) != Settings.MODE_MAIN) {
            startPush()
        } else if (Settings.pushOn(this)) {
            // 主录模式：CosPush 只用来监听 director
            val base = if (pushBase.isNotBlank()) pushBase else Settings.resolvePush(this).first
            if (base.isNotBlank()) {
                bindDirectorCallback()
                CosPush.install(base, Settings.camNo(this), ui)
                App.log("Main", "CosPush 已装（MODE_MAIN 仅监听 director，用于拉场边帧）")
            }
            val serverUrl = Settings.mainUploadBase(this).trimEnd('/')
            val matchId = Settings.liveRoomId(this)
            val filename = lastDir?.name ?: ""
            // The uploader is created only when the server, room id and session directory name are
            // all non-blank. Otherwise liveUploader stays as it was.
            if (serverUrl.isNotBlank() && matchId.isNotBlank() && filename.isNotBlank()) {
                // Locale.US keeps the digits ASCII. The date uses the device time zone, so a
                // session started near midnight takes that local day.
                val matchDate = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(sessionStartMs))
                val deviceId = Settings.deviceId(this)
                val camId = "cam${Settings.camNo(this)}"
                liveUploader = LiveTsUploader(serverUrl, "YOUR_UPLOAD_SECRET", matchId, deviceId, camId, filename, matchDate)
                App.log("Main", "LiveTsUploader 已创建（COS+抖音双推并行）")
            }
        }
    }

    /**
     * 装好推流到裁判端：LivePush 推流、接裁判指令、上报录制状态，并装 CosPush。
     * 未选机位（不在 1..4）时只提示不推。
     */
    private fun startPush() {
        val camNo = Settings.camNo(this)
        // A camera number outside 1..4 stops here, before any LivePush callback or state is set
        // up.
        if (camNo !in 1..4) { App.log("Main", "startPush skip: 未选机位(0)"); Toast.makeText(this, "未选机位（0号），请到设置页选机位后再推画面墙", Toast.LENGTH_LONG).show(); return }
        LivePush.setVideoEnabled(true)
        bindDirectorCallback()                // 每次推流起都重装一遍 onDirectorChange
        val target = if (pushBase.isBlank()) Settings.resolvePush(this).first else pushBase
        val token  = pushToken
        if (Settings.pushOn(this) && target.isNotBlank()) {
            pushErrShown = false                 // 重置：新一次推流的失败再弹一次
            LivePush.setOnState { s ->           // 推送失败只弹一次 toast
                App.log("LivePush", s)
                if (s.startsWith("推送失败") && !pushErrShown) {
                    pushErrShown = true
                    // The state callback may arrive off the main thread, so the toast is posted to
                    // the UI thread.
                    runOnUiThread { Toast.makeText(this, "$s（本地照常录）", Toast.LENGTH_LONG).show() }
                }
            }
            LivePush.setOnCommand { cmd ->
                App.log("LivePush", "cmd from judge: $cmd")
                handleJudgeCommand(cmd)
            }
            // The lambda reads the field on each query, so later changes to recording are seen.
            LivePush.setRecState { recording }    // 供 LivePush 查询本端录制状态
            pushActive = true
            LivePush.start(LivePush.Cfg(
                target, Settings.deviceId(this), Settings.courtNo(this), camNo,
                keepLocal = Settings.keepLocal(this), token = token), ui)
            CosPush.install(target, camNo, ui)
            Toast.makeText(this,
                "局域网推流 → $target"
                + "（cam$camNo / ${Settings.courtNo(this)}号场）",
                Toast.LENGTH_LONG).show()
        } else if (target.isBlank() && Settings.pushOn(this)) {
            // 没配对却开了推流：提示本次只本地录制
            Toast.makeText(this, "未配对裁判端，本次只本地录制", Toast.LENGTH_LONG).show()
        }
    }

    /** 把 CosPush 的 director 变化回调绑到本端 */
    private fun bindDirectorCallback() {
        CosPush.setOnDirectorChange { d ->
            if (Settings.mode(this) == Settings.MODE_MAIN) {
                // director="camN" 转 N；其它值 → 0
                val n = Regex("cam(\\d+)").find(d)?.groupValues?.getOrNull(1)?.toIntOrNull()
                // Anything outside 1..4 becomes 0, and the change is handed to the main thread
                // through ui.
                ui.post { onLiveSideZoom(if (n != null && n in 1..4) n else 0) }
            } else {
                // This only logs; onJudgeDirector gets every value either way.
                if (d == "cam${Settings.camNo(this)}") {
                    App.log("Main", "裁判放大本路（持续推流中）")
                }
                ui.post { onJudgeDirector(d) }
            }
        }
    }

    /** 60 秒内复用上次解析的推流目标 */
    private fun hbTarget60s(): Pair<String, String>? {
        val now = System.currentTimeMillis()
        // hbTargetAt starts at 0, so the first call always resolves. If resolved at t=0, a call at
        // 59 s returns the cached pair and one at 60 s resolves again.
        if (now - hbTargetAt < 60_000) return hbTarget
        val target = Settings.resolvePush(this)
        hbTarget = target; hbTargetAt = now
        return target
    }

    /** 非主录模式下每 15s 发一次机位心跳 */
    private fun startCamHeartbeat() {
        if (Settings.mode(this) == Settings.MODE_MAIN) return  // 主录模式不发机位心跳
        // A second start would post another loop on a new handler and double the heartbeat rate,
        // so it is refused while one exists.
        if (hbHandler != null) return
        val h = Handler(Looper.getMainLooper()); hbHandler = h
        val loop = object : Runnable {
            override fun run() {
                // The next run is posted before reporting, so the 15 s loop keeps going until
                // stopCamHeartbeat clears the handler.
                h.postDelayed(this, 15_000)
                // 直接读实时状态上报
                pushDirectorHeartbeat(
                    recording = rec?.isRecording == true,
                    pushing = rec?.isCourseThreadRunning(1) == true || rec?.isCourseThreadRunning(2) == true,
                    live = LivePush.isOnline(),
                    zoom = LivePush.currentDirector() == "cam${Settings.camNo(this@MainActivity)}")
            }
        }
        h.post(loop)
        App.log("Main", "cam heartbeat started (15s)")
    }

    private fun stopCamHeartbeat() {
        // Passing null drops every pending run of the loop, including the one already posted.
        hbHandler?.removeCallbacksAndMessages(null)
        hbHandler = null
    }

}
