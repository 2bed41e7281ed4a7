/*
 * Runs a camera recording screen and ties the recorder to score servers, judge and console
 * commands, live pushing and post-recording upload. onCreate builds the views, loads params and
 * asks for permissions, and initRecorder then creates the SliceRecorder. Its callbacks (onReady,
 * onStarted, onSlice, onStopped) drive the `recording` flag, directory switching, session logging,
 * per-slice upload and the final upload. Background threads and handlers (score poll, netfront
 * preview, side zoom, judge poll, heartbeat) fetch over HTTP and send UI changes through the
 * main-looper handler `ui`. Flags such as polling, nfRun and sideRun, and the generation counters
 * fullGen and thumbSeq, let stale threads stop or drop their results. `matchCtx` is the shared
 * record of which match the footage belongs to, and `Settings.mode` decides nearly every branch.
 */
package com.zalsanix.rec

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.sin
import org.json.JSONObject

/**
 * Single activity that owns the recorder, all polling threads and all push state, so most methods
 * read or write its fields directly.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * applyTransform adds this to the user's rotationOffset and wraps the sum into 0..359; for
         * example an offset of 180 gives (180 + 270) % 360 = 90.
         */
        private const val BASE_PREVIEW_ROTATION = 270
        /**
         * Extra scale used by applyTransform in judge zoom when the fill scale is less than 1.2
         * times the fit scale.
         */
        private const val JUDGE_ZOOM_FACTOR = 1.15f
        private const val REC_TOKEN = "REC_TOKEN_PLACEHOLDER"
        /**
         * Edge size in pixels passed to MediaLib.loadThumb by refreshThumb.
         */
        private const val THUMB_PX = 160
    }

    // ===== 参数热应用 =====
    // effectiveParams() 与 appliedParams 不等 且未在录制时，应用到相机/编码器。
    private var appliedParams: RecParams? = null
    /**
     * View binding, assigned first thing in onCreate; every other method reads views through it.
     * It is internal, so code elsewhere in the module can reach it too.
     */
    internal lateinit var b: ActivityMainBinding
    // refreshCloudDecision() 的结果：cloudForced=true → 强制 1280×720、3Mbps。
    private var cloudForced = false
    // 当前录制的参数(开始后生效);录制中修改分辨率等需重启才生效
    private var params = RecParams()
    /**
     * Stays null until initRecorder runs after both permissions are granted. Every use goes
     * through ?. or an early return, so calls made before that do nothing.
     */
    internal var rec: SliceRecorder? = null
    /**
     * Set to true only in onRecStarted and to false only in onRecStopped, so it follows the
     * recorder callbacks rather than the startRec and stopRec calls themselves.
     */
    private var recording = false
    /**
     * Main-thread handler. Background threads post view changes through it, and the timed
     * Runnables (zoom exits, countdown, watchdog, blink) are scheduled and removed on it.
     */
    internal val ui = Handler(Looper.getMainLooper())

    // ===== 网前小窗：循环拉取帧地址上的图片显示 =====
    // 取帧地址 = netfrontBase()。先拉槽位 nfIdx，拉不到兜底槽位 1（i=1）。
    @Volatile private var nfIdx = 1
    /**
     * Slots that delivered no frame inside the watchdog window. restartNetfrontMjpeg swaps them
     * for slot 1, and stopNetfrontMjpeg clears the set so the slots are tried again later.
     */
    private val nfBad = Collections.synchronizedSet(HashSet<Int>())
    /**
     * Guard so that only one discovery thread runs at a time. The thread resets it before
     * reporting, so a failed attempt can be repeated.
     */
    @Volatile private var nfBaseResolving = false
    /**
     * True while the netfront view covers the preview. applyNetfrontSize leaves the size alone
     * while it is set.
     */
    private var nfFull = false                              // netfront fullscreen state
    /**
     * Generation counter bumped on every start and stop of the fullscreen side switch.
     * applySnapshot drops any frame whose gen no longer equals it.
     */
    @Volatile internal var fullGen = 0
    /**
     * Running count of frames delivered by the netfront MJPEG stream. The watchdog compares it
     * with a copy taken at start to detect zero frames.
     */
    private var nfFbN = 0
    private var nfMjpeg: NetfrontMjpeg? = null
    /**
     * Holds the last scheduled watchdog so that it can be removed before a new one is posted or
     * when the stream stops.
     */
    private var nfWatchdog: Runnable = Runnable {}

    // ====== 裁判端 mode=1 比分轮询 ======
    // rec_start 触发;rec_default / rec_stop 停止。
    private var judgePollThread: HandlerThread? = null
    /**
     * Handler on judgePollThread. The polling Runnable reschedules itself through this field, so
     * nulling it ends the loop.
     */
    private var judgePollHandler: Handler? = null
    /**
     * Match code, court and game being polled. They are fixed by startJudgePoll for the lifetime
     * of one poll loop.
     */
    private var judgePollCode = ""
    private var judgePollCourt = 0
    private var judgePollGame = 0
    /**
     * Makes ensureMatchManifest run once per startJudgePoll. It is set only after a successful
     * write, so a failed attempt is retried on the next round.
     */
    private var judgeManifestWritten = false
    /**
     * Parent of the match directory, where metadata is written. pollJudgeOnce returns at once
     * while it is null.
     */
    private var judgeMetaDir: File? = null

    // 轻量追踪当前比赛，用于切换落盘子目录 + 结束时收口
    // 本场比赛上下文。空 = 手动散录
    // ====== 裁判端模式所绑定的当前场次(非空=本场 rec_start 写入;空=rec_default 后清空)======
    private var matchCtx: MatchMeta? = null
    /**
     * Sleep between two score polls on the score-poll thread.
     */
    private val POLL_MS = 5000L

    /**
     * Loop flag for the score-poll thread. It is also checked first in startScorePoll, so a second
     * thread is never started while one runs.
     */
    @Volatile private var polling = false
    private var pollThread: Thread? = null

    /**
     * Incremented by refreshThumb. A thumbnail result tagged with an older sequence is ignored, so
     * only the newest request updates the gallery button.
     */
    internal var thumbSeq = 0

    /**
     * Directory of the current or last recording, set in startRec. It is used for info writing,
     * gallery publishing, upload naming and the final upload.
     */
    private var lastDir: File? = null
    /**
     * Directory waiting for the recorder to finish reconfiguring. onReady or onError consumes it
     * once and starts recording there.
     */
    private var pendingRecDir: File? = null
    /**
     * Last score applied while burning. enterMatch sets it and leaveMatch clears it.
     */
    private var lastScoreData: ScoreBurner.ScoreData? = null
    // 主录模式下的切片直传上传器
    private var liveUploader: LiveTsUploader? = null
    private var previewSurface: Surface? = null
    /**
     * Blocks a second takePhoto until the capture callback for the first one has arrived.
     */
    private var shutterLock = false

    @Volatile private var pushBase = ""
    private var pushToken = ""
    // ── 推流相关 ────────────────────────────────────────────────────
    // 装好推流到裁判端后置 true
    private var pushActive = false
    /**
     * Limits the push failure toast to one per startPush.
     */
    private var pushErrShown = false

    /**
     * Wall-clock time at startRec. It gives the info time range and the date strings used in
     * uploads.
     */
    private var sessionStartMs: Long = 0L
    @Volatile private var ctrlMatchCode = ""   // 控制台选的场：比赛号未填时作为 code
    @Volatile private var lastTName = ""       // 最近一次比分快照的赛事名
    private var lastScoreTop = -1; private var lastScoreBot = -1   // 比分未变不重复写事件
    /**
     * Used only when no group number is set: a snapshot status such as "ongoing" counts as
     * entered, any other status keeps the device waiting.
     */
    private val LIVE_STATUS = setOf("coin", "ongoing", "paused", "end_prompt")   // 无分组号时据此判断已开赛
    // 最近一次成功拉到分数的场次号
    private var lastFetchCode = ""             // 最近一次 fetch 用的 code
    /**
     * Match number for which refreshNextMatchAsync last fetched. Repeated polls of the same number
     * do not fetch again.
     */
    private var lastNextFor = -1

    // 0=主画面(未拉近) 1~4=相机路
    @Volatile internal var sideCam = 0     // 0=无
    /**
     * Seconds left in the side-zoom countdown, shown in tvSideTip.
     */
    private var sideLeft = 0                     // 剩余秒
    /**
     * Active stream pair for the fullscreen side switch. Both are stopped and nulled in
     * stopSideFullscreenSwitch.
     */
    private var sideH264: SideH264? = null
    internal var sideMjpeg: NetfrontMjpeg? = null
    /**
     * Loop flag for the side-zoom preview thread. The thread clears it itself when it exits.
     */
    private var sideRun = false
    private var sideThread: Thread? = null
    private var sideBaseCache = ""
    // 每秒刷新场边查看倒计时
    private val sideTick = object : Runnable {
        override fun run() {
            val n = sideCam
            if (n != 0 && sideLeft > 1) { sideLeft--
                runCatching { b.tvSideTip.text = "裁判正在查看 场边$n（${sideLeft}s）" }            // 每秒倒数
                ui.postDelayed(this, 1000); return }
            setLiveSideZoom(0)
        }
    }
    /**
     * Length of one side-zoom view in seconds, used for both the countdown and the exit timer.
     */
    private val SIDE_ZOOM_SEC = 10
    /**
     * Read by applyTransform to choose fill scaling instead of fit scaling. It is toggled only
     * through setJudgeZoom.
     */
    @Volatile private var judgeZoom = false
    /**
     * These exits are kept as fields so that the same instance can be removed from `ui` when zoom
     * is extended or cancelled.
     */
    private val judgeZoomExit = Runnable { setJudgeZoom(false) }
    private val sideZoomExit = Runnable { setLiveSideZoom(0) }

    private val nfFullExit = Runnable { setNetfrontFullscreen(false) }
    /**
     * Loop flag and thread of the netfront preview. Clearing nfRun ends the loop after the current
     * round.
     */
    @Volatile private var nfRun = false; private var nfThread: Thread? = null
    // 取帧地址缓存：有就直接用，没有再排后台发现。
    private var nfBaseCache = ""

    // ---- 相机心跳 ----
    private var hbHandler: Handler? = null
    /**
     * Cache for hbTarget60s: the resolved push address pair and the time it was resolved.
     */
    private var hbTargetAt: Long = 0L
    private var hbTarget: Pair<String, String> = "" to ""

    /**
     * Registered as a field so that registration happens before the activity starts, as the
     * Activity Result API requires. The recorder is created only if both permissions are granted.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.CAMERA] == true &&
            res[Manifest.permission.RECORD_AUDIO] == true
        ) initRecorder() else Toast.makeText(this, "没有相机/麦克风权限，App 无法工作", Toast.LENGTH_LONG).show()
    }

    /**
     * Order matters here. The binding comes first, params are loaded before setupPreview so that
     * applyTransform has a size, and askPermissions may create the recorder at once. The
     * RecCtrlPoller callbacks are set before RecCtrlPoller.start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Keeps the screen on for the life of the activity. onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullscreen()
        setupRails()
        params = Settings.load(this)
        setupPreview()
        // Posted so that mainRow has a measured size. applyPreviewFrame also posts itself again
        // while the size is still zero.
        b.previewFrame.post { applyPreviewFrame() }
        setupButtons()
        refreshInfo()
        askPermissions()
        startLogUploader()

        // 版本检查
        UpdateChecker.check(this, IgnoreUpdateResult)
        // 控制台远控开拍/结束
        RecCtrlPoller.onCommand = { cmd ->
            if (cmd == "start") { if (!recording) startRec() } else if (cmd == "stop") { if (recording) stopRec() }
        }
        // 控制台选场：记下控制台场，起比分轮询
        RecCtrlPoller.onMatch = { code -> ctrlMatchCode = code; startScorePoll() }
        RecCtrlPoller.onSession = { cmd, _ -> onSessionCmd(cmd) }
        // Evaluated each time RecCtrlPoller asks, so it reports the current flag.
        RecCtrlPoller.isRecording = { recording }
        RecCtrlPoller.deviceCode = { Settings.deviceId(this) }
        RecCtrlPoller.start(this)
        // Returns at once in main mode, so only other modes send heartbeats.
        startCamHeartbeat()
        updateCamBadge()
    }

    /**
     * refreshCloudDecision runs asynchronously and applies its own result later. Here, if no new
     * params were applied, the camera is simply resumed; if they were, the reconfigure path
     * restarts it.
     */
    override fun onStart() {
        super.onStart()
        refreshCloudDecision()
        // 参数未重新同步时只恢复相机
        if (!syncParamsFromSettings()) rec?.resumeCamera()
        refreshThumb()
        rec?.setScoreBurnEnabled(Settings.burnScore(this))
        rec?.setNetfrontBurnEnabled(Settings.burnNetfront(this))
        startScorePoll()
        // The retention sweep touches the file system, so it runs on a plain thread.
        Thread { Retention.sweep(Storage.root(this), null) }.start()   // 回主页也扫一次保留策略
        rec?.setForeground(true)
        App.log("Life", "onStart")
    }

    /** 启动比分轮询：需开比分烧录，且有比赛来源或控制台选场。 */
    private fun startScorePoll() {
        if (polling) return
        if (!Settings.burnScore(this)) return
        // Without a match source or a console match there is nothing to poll, so the score text is
        // hidden.
        if (!Settings.hasMatchSource(this) && ctrlMatchCode.isBlank()) { b.txtScore.isVisible = false; return }
        polling = true; b.txtScore.isVisible = true
        // Each round polls and then sleeps POLL_MS. The interrupt from stopScorePoll breaks the
        // sleep, and clearing `polling` ends the loop after the current poll.
        pollThread = Thread({ while (polling) { pollScoreOnce(); try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { break } } }, "score-poll")
            .apply { isDaemon = true; start() }
    }
    /**
     * Interrupts the poll thread and clears the flag. A poll already running finishes its current
     * round first.
     */
    private fun stopScorePoll() { polling = false; pollThread?.interrupt(); pollThread = null }

    /** 拉一次比分：有分组号先握手取 code，再 fetch 快照；已开赛则进场，录制中写清单与事件。 */
    private fun pollScoreOnce() {
        // Runs on the score-poll thread, and once on a plain thread from onRecStarted, so every
        // view change goes through ui.post. The code comes from Settings.matchCode, then
        // ctrlMatchCode, and is replaced by the handshake access code when a group number is set.
        var mid7 = ""
        val base = Settings.matchBase(this)
        // An active match keeps its own court, even if the court setting has changed since.
        val court = matchCtx?.court ?: Settings.courtNo(this)
        val group = Settings.groupNo(this)
        try {
            var code = Settings.matchCode(this)
            if (code.isBlank()) code = ctrlMatchCode
            var entered = false
            var tName = ""
            var gameNo: Int
            // With a group number, the handshake supplies code, game number, entered state and
            // tournament name. A blank access code or a finished state leaves the match instead.
            if (!group.isBlank()) {
                val hs = MatchApi.handshake(base, group, court)
                if (hs.accessCode.isBlank()) { ui.post { leaveMatch(hs.error) }; return }
                if (hs.state == "finished") { ui.post { leaveMatch("本场已结束") }; return }
                code = hs.accessCode
                mid7 = hs.mid7
                gameNo = hs.gameNo
                entered = hs.entered
                tName = hs.tournamentName
            } else {
                gameNo = 0
            }
            if (code.isBlank()) { ui.post { leaveMatch("未填比赛号") }; return }
            lastFetchCode = code
            val s = MatchApi.fetch(base, code, court)
            if (mid7.isBlank()) MatchApi.mid7(s.matchupId)
            // When the handshake gave no positive game number, the snapshot's own value is used.
            if (gameNo <= 0) gameNo = s.gameNo
            if (group.isBlank()) entered = LIVE_STATUS.contains(s.status)
            // Prefers the snapshot's match number; for example, matchNo 0 with gameNo 3 gives 3.
            val matchNo = if (s.matchNo > 0) s.matchNo else gameNo
            lastTName = if (tName.isBlank()) s.title else tName
            if (!entered) { ui.post { leaveMatch("等待开赛") }; return }
            ui.post {
                // `entered` is always true here because of the return just above, so the burn
                // argument is true. The computed matchNo is passed as schedNo and the raw
                // s.matchNo as matchNo.
                enterMatch(court, code, matchNo, s.score, if (tName.isBlank()) s.title else tName, s.matchNo, entered)
            }
            if (recording) {
                runCatching {
                    // Metadata goes into the session layer while a session is active, otherwise
                    // into the parent of this match's directory.
                    val layer = if (SessionLog.active) SessionLog.layer
                    else Storage.matchDir(this, court, code, matchNo, posOf()).parentFile
                    if (layer != null) {
                        Storage.ensureMatchManifest(layer, code, court, matchNo, s, params)
                        val ev = MatchApi.fetchScoreEvents(base, s.matchupId)
                        // Inside a session each match gets its own events file; outside it one
                        // events.json is used per directory.
                        val name = if (SessionLog.active) "events_$matchNo.json" else "events.json"
                        Storage.writeEventsJson(layer, s.matchupId, matchNo, ev, name)
                        Storage.mergeScoresIntoManifest(layer, code, court, matchNo, ev, s)
                        if (SessionLog.active) SessionLog.serverEvents(matchNo, ev)
                    }
                }.onFailure { App.log("Main", "manifest write failed: ${it.message}") }
            }
            // Score nodes are logged only when the score changes. For example, 5:3 followed by 5:3
            // returns early, and 6:3 then logs a node and updates the last values.
            if (SessionLog.active) {
                val top = s.score.scoreTop
                val bot = s.score.scoreBottom
                SessionLog.scoreText = "$top:$bot"
                if (top == lastScoreTop && bot == lastScoreBot) return
                SessionLog.scoreNode(matchNo, System.currentTimeMillis(), top, bot)
                lastScoreTop = top
                lastScoreBot = bot
            }
        } catch (e: Throwable) {
            App.log("Main", "score poll failed: ${e.message}")
        }
    }

    /** 进入一场比赛：烧分 + 切换落盘目录 + 记录 game/matchCode。
     *  matchCode 为空 → 不切换落盘目录（沿用上一场）。
     *
     *  @param burn 是否烧录比分条；为 false 时预览叠层不显示比分。 */
    private fun enterMatch(
        court: Int,
        code: String,
        schedNo: Int,
        d: ScoreBurner.ScoreData,
        title: String = "",
        matchNo: Int = 0,
        burn: Boolean = true,
    ) {
        // When burning, the score goes to the recorder overlay, the on-screen text and
        // lastScoreData together.
        if (burn) {
            lastScoreData = d
            rec?.setScore(d)
            applyScore(d)
        }
        updatePreviewOverlay(if (burn) d else null, schedNo, title)
        // Does nothing unless matchNo is positive and differs from the last number fetched for.
        refreshNextMatchAsync(matchNo)
        // With a blank code only the display changes, and the recording directory stays as it was.
        if (code.isBlank()) return
        // The code becomes MatchMeta's matchNo and schedNo its game; a non-positive schedNo falls
        // back to game 1.
        val meta = MatchMeta(court, code, if (schedNo > 0) schedNo else 1)
        // Polls repeat every few seconds, so an unchanged match must not redo the session or
        // directory work below.
        if (matchCtx == meta) return                     // 同一场
        // Only main mode tracks matchCtx here; other modes get it from the judge command
        // rec_start.
        if (Settings.mode(this) != Settings.MODE_MAIN) return
        val old = matchCtx
        matchCtx = meta
        // Per-match backup starts only outside a session, because a session starts its own backup
        // in onSessionCmd.
        if (!SessionLog.active && Settings.cosBackupOn(this) && !CosBackup.isActive) {
            CosBackup.startForMatch(this, court, code, posOf()); App.log("CosBackup", "进局 -> 备份启动 court=$court code=$code")
        }
        // Inside a session the previous game is ended, and the new one is loaded and started with
        // the same timestamp.
        if (SessionLog.active) {
            val now = System.currentTimeMillis()
            if (old != null && old != meta) SessionLog.gameEnd(old.game, now)   // 结束上一场
            SessionLog.gameLoaded(meta.game, meta.matchNo, "", now)
            SessionLog.gameStart(meta.game, meta.matchNo, "", now)
            App.log("Main", "session game ${meta.game} start (code=${meta.matchNo})")
        } else if (recording) {
            // 单场录制(未开整场)：刷前一场 json，切到本场独立目录
            if (old != null && old != meta) {
                writeRecordJsonFor(Storage.matchDir(this, old.court, old.matchNo, old.game, posOf()))
            }
            rec?.switchDir(Storage.matchDir(this, court, meta.matchNo, meta.game, posOf()))
        }
        App.log("Main", "match dir -> ${meta.matchNo}/${meta.game}")
    }

    /** 离场：清烧录比分、隐藏预览叠层，顶栏显示 reason；
     *  有进行中的比赛时收口该场并切回默认目录。 */
    private fun leaveMatch(reason: String) {
        // Score, zoom and overlay are reset even when no match was active. Directory work below
        // happens only in main mode with a current matchCtx.
        rec?.clearScore()
        lastScoreData = null
        setJudgeZoom(false); setLiveSideZoom(0)   // 离场也复位人为放大
        b.llPvOverlay.visibility = View.GONE
        stopNetfrontPreview()
        // Non-main modes show their cam label instead of the reason.
        b.txtScore.text = if (Settings.mode(this) != Settings.MODE_MAIN) {
            val camNo = Settings.camNo(this)
            if (camNo > 0) "场边 第${camNo}路${if (recording) " · 录制中" else ""}" else "场边录制端"
        } else "⏸ $reason · 公共目录录制中"
        b.txtScore.visibility = View.VISIBLE
        if (matchCtx == null) return
        if (Settings.mode(this) != Settings.MODE_MAIN) return
        // matchCtx is cleared before any directory switch, so later slices count as loose
        // recording.
        val old = matchCtx; matchCtx = null
        if (!SessionLog.active && CosBackup.isActive) CosBackup.stop()
        if (recording) {
            if (old != null) {
                if (SessionLog.active) SessionLog.gameEnd(old.game, System.currentTimeMillis())
                else writeRecordJsonFor(Storage.matchDir(this, old.court, old.matchNo, old.game, posOf()))
            }
            // Inside a session the recorder stays in the session layer; otherwise it moves to a
            // fresh timestamped directory.
            if (!SessionLog.active) rec?.switchDir(newSessionDir())
        }
        App.log("Main", "match dir -> default${if (SessionLog.active) " (整场保持)" else ""}")
    }

    /** 整场开始/结束命令：开始时同时启动云备份，结束时收尾备份。 */
    private fun onSessionCmd(cmd: String) {
        // Any command other than "start" is handled as stop. The session starts first, so
        // SessionLog.layer already exists when the backup reads its name.
        if (cmd == "start") startSession() else stopSession()
        if (cmd == "start") {
            if (Settings.cosBackupOn(this) && !CosBackup.isActive) {
                SessionLog.layer?.let { ly -> CosBackup.start(this, ly.name, posOf()); App.log("CosBackup", "整场开始 -> 备份启动 ${ly.name}/${posOf()}") }
            }
        } else if (CosBackup.isActive) {
            CosBackup.stop(); App.log("CosBackup", "整场结束 -> 备份收尾")
        }
    }

    private fun startSession() {
        // Starting twice does nothing. A missing code also does nothing, apart from a log line.
        if (SessionLog.active) return
        // 整场归档键用 matchCode；无 code → 不开始
        val code = Settings.matchCode(this).ifBlank { ctrlMatchCode }
        if (code.isBlank()) {
            App.log("Session", "session start ignored: 还没有比赛码（等裁判端下发/手填后再点）"); return
        }
        val court = matchCtx?.court ?: Settings.courtNo(this)
        // The layer is the session directory for this cam; its parent (the day directory) is what
        // SessionLog.start receives. A missing parent aborts without starting.
        val layer = Storage.sessionDir(this, court, code, posOf())
        val day = layer.parentFile ?: return
        val now = System.currentTimeMillis()
        // A running recording is moved into the session layer before the log starts.
        if (recording) rec?.switchDir(layer)
        SessionLog.start(this, day, court, code, lastTName, params, now)
        // 已开赛中途开整场 → 立刻把当前那场入册（不用等下一场才有）
        matchCtx?.let { SessionLog.gameLoaded(it.game, it.matchNo, "", now) }
        Toast.makeText(this, "整场开始：${day.name}", Toast.LENGTH_LONG).show()
        App.log("Session", "session started -> ${day.name}")
    }

    private fun stopSession() {
        if (!SessionLog.active) return
        val now = System.currentTimeMillis()
        // The current game is ended before the session is finished, so session.json closes every
        // open game.
        matchCtx?.let { SessionLog.gameEnd(it.game, now) }
        SessionLog.finish(now)
        // 写入整场目录下本机位的录制摘要
        SessionLog.layer?.let { writeRecordJsonFor(File(it, posOf())) }
        // 整场已收尾：切回默认目录
        if (recording) rec?.switchDir(newSessionDir())
        // Resetting the last score makes the first poll of the next session log a node even if the
        // score has not changed.
        lastScoreTop = -1; lastScoreBot = -1   // 复位上次记录的比分
        Toast.makeText(this, "整场结束：session.json 已收尾", Toast.LENGTH_LONG).show()
        App.log("Session", "session finished")
    }

    /** 把目录内各视频 seg_*.mp4 的录制摘要（段数/总大小/最早起最晚止）写入目录信息；无命中则不写。 */
    private fun writeRecordJsonFor(camDir: File?) {
        // Example: seg_001.mp4 (100 bytes, mtime 10) and seg_002.mp4 (200 bytes, mtime 20) give 2
        // segments, 300 bytes, start 10 and end 20. Start and end are the earliest and latest
        // lastModified values.
        if (camDir == null || !camDir.isDirectory) return
        val videos = camDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") } ?: return
        if (videos.isEmpty()) return
        runCatching {
            val bytes = videos.sumOf { it.length() }
            val start = videos.minOf { it.lastModified() }
            val end = videos.maxOf { it.lastModified() }
            Storage.writeInfo(camDir, params, videos.size, bytes, start, end)
        }.onFailure { App.logError("writeRecordJsonFor", it) }
    }

    private fun applyScore(d: ScoreBurner.ScoreData) {
        // Non-main modes never show the raw score; they show a cam label that also notes whether
        // recording is running.
        if (Settings.mode(this) != Settings.MODE_MAIN) {
            val camNo = Settings.camNo(this)
            b.txtScore.visibility = View.VISIBLE
            b.txtScore.text = if (camNo > 0) "场边 第${camNo}路${if (recording) " · 录制中" else ""}" else "场边录制端"
            return
        }
        // 显示原始比分
        b.txtScore.visibility = View.VISIBLE
        val top = d.teamTop.ifBlank { "—" }
        val bot = d.teamBottom.ifBlank { "—" }
        // Example: teams A and B with 11 and 9 give "A 11 : 9 B"; a blank team name shows as "—".
        b.txtScore.text = "$top ${d.scoreTop} : ${d.scoreBottom} $bot"
    }

    /** 预览区比分叠层：有比分时显示；无比分隐藏。 */
    private fun updatePreviewOverlay(d: ScoreBurner.ScoreData?, game: Int, title: String) {
        // Non-main modes never show the score overlay or the netfront window.
        if (Settings.mode(this) != Settings.MODE_MAIN) {  // 隐藏比分叠层 + 停掉 netfront
            b.llPvOverlay.visibility = View.GONE; b.ivNetfront.visibility = View.GONE; stopNetfrontPreview(); return
        }
        // Without score data the overlay hides, but the netfront preview still starts.
        if (d == null) { b.llPvOverlay.visibility = View.GONE; startNetfrontPreview(); return }   // 无比分：隐藏叠层，netfront 预览照开
        b.tvPvGame.text = if (game > 0) "第${game}局" else ""
        b.tvPvSideA.text = d.teamTop.trim().ifBlank { "守擂" }
        b.tvPvSideB.text = d.teamBottom.trim().ifBlank { "攻擂" }
        b.tvPvPlayersA.text = d.playersTop.trim().ifBlank { "—" }       // 运动员
        b.tvPvPlayersB.text = d.playersBottom.trim().ifBlank { "—" }
        b.tvPvScoreA.text = d.scoreTop.toString()
        b.tvPvScoreB.text = d.scoreBottom.toString()
        b.llPvOverlay.visibility = View.VISIBLE
        // Bottom serving selects slot 2, otherwise slot 1. A change of slot forces the MJPEG
        // stream to restart below.
        val idx = if (d.serveBottom) 2 else 1
        val switched = idx != nfIdx
        nfIdx = idx                                                // 记当前机位
        // In fullscreen the size stays as it is. The small window is recomputed in case the
        // preview width has changed.
        if (!nfFull && b.ivNetfront.visibility == View.VISIBLE) applyNetfrontSize()  // 仅分屏时按当前机位重算尺寸
        startNetfrontPreview()
        if (switched || nfMjpeg?.isRunning != true) restartNetfrontMjpeg()   // 换机拉对侧机 / 流未运行则重连
    }

    private fun restartNetfrontMjpeg() {
        // Both the netfront burn setting and main mode are required. Otherwise any existing stream
        // is left alone.
        if (!Settings.burnNetfront(this)) return
        if (Settings.mode(this) != Settings.MODE_MAIN) return
        val base = netfrontBase()
        if (base.isEmpty()) { App.log("Main", "网前合成失败：裁判端地址为空"); return }
        // 已记为没帧的 idx 回退到 i=1
        val idx = if (nfIdx == 1 || !nfBad.contains(nfIdx)) nfIdx else 1
        nfMjpeg?.stop()
        val s = NetfrontMjpeg(MainLog)
        // Frame count before the new stream starts, compared by the watchdog 2.5 s later.
        val fbN = nfFbN
        // Each frame goes to the recorder for compositing. A log line is written on frames 1, 601,
        // 1201 and so on.
        s.onFrame = { bmp -> val n = nfFbN++
            if (n % 600 == 1) App.log("Main", "onFrame ${bmp.width}x${bmp.height} rec=${rec != null}")
            rec?.setNetfrontFrame(bmp) }
        nfMjpeg = s
        s.start(base, idx)
        App.log("Main", "netfront mjpeg start i=${idx}（合成进主流）")
        // 2.5 秒内 0 帧 → 记住坏的 idx，改用 i=1 重连
        ui.removeCallbacks(nfWatchdog)
        // Slot 1 is the fallback, so only other slots need a watchdog.
        if (idx != 1) {
            // Fires only if this same stream is still current and has delivered no frame. It then
            // marks the slot as bad and restarts, which now picks slot 1.
            val r = Runnable { if (nfMjpeg === s && nfFbN == fbN) {
                App.log("Main", "网前 i=${idx} 2.5 秒 0 帧（裁判端这路没采集卡）→ 记住并改用 i=1")
                nfBad.add(idx); restartNetfrontMjpeg() } }
            nfWatchdog = r
            ui.postDelayed(r, 2500)
        }
    }

    private fun stopNetfrontMjpeg() {
        ui.removeCallbacks(nfWatchdog)
        // Clearing nfBad lets every slot be tried again on the next start.
        nfMjpeg?.stop(); nfMjpeg = null; nfBad.clear()
        // Removes the last netfront frame from the recorder so it is no longer composited.
        try { rec?.setNetfrontFrame(null) } catch (t: Throwable) {}
    }

    private fun toggleNetfrontFullscreen() {
        // Fullscreen can only be toggled while the small window is showing.
        if (b.ivNetfront.visibility != View.VISIBLE) return
        setNetfrontFullscreen(!nfFull)
    }

    /** 网前画面全屏/恢复右下角小窗；全屏 10 秒后自动退出。 */
    private fun setNetfrontFullscreen(full: Boolean) {
        // Same state means no work and no new exit timer.
        if (nfFull == full) return
        nfFull = full
        ui.removeCallbacks(nfFullExit)
        try {
            val d = resources.displayMetrics.density
            val lp = b.ivNetfront.layoutParams as FrameLayout.LayoutParams
            // Fullscreen fills the parent on black and exits on its own after 10 s through
            // nfFullExit.
            if (full) {
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.CENTER
                lp.setMargins(0, 0, 0, 0)
                b.ivNetfront.setBackgroundColor(0xFF000000.toInt())
                b.ivNetfront.layoutParams = lp
                Toast.makeText(this, "点击画面返回（10 秒自动退出）",
                    Toast.LENGTH_SHORT).show()
                ui.postDelayed(nfFullExit, 10000L)
                App.log("Main", "netfront fullscreen ON (idx=${nfIdx})")
            } else {
                // Returns to the bottom-end corner with a 10 dp margin and a translucent
                // background. nfFull is already false, so applyNetfrontSize recomputes width and
                // height.
                lp.gravity = Gravity.END or Gravity.BOTTOM
                val m = (10 * d).toInt(); lp.setMargins(0, 0, m, m)
                b.ivNetfront.setBackgroundColor(0xB3000000.toInt())
                b.ivNetfront.layoutParams = lp
                applyNetfrontSize()
                App.log("Main", "netfront fullscreen OFF")
            }
        } catch (t: Throwable) {}
    }

    // 导播指向 cam<N>：N 等于本机编号时放大本机画面，否则恢复
    private fun onJudgeDirector(d: String) {
        // Example: "cam3" with this device as cam 3 turns zoom on; any other value, or one without
        // a number, turns it off.
        val cam = Regex("cam(\\d+)").find(d)?.groupValues?.get(1)?.toIntOrNull()
        setJudgeZoom(cam != null && cam == Settings.camNo(this))
    }

    private fun setJudgeZoom(on: Boolean) {
        // Asking for zoom while it is already on only restarts the 10 s exit, so repeated requests
        // keep it alive.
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
            // Posted so that the transform reads the new judgeZoom after the flag is set.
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
        // Numbers outside 1..MAX_SIDE_CAM turn side zoom off.
        setLiveSideZoom(if (n in 1..Settings.MAX_SIDE_CAM) n else 0)
    }

    private fun setLiveSideZoom(n: Int) {
        // Asking for the same cam again restarts the countdown. Asking for 0 again makes sure the
        // fullscreen switch is stopped.
        if (n == sideCam) {
            if (n != 0) restartSideCountdown(n) else stopSideFullscreenSwitch()
            return
        }
        // sideCam changes before any thread starts, because the side-zoom loop checks it on every
        // round.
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
        // This switch is gated by the score burn setting, not the netfront one.
        if (!Settings.burnScore(this)) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            App.log("Main", "导播切换失败：裁判端地址为空（cam=$cam）")
            return
        }
        // Stopping first bumps fullGen once, and this start bumps it again. Only callbacks holding
        // the new gen pass the check in applySnapshot.
        stopSideFullscreenSwitch()
        fullGen++
        val gen = fullGen
        val h = SideH264(MainLog)
        // 只有当前一代的帧才写进主流
        h.onFrame = SideFrameSink(gen, this)
        h.onFallback = SideMjpegFallback(cam, gen, this, base)
        sideH264 = h
        h.start(base, cam)
        App.log("Main", "导播切换 ON（H264 直通）：主流整屏替换为 场边$cam（gen=$gen）")
    }

    private fun stopSideFullscreenSwitch() {
        // Bumping fullGen makes callbacks from the stopped streams fail the generation check.
        fullGen++
        sideH264?.stop(); sideH264 = null
        sideMjpeg?.stop(); sideMjpeg = null
        // Removes the replacement frame from the recorder so the main picture returns.
        try { rec?.setFullscreenFrame(null) } catch (t: Throwable) {}
    }

    /** 场边帧 + 比分快照回到 UI 线程（ApplySnapshotTask）：仍是本代且仍看这一路时贴图、刷比分，
     *  贴出的图记进 thumb；无论是否贴出都置 done。 */
    internal fun applySnapshot(cam: Int, bitmapRef: Ref.ObjectRef<*>, gen: Int, snapshot: MatchApi.Snapshot, thumbRef: Ref.ObjectRef<*>, doneFlag: Ref.BooleanRef) {
        // done is set before any check, so the waiting side sees completion even when nothing is
        // shown.
        doneFlag.element = true
        // A frame from an older generation, or for a cam no longer viewed, is dropped.
        if (gen != fullGen || sideCam != cam) return
        val bmp = bitmapRef.element as? Bitmap ?: return
        b.ivSideZoom.setImageBitmap(bmp)
        // The reference is cast so that the displayed bitmap can be stored back into it.
        @Suppress("UNCHECKED_CAST") val thumb = thumbRef as Ref.ObjectRef<Any?>
        thumb.element = bmp
        applyScore(snapshot.score)
    }

    private fun restartSideCountdown(cam: Int) {
        // Schedules both the exit after SIDE_ZOOM_SEC seconds and the first one-second tick, after
        // removing any earlier copies.
        sideLeft = SIDE_ZOOM_SEC
        ui.removeCallbacks(sideZoomExit)
        ui.removeCallbacks(sideTick)
        ui.postDelayed(sideZoomExit, SIDE_ZOOM_SEC * 1000L)
        ui.postDelayed(sideTick, 1000L)
        try { b.tvSideTip.text = "裁判正在查看 场边$cam（${SIDE_ZOOM_SEC}s）" } catch (t: Throwable) {}
    }

    // 后台线程每秒拉一张场边帧贴到 ivSideZoom，直到关闭或换机位
    private fun startSideZoomPreview(cam: Int) {
        // Only one side-zoom thread runs at a time. A missing address hides the view and relies on
        // onFrameBaseReady to start again later.
        if (sideRun) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            try { b.ivSideZoom.visibility = View.GONE } catch (t: Throwable) {}
            App.log("Main", "拉场边帧失败：裁判端地址为空（cam=$cam）")
            return
        }
        sideRun = true
        val thread = Thread({
            // The loop ends when sideRun is cleared or sideCam moves to another cam.
            while (sideRun && sideCam == cam) {
                try {
                    // The timestamp parameter makes every request URL different, so no cached
                    // frame is returned.
                    val conn = URL("$base/sideframe/frame?cam=$cam&_=${System.currentTimeMillis()}")
                        .openConnection() as HttpURLConnection
                    conn.connectTimeout = 1500
                    conn.readTimeout = 3000
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    if (conn.responseCode == 200) {
                        val bmp = BitmapFactory.decodeStream(conn.inputStream)
                        conn.inputStream.close()
                        // Checked again after the blocking fetch, because zoom may have ended
                        // meanwhile.
                        if (bmp != null && sideRun && sideCam == cam) {
                            ui.post {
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
            // Cleared on exit so that a later startSideZoomPreview can launch a new thread.
            sideRun = false
        }, "side-zoom-$cam")
        thread.isDaemon = true
        thread.start()
        sideThread = thread
    }

    private fun stopSideZoomPreview() {
        // The thread is not interrupted. It stops at its next loop check, up to one fetch and one
        // sleep later.
        sideRun = false
        sideThread = null
    }

    private fun startLogUploader() {
        LogUploader.stateProvider = {
            mapOf(
                "mode" to (if (Settings.mode(this) == Settings.MODE_MAIN) "MAIN" else "SIDE"),
                "camNo" to Settings.camNo(this),
                "court" to Settings.courtNo(this),
                "pushOn" to Settings.pushOn(this),
                "pushBase" to pushBase.ifBlank { Settings.recvUrl(this) },
                "cosPolling" to CosPush.isRunning,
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
        // Callers treat "" as "no address yet" and bail out. onFrameBaseReady restarts them once
        // discovery succeeds.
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
            // Reset before reporting, so after a failure the next netfrontBase call can try again.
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
        // Main mode restarts the netfront window and stream that bailed out for lack of an
        // address.
        if (Settings.mode(this) == Settings.MODE_MAIN) {
            startNetfrontPreview()
            restartNetfrontMjpeg()
        }
        val cam = sideCam
        // A side zoom already requested is restarted with the address that is now known.
        if (cam in 1..Settings.MAX_SIDE_CAM) {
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
            // Example: a 1000 px preview at density 2 gives 300, which is inside the 192..440
            // range; the height is 300 * 3 / 4 = 225.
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
        // The 700 ms timeouts keep each preview round short. Any error, a non-200 reply or
        // undecodable data gives null, and the connection is always disconnected.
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
        // Only one preview thread runs at a time. A missing address hides the view and the method
        // returns.
        if (nfRun) return
        val base = netfrontBase()
        if (base.isEmpty()) {
            try { b.ivNetfront.visibility = View.GONE } catch (_: Throwable) {}
            App.log("Main", "网前小窗失败：裁判端地址为空")
            return
        }
        nfRun = true
        // The tag marks that the click listener has been attached, so it is not added again on
        // later starts.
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
                    // When the current slot gives nothing, slot 1 is tried in the same round.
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
                // Example: a 50 ms fetch sleeps 150 ms, and a 300 ms fetch does not sleep, so
                // rounds are at least 200 ms apart.
                val dt = System.currentTimeMillis() - t0
                if (dt < 200) { try { Thread.sleep(200 - dt) } catch (_: InterruptedException) { break } }
            }
        }.apply { isDaemon = true; name = "netfront-preview" }.also { it.start() }
    }

    private fun stopNetfrontPreview() {
        // Clearing the flag ends the thread after its current round. Fullscreen is left first, so
        // the view returns to its small layout before it is hidden.
        nfRun = false
        nfThread = null
        setNetfrontFullscreen(false)
        try { b.ivNetfront.visibility = View.GONE } catch (_: Throwable) {}
    }

    // 后台拉 matchups 找下一场：有下一场才显示小字，没有就隐藏。每个 curMatchNo 只拉一次。
    private fun refreshNextMatchAsync(curMatchNo: Int) {
        // lastNextFor is set before fetching, so a failed fetch is not repeated for the same match
        // number.
        if (curMatchNo <= 0 || curMatchNo == lastNextFor) return
        val code = lastFetchCode
        if (code.isBlank()) return
        lastNextFor = curMatchNo
        val ladderBase = Settings.matchBase(this)
        // Uses the court setting, not matchCtx's court, for the matchups request.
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
        // Applies settings changed elsewhere, for example on the settings screen, and re-lays out
        // the preview.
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
        // Returns true only when new params were actually handed to the recorder. Before
        // initRecorder has set appliedParams, nothing is compared.
        val applied = appliedParams ?: return false      // 还没应用过参数不处理
        val next = effectiveParams()
        if (next == applied) return false
        // During recording the change waits for a later onStart, onResume or cloud refresh call.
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
        // Starts from the stored user params. Only main mode with push on changes them.
        val base = Settings.load(this)
        if (Settings.mode(this) != Settings.MODE_MAIN) return base
        if (!Settings.pushOn(this)) return base
        val out = base.copy(
            persistentRecorderSurface = Build.VERSION.SDK_INT >= 26
        )
        // Example: user params of 1920×1080 at 8 Mbps become 1280×720 at 3 Mbps while cloudForced
        // is set.
        return if (!cloudForced) out
        else out.copy(width = 1280, height = 720, bitrate = 3_000_000)
    }

    /** 异步：开了推流且 resolvePush 拿到第二个地址时 cloudForced=true，
     *  然后回 UI 线程重新比较并应用参数。 */
    private fun refreshCloudDecision() {
        Thread {
            // resolvePush may use the network, so this runs on a plain thread and switches to the
            // UI thread only to apply the result.
            val onCloud = Settings.pushOn(this) && Settings.resolvePush(this).second.isNotBlank()
            cloudForced = onCloud
            App.log("Main", "cloudForced=$onCloud")
            runOnUiThread { syncParamsFromSettings() }
        }.start()
    }

    override fun onStop() {
        super.onStop()
        // Stops polling and pauses the camera without releasing the recorder, so onStart can
        // resume it.
        stopScorePoll()
        rec?.pauseCamera()
        rec?.setForeground(false)
        App.log("Life", "onStop")
    }

    override fun onDestroy() {
        // The cleanup order tears down every timer, thread and push first, then detaches the
        // preview, then releases the recorder.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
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
        // Rotation changes which side band plays the top or bottom role, and the preview size must
        // be computed again.
        applyBandRoles()
        b.previewFrame.post { applyPreviewFrame() }
    }

    // ============ 缩略图：版本令牌防 stale ============

    private fun refreshThumb() {
        // Captures the new sequence before the thread starts. Both the empty case and the
        // thumbnail callback check it.
        val seq = ++thumbSeq
        Thread {
            val item = MediaLib.latest(this)
            if (item == null) {
                ui.post { if (seq == thumbSeq) b.btnGallery.setImageResource(R.drawable.ic_gallery) }
                return@Thread
            }
            // The thumbnail is delivered through a callback object that holds seq and this
            // activity.
            MediaLib.loadThumb(item.file, item.kind, THUMB_PX, GalleryThumbCallback(seq, this))
        }.start()
    }

    private fun setupRails() { applyBandRoles() }
    /** 按当前旋转，把顶栏/底栏挪进两侧栏 */
    private fun applyBandRoles() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rotation = wm.defaultDisplay.rotation
        val topBand: FrameLayout
        val bottomBand: FrameLayout
        // Rotations 0 and 90 put the top bar in the left band; 270 and 180 put it in the right
        // band.
        when (rotation) {
            Surface.ROTATION_0 /* 正握 */ -> { topBand = b.bandLeft; bottomBand = b.bandRight }
            Surface.ROTATION_90 -> { topBand = b.bandLeft; bottomBand = b.bandRight }
            Surface.ROTATION_270 -> { topBand = b.bandRight; bottomBand = b.bandLeft }
            else -> { topBand = b.bandRight; bottomBand = b.bandLeft }
        }
        moveInto(topBand, b.topBar)
        moveInto(bottomBand, b.bottomBar)
    }

    private fun moveInto(target: ViewGroup, view: View) {
        // A view can have only one parent, so it is detached before being added.
        if (view.parent == target) return
        (view.parent as? ViewGroup)?.removeView(view)   // 先从原父布局脱开再挂上
        target.addView(view)
    }

    /** 已授权直接初始化；缺的才弹授权框，少点一次 */
    private fun askPermissions() {
        // Only the missing permissions are requested. If both are already granted, the recorder is
        // created at once.
        val need = ArrayList<String>(2)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO)
        if (need.isEmpty()) initRecorder() else permLauncher.launch(need.toTypedArray())
    }

    // ── 录像 ─────────────────────────────────────────────────────────
    private fun initRecorder() {
        // One recorder per activity; a second call does nothing.
        if (rec != null) return
        rec = SliceRecorder(ui).apply {
            setCallback(object : SliceRecorder.Callback {
                override fun onReady() {
                    refreshInfo()
                    // Starts a recording that startRec deferred while the recorder reconfigured.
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
                    // Also consumes the deferred directory, so a failed reconfigure still tries to
                    // start recording.
                    pendingRecDir?.let { d ->
                        pendingRecDir = null
                        rec?.startRecording(d)
                    }
                }
                override fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long) {
                    if (Settings.mode(this@MainActivity) == Settings.MODE_MAIN) {
                        // Main mode uploads each slice on its own thread. Other modes hand the
                        // slice to LivePush with a non-negative duration.
                        Thread { liveUploadSlice(file, index, endMs - startMs, startMs) }.start()
                    } else {
                        LivePush.submit(file, index, (endMs - startMs).coerceAtLeast(0))
                    }
                    // 打点日志
                    if (SessionLog.active) SessionLog.slice(index, file.name, startMs, endMs, bytes, matchCtx?.game ?: 0)
                    // 散录（未开局）：每片落盘即清一次
                    if (matchCtx == null && !SessionLog.active) Retention.pruneSession(file.parentFile)
                    // 开了 COS 备份且备份就绪时入队
                    if (Settings.cosBackupOn(this@MainActivity) && CosBackup.isActive) CosBackup.submit(file, index, matchCtx?.game ?: 0)
                }
            })
        }
        // Prepared with the current params, which are recorded as appliedParams so that
        // syncParamsFromSettings has a baseline.
        rec?.prepare(this, params)
        rec?.setScoreBurnEnabled(Settings.burnScore(this))
        appliedParams = params
        // If the preview texture was already available, it is attached now; otherwise the texture
        // listener attaches it later.
        previewSurface?.let { rec?.setPreview(it) }
        App.log("Main", "recorder inited, previewSurface=${previewSurface != null}")
    }

    private fun onRecStarted() {
        // Runs from the recorder's onStarted, so the flag turns true only once recording has
        // actually begun.
        recording = true
        b.state.setText(R.string.recording)
        b.dot.setBackgroundResource(R.drawable.dot_rec)
        b.btnRec.setBackgroundResource(R.drawable.btn_rec_stop_bg)
        b.dot.alpha = 1f
        blinkDot()
        // An immediate poll puts the score on the recording from the start instead of after
        // POLL_MS.
        if (Settings.burnScore(this) && Settings.hasMatchSource(this)) {
            Thread { pollScoreOnce() }.start()
        }
        restartNetfrontMjpeg()

        // Non-main modes push to the judge side. Main mode with push on only listens for director
        // changes and may create the slice uploader.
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
            // The uploader is created only when server URL, room id and directory name are all
            // present; otherwise liveUploadSlice uses the per-request path.
            if (serverUrl.isNotBlank() && matchId.isNotBlank() && filename.isNotBlank()) {
                // Date in yyyyMMdd form from the recording start time.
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
        // A cam outside 1..MAX_SIDE_CAM cannot push, so the user is told and nothing starts.
        if (camNo !in 1..Settings.MAX_SIDE_CAM) { App.log("Main", "startPush skip: 未选机位(0)"); Toast.makeText(this, "未选机位（0号），请到设置页选机位后再推画面墙", Toast.LENGTH_LONG).show(); return }
        LivePush.setVideoEnabled(true)
        bindDirectorCallback()                // 每次推流起都重装一遍 onDirectorChange
        // A pushBase from startRec is preferred; otherwise the address is resolved here.
        val target = if (pushBase.isBlank()) Settings.resolvePush(this).first else pushBase
        val token  = pushToken
        if (Settings.pushOn(this) && target.isNotBlank()) {
            pushErrShown = false                 // 重置：新一次推流的失败再弹一次
            LivePush.onState = { s ->           // 推送失败只弹一次 toast
                App.log("LivePush", s)
                if (s.startsWith("推送失败") && !pushErrShown) {
                    pushErrShown = true
                    runOnUiThread { Toast.makeText(this, "$s（本地照常录）", Toast.LENGTH_LONG).show() }
                }
            }
            LivePush.onCommand = { cmd ->
                App.log("LivePush", "cmd from judge: $cmd")
                handleJudgeCommand(cmd)
            }
            LivePush.recState = { recording }    // 供 LivePush 查询本端录制状态
            pushActive = true
            // LivePush, CosPush and ShotPush all use the same target. pushActive is set just
            // before, so heartbeatOnce will not start a second push.
            LivePush.start(LivePush.Cfg(
                target, Settings.deviceId(this), Settings.courtNo(this), camNo,
                keepLocal = Settings.keepLocal(this), token = token), ui)
            CosPush.install(target, camNo, ui)
            ShotPush.install(target, token, Settings.courtNo(this), camNo, Settings.deviceId(this), rec, ui)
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
        // Main mode turns "camN" into a side zoom on N, with anything outside 1..MAX_SIDE_CAM
        // giving 0. Other modes pass the raw value to onJudgeDirector, which zooms only on its own
        // cam.
        CosPush.onDirectorChange = { d ->
            if (Settings.mode(this) == Settings.MODE_MAIN) {
                // director="camN" 转 N；其它值 → 0
                val n = Regex("cam(\\d+)").find(d)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ui.post { onLiveSideZoom(if (n != null && n in 1..Settings.MAX_SIDE_CAM) n else 0) }
            } else {
                if (d == "cam${Settings.camNo(this)}") {
                    App.log("Main", "裁判放大本路（持续推流中）")
                }
                ui.post { onJudgeDirector(d) }
            }
        }
    }

    /** 60 秒内复用上次解析的推流目标 */
    private fun hbTarget60s(): Pair<String, String> {
        val now = System.currentTimeMillis()
        // Example: a target resolved at time t is reused for every call before t + 60000 ms.
        if (now - hbTargetAt < 60_000) return hbTarget
        val target = Settings.resolvePush(this)
        hbTarget = target; hbTargetAt = now
        return target
    }

    /** 非主录模式下每 15s 发一次机位心跳 */
    private fun startCamHeartbeat() {
        if (Settings.mode(this) == Settings.MODE_MAIN) return  // 主录模式不发机位心跳
        // A non-null handler means the heartbeat is already running.
        if (hbHandler != null) return
        val h = Handler(Looper.getMainLooper()); hbHandler = h
        h.post(CamHeartbeatLoop(h, this))
        App.log("Main", "cam heartbeat started (15s)")
    }

    private fun stopCamHeartbeat() {
        hbHandler?.removeCallbacksAndMessages(null)
        hbHandler = null
    }

    /** 60s 心跳：刷新 reset_seq；裁判重置则把本机号清零并停录停推，否则按服务器给的 myCam 纠正本机号。 */
    fun heartbeatOnce() {
        // Uses the cached target, so a heartbeat resolves at most once a minute. A blank URL or a
        // null reply ends the call.
        val target = hbTarget60s()
        val url = target.first
        if (url.isBlank()) return
        val court = Settings.courtNo(this)
        val dev = Settings.deviceId(this)
        val hb = LanDiscovery.heartbeat(url, court, Settings.camNo(this), dev, target.second) ?: return
        // 裁判重置：记下新的 reset_seq，本机有号则清零
        if (hb.reset > Settings.resetSeq(this)) {
            Settings.setResetSeq(this, hb.reset)
            val old = Settings.camNo(this)
            if (old > 0) {
                Settings.setCamNo(this, 0)
                App.log("Main", "heartbeat: judge reset, cam $old -> 0")
                runOnUiThread {
                    updateCamBadge()
                    Toast.makeText(this, "", Toast.LENGTH_LONG).show()
                    stopRec()
                    stopPush()
                }
            }
            return
        }
        val cur = Settings.camNo(this)
        // 刚换过号（20s 内）的心跳不据服务器纠偏
        val recentPick = System.currentTimeMillis() - Settings.lastCamPickAtMs < 20_000L
        val mc = hb.myCam
        // A positive server cam that differs from the local one replaces it.
        if (mc > 0 && mc != cur && !recentPick) {
            Settings.setCamNo(this, mc)
            App.log("Main", "heartbeat: adopt myCam=$mc (was $cur)")
            runOnUiThread { updateCamBadge() }
        }
        // 服务器没有本机号而本机有号：重新占位
        if (hb.myCam == 0 && cur > 0 && !recentPick) {
            LanDiscovery.reserve(url, court, cur, dev, target.second)
        }
        // Recovers a push that could not start earlier, for example because no cam was chosen at
        // startRec time.
        if (Settings.camNo(this) > 0 && recording && !pushActive)
            runOnUiThread { startPush() }
    }

    private fun updateCamBadge() {
        val n = Settings.camNo(this)
        if (n in 1..Settings.MAX_SIDE_CAM) { b.tvCamBadge.text = n.toString(); b.tvCamBadge.visibility = View.VISIBLE }
        else b.tvCamBadge.visibility = View.GONE
    }

    /** 停止推流并清除推流相关回调 */
    private fun stopPush() {
        // Stops all three pushers and drops their callbacks, so late events do not reach this
        // activity.
        pushActive = false
        LivePush.stop(); CosPush.uninstall(); ShotPush.uninstall()
        LivePush.onState = null; LivePush.onCommand = null; CosPush.onDirectorChange = null
    }

    // ==== 录制状态 ====
    private fun onRecTick(slices: Int, bytes: Long, elapsedMs: Long) {
        b.timer.text = Storage.elapsed(elapsedMs)
    }

    private fun onRecStopped(slices: Int, bytes: Long, elapsedMs: Long) {
        // Runs from the recorder's onStopped. Backup, netfront stream and side switch stop before
        // the UI resets.
        recording = false
        if (CosBackup.isActive) CosBackup.stop()
        stopNetfrontMjpeg()
        stopSideFullscreenSwitch()
        b.state.setText(R.string.idle)
        b.dot.setBackgroundResource(R.drawable.dot_gray); b.dot.alpha = 1f
        b.btnRec.setBackgroundResource(R.drawable.btn_rec_bg)
        val dir = lastDir
        // The summary covers sessionStartMs to now with the recorder's slice and byte totals.
        if (dir != null) Storage.writeInfo(dir, params, slices, bytes, sessionStartMs, System.currentTimeMillis())
        // 把本场视频发布到相册
        if (slices > 0 && dir != null && !pushActive) {
            Thread {
                Storage.videos(dir).forEach { Gallery.publish(this, it) }
            }.start()
        }
        stopPush()
        liveUploader?.stop(); liveUploader = null   // 停录：收尾直传
        // Stopping recording also closes an open session.
        if (SessionLog.active) stopSession()
        // 主摄：停录即自动上传
        if (slices > 0 && dir != null && Settings.mode(this) == Settings.MODE_MAIN)
            Thread { uploadMainRecording(dir) }.start()
        if (slices > 0) refreshThumb()
    }

    /** 分片就绪即上传到 /live_seg；有 liveUploader 时交给它。无上传地址或房间码则跳过。 */
    private fun liveUploadSlice(ts: File, idx: Int, dur: Long, startMs: Long) {
        // The uploader created in onRecStarted takes priority. Without it each slice needs an
        // upload base, a room id and lastDir, or it is skipped.
        liveUploader?.let { it.submit(ts, idx, dur, startMs); return }
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        if (base.isBlank()) { App.log("Main", "live_seg skip: 未配置主录制上传地址"); return }
        val room = Settings.liveRoomId(this); if (room.isBlank()) { App.log("Main", "live_seg skip: 直播房间码为空"); return }
        val dev = Settings.deviceId(this)
        val role = if (Settings.mode(this) == Settings.MODE_MAIN) "main" else "side"
        val cam = "" + Settings.camNo(this)
        val game = lastDir?.name ?: return
        val date = SimpleDateFormat("", Locale.US).format(Date(sessionStartMs))
        val url = "$base/live_seg?token=${enc("<upload-token>")}&room=${enc(room)}&dev=${enc(dev)}&role=${enc(role)}" +
                  "${enc(cam)}${enc(game)}&date=${enc(date)}&idx=$idx"
        val ok = postRaw(url, ts); App.log("Main", "$room/$cam idx=$idx$ok")
    }

    /** 主录制结束：先 finalize；失败则逐个上传本地分片后再 finalize。随后停直播层；
     *  成功则把观看链接放进剪贴板并弹出二维码。 */
    private fun uploadMainRecording(dir: File) {
        // Finalize is tried first. If it fails, every slice is uploaded in order and finalize is
        // tried again; live_stop is then sent. On success the watch link goes to the clipboard and
        // a QR dialog opens.
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        val cam = "" + Settings.camNo(this)
        val room = Settings.liveRoomId(this).ifBlank { dir.name }
        SimpleDateFormat("", Locale.US).format(Date(sessionStartMs))
        val game = dir.name
        val finUrl = "$base/finalize?token=${enc("<upload-token>")}&room=${enc(room)}${enc(cam)}${enc(game)}&game=1"
        val stopUrl = base + "/live_stop?token=" + enc("<upload-token>") + "&room=" + enc(room)

        var result = postText(finUrl, "")
        if (result == null) {
            // finalize 失败：逐个上传本地分片再重试；上传失败则保留本地原片
            val files = Storage.videos(dir)
            if (files.isEmpty()) { runOnUiThread { Toast.makeText(this, "主录制：没有可上传的分片", Toast.LENGTH_LONG).show() }; return }
            runOnUiThread { Toast.makeText(this, "主录制：回退整传 0/${files.size}", Toast.LENGTH_SHORT).show() }
            // Slices are numbered from 1. The first failed upload stops the loop and leaves the
            // local files in place.
            files.forEachIndexed { i, f ->
                val ff = if (f.name.endsWith("")) "" else ""
                val ok = postRaw("$base/upload?token=${enc("<upload-token>")}${enc(game)}&idx=${i + 1}$ff", f)
                if (!ok) { runOnUiThread { Toast.makeText(this, "主录制上传失败：${f.name}（本地原片保留）", Toast.LENGTH_LONG).show() }; return }
            }
            result = postText(finUrl, "")
        }
        // Sent whether or not finalize succeeded, unless the fallback path returned early.
        postText(stopUrl, "")
        val link = watchUrl()
        if (result != null) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
            runOnUiThread { showWatchQr(link, "主录制已归档 · 扫码看回放", "用手机相机/微信扫码，即可在浏览器观看本场回放。") }
        } else runOnUiThread { Toast.makeText(this, "主录制转码/归档失败（本地原片保留）", Toast.LENGTH_LONG).show() }
    }

    /** 观看页地址：上传地址去掉 /rec 后接 recwatch.html，dev 为直播房间码。 */
    private fun watchUrl(): String {
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        val room = Settings.liveRoomId(this)
        // Example: an upload base ending in "/rec" loses that suffix and gets
        // "/recwatch.html?dev=" plus the encoded room id.
        return base.removeSuffix("/rec") + "/recwatch.html?dev=" + enc(room)
    }

    /** 直播二维码：房间码为空时提示，否则弹出观看页二维码。 */
    private fun showLiveQr() {
        val room = Settings.liveRoomId(this)
        if (room.isBlank()) {
            Toast.makeText(this, "直播房间码为空（主摄自动用本机ID；场边请先在设置填主摄二维码里的 dev）", Toast.LENGTH_LONG).show(); return
        }
        showWatchQr(watchUrl(), "直播中 · 扫码看实时画面",
            "用手机相机/微信扫码，即可在浏览器实时观看本机直播（无比赛也能看）。停止后自动变回放。")
    }

    private fun showWatchQr(link: String, title: String, msg: String) {
        // 220 dp, but never below 200 px; at density 2 this is 440 px.
        val px = (220 * resources.displayMetrics.density).toInt().coerceAtLeast(200)
        val bmp = try {
            // The bit matrix is px by px, and each set module becomes a black pixel. An encoding
            // error leaves bmp null and the dialog shows an empty image.
            val mx = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, px, px)
            Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565).apply {
                for (x in 0 until px) for (y in 0 until px) setPixel(x, y, if (mx.get(x, y)) Color.BLACK else Color.WHITE)
            }
        } catch (e: WriterException) { App.log("Main", "qr encode err ${e.message}"); null }

        val img = ImageView(this).apply { if (bmp != null) setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(0, 4, 0, 4) }
        val urlTv = TextView(this).apply { text = link; setTextIsSelectable(true); textSize = 13f; setTextColor(0xFF9AA3B2.toInt()); setPadding(20, 12, 20, 4) }
        val copyBtn = Button(this).apply { text = ""; setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
            Toast.makeText(this@MainActivity, "", Toast.LENGTH_SHORT).show() } }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(20, 4, 20, 12)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL }
            addView(img, lp); addView(urlTv); addView(copyBtn)
        }
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(msg).setView(box)
            .setPositiveButton("", null).show()
    }

    /** 以 application/octet-stream 原样 POST 单个文件，2xx 为成功。 */
    private fun postRaw(url: String, file: File): Boolean = try {
        // Streams the file as the request body. Any 2xx reply gives true, and any exception or
        // other code gives false.
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.connectTimeout = 30000; c.readTimeout = 120000
        file.inputStream().use { input -> c.outputStream.use { input.copyTo(it) } }
        val ok = c.responseCode in 200..299; c.disconnect(); ok
    } catch (e: Exception) { App.log("Main", "upload raw err $url ${e.message}"); false }

    /**
     * HTTP POST,JSON 正文(UTF-8)。
     *
     * 成功(2xx)时返回响应 JSON 的 url 字段;url 为空、请求失败或出错时返回 null。
     */
    private fun postText(url: String, body: String): String? {
        // Waits up to five minutes for a reply. A 2xx reply yields its "url" field or null when
        // blank. If there is no error body to read, the read throws and the catch returns null.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 30_000
            conn.readTimeout = 300_000   // 至多等 5 分钟
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val resp = if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                       else conn.errorStream.bufferedReader(Charsets.UTF_8).readText()
            conn.disconnect()
            if (code in 200..299) JSONObject(resp).optString("url").ifBlank { null }
            else { App.log("Main", "finalize fail $code $resp"); null }
        } catch (e: Exception) {
            App.log("Main", "finalize err ${e.message}")
            null
        }
    }

    /** URL 参数编码(UTF-8)。 */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // 录制中圆点闪烁,每 800ms 切换一次
    private fun blinkDot() {
        // Stops rescheduling once recording is false; otherwise alpha switches between 1 and 0.15
        // every 800 ms.
        if (!recording) return
        b.dot.alpha = if (b.dot.alpha > 0.5f) 0.15f else 1f
        ui.postDelayed({ blinkDot() }, 800)
    }

    private fun startRec() {
        // No recorder, or recording already running, does nothing. Burn settings are pushed to the
        // recorder before every start.
        val r = rec ?: return
        if (recording) return
        // 跟随设置里的比分开关;裁判端模式的比分由 pollJudgeOnce 轮询写入 setScore
        r.setScoreBurnEnabled(Settings.burnScore(this))
        r.setNetfrontBurnEnabled(Settings.burnNetfront(this))
        b.timer.text = "00:00"
        // Chosen before any thread starts, so lastDir and the deferred directory agree.
        val dir = recordingDir()
        lastDir = dir
        sessionStartMs = System.currentTimeMillis()
        // 推流开启:先解析 push 地址并载入参数,再在主线程开始录制;
        // 推流关闭:后台解析地址,同时直接开录。RecParams 是 data class,!= 比较值相等。
        if (Settings.pushOn(this)) {
            Thread {
                val (url, token) = Settings.resolvePush(this)
                pushBase = url
                pushToken = token
                val host = Settings.resolveStreamHost(this)
                App.log(
                    "Main",
                    "${host.ifBlank { "" }}${Settings.streamNo(this)}${Settings.douyinRtmpUrl(this).ifBlank { "空（不推流）" }}"
                )
                val p = Settings.load(this)
                runOnUiThread {
                    if (p != appliedParams && !recording) {
                        params = p; appliedParams = p
                        // 参数有变:先重配录制器,记下待录目录
                        pendingRecDir = dir
                        rec?.reconfigure(p)
                    } else r.startRecording(dir)
                }
            }.start()
        } else {
            Thread {
                val (url, token) = Settings.resolvePush(this)
                if (url.isNotBlank()) pushBase = url
                pushToken = token
                App.log("Main", "裁判端地址已解析（推流关）：${pushBase.ifBlank { "" }}")
            }.start()
            r.startRecording(dir)
        }
    }

    private fun stopRec() {
        val r = rec ?: return
        if (!recording) return
        // Only asks the recorder to stop; the state changes in onRecStopped.
        r.stopRecording()
    }

    /** 本次录制的目录:有裁判端场次用该场次目录;主模式且设了主场次号用该场次目录;
     *  否则新建会话目录。 */
    private fun recordingDir(): File {
        // The order is: the active match, then main mode with a main match number (game 1), then a
        // fresh session directory.
        val mainNo = Settings.mainMatchNo(this)
        matchCtx?.let {
            return Storage.matchDir(this, it.court, it.matchNo, it.game, posOf())
        }
        // 主模式:按主场次号归入场次目录
        if (Settings.mode(this) == Settings.MODE_MAIN && mainNo.isNotBlank()) {
            return Storage.matchDir(this, Settings.courtNo(this), mainNo, 1, posOf())
        }
        return newSessionDir()
    }

    /** 当前设备的机位号字符串。 */
    private fun posOf(): String = Settings.camNo(this).toString()

    // ======================= 裁判端指令 =======================

    /** 处理裁判端指令;主模式(mode=0)下忽略。 */
    private fun handleJudgeCommand(cmd: String) {
        // Main mode gets its match from score polling, so judge commands are ignored there.
        if (Settings.mode(this) == Settings.MODE_MAIN) {
            App.log("Main", "judge cmd ignored (main mode): $cmd")
            return
        }
        when {
            // A valid rec_start moves the recorder into the new match directory, writing the old
            // match's summary first if recording. It then starts judge polling and the backup. A
            // command that does not parse still starts recording in the current directory.
            cmd.startsWith("rec_start") -> {
                val newCtx = parseMatchMeta(cmd)
                if (newCtx != null) {
                    val oldCtx = matchCtx
                    matchCtx = newCtx
                    val newDir = Storage.matchDir(
                        this, newCtx.court, newCtx.matchNo, newCtx.game, posOf(),
                    )
                    // 切换场次:录制中先为上一场补写记录 JSON 再切目录
                    if (recording && oldCtx != null && oldCtx != newCtx) {
                        val oldDir = Storage.matchDir(this, oldCtx.court, oldCtx.matchNo, oldCtx.game, posOf())
                        writeRecordJsonFor(oldDir)
                    }
                    rec?.switchDir(newDir)
                    startJudgePoll(newCtx.matchNo, newCtx.court, newCtx.game, newDir.parentFile!!)

                    // 开启了 COS 备份且未在运行时,为本场启动备份
                    if (Settings.cosBackupOn(this) && !CosBackup.isActive) {
                        CosBackup.startForMatch(this, newCtx.court, newCtx.matchNo, posOf())
                        App.log(
                            "CosBackup",
                            "rec_start -> 备份启动 court=${newCtx.court} code=${newCtx.matchNo}",
                        )
                    }
                }
                if (!recording) startRec()
            }
            // Ends the match: stops backup, writes the summary, clears matchCtx and the score, and
            // moves the recorder to a fresh session directory while recording continues.
            cmd == "rec_default" -> {
                // 本场结束:补写记录 JSON,切回新会话目录
                if (CosBackup.isActive) {
                    CosBackup.stop()
                }
                val oldCtx = matchCtx
                if (recording && oldCtx != null) {
                    writeRecordJsonFor(
                        Storage.matchDir(this, oldCtx.court, oldCtx.matchNo, oldCtx.game, posOf()),
                    )
                }
                matchCtx = null
                stopJudgePoll()
                rec?.clearScore()
                rec?.switchDir(newSessionDir())
            }
            // Stops backup, polling and the score, then stops recording if it is running.
            cmd == "rec_stop" -> {
                if (CosBackup.isActive) {
                    CosBackup.stop()
                }
                stopJudgePoll()
                rec?.clearScore()
                if (recording) stopRec() else App.log("Main", "rec_stop ignored: not recording")
            }
            else -> {
                App.log("Main", "unknown judge cmd: $cmd")
            }
        }
    }

    /** 解析 rec_start 指令中的场地、场次号和局数;场地或场次号缺失时返回 null,局数缺省为 1。 */
    private fun parseMatchMeta(cmd: String): MatchMeta? {
        val tokens = cmd.split(*charArrayOf())
        if (tokens.firstOrNull() != "rec_start") return null
        var court = 0
        var code = ""
        var game = 0
        tokens.drop(1).forEach { tok ->
            val kv = tok.split(*charArrayOf(), limit = 2)
            if (kv.size == 2) {
                when (kv[0]) {
                    "" -> court = kv[1].toIntOrNull() ?: 0
                    "" -> code = kv[1]
                    "" -> game = kv[1].toIntOrNull() ?: 0
                }
            }
        }
        // A positive court and a non-blank code are required; a missing or non-positive game
        // becomes 1.
        if (court <= 0 || code.isBlank()) return null
        return MatchMeta(court, code, if (game > 0) game else 1)
    }

    // ======================= 裁判端 mode=1 比分轮询 =======================

    /** rec_start 后启动比分轮询;先停掉前一场的轮询。 */
    private fun startJudgePoll(code: String, court: Int, game: Int, metaDir: File) {
        // At most one poll loop runs at a time; any previous loop is stopped before the state is
        // replaced.
        stopJudgePoll()
        judgePollCode = code
        judgePollCourt = court
        judgePollGame = game
        judgeMetaDir = metaDir
        judgeManifestWritten = false
        val th = HandlerThread("judge-poll").apply { start() }
        judgePollThread = th
        val handler = Handler(th.looper)
        judgePollHandler = handler
        // The Runnable reschedules itself through judgePollHandler, so once stopJudgePoll nulls
        // that field no further round is queued.
        handler.post(object : Runnable {
            override fun run() {
                pollJudgeOnce()
                // 每 3 秒轮询一次
                judgePollHandler?.postDelayed(this, 3000L)
            }
        })
    }

    /** 拉一次 HTTP。失败 log 后丢弃,下个 3 秒再试。 */
    private fun pollJudgeOnce() {
        // Runs on the judge-poll thread. Once stopJudgePoll has cleared the directory it returns
        // at once.
        val metaDir = judgeMetaDir ?: return
        val base = Settings.matchBase(this)
        try {
            // 1) 拉比分快照
            val md = MatchApi.fetch(base, judgePollCode, judgePollCourt)
            // 填入录制器比分绘制层 + 记住最近拉到分数的场次号
            rec?.setScore(md.score)
            lastFetchCode = judgePollCode
            ui.post {
                applyScore(md.score)
                updatePreviewOverlay(md.score, md.gameNo, md.title)
                // 刷新下一场信息
                refreshNextMatchAsync(md.matchNo)
            }
            // 2) 场次 manifest 只建一次
            if (!judgeManifestWritten) {
                Storage.ensureMatchManifest(
                    metaDir, judgePollCode, judgePollCourt, judgePollGame, md, params,
                )
                judgeManifestWritten = true
            }
            // 3) 拉全量比分事件并写入
            val results = MatchApi.fetchScoreEvents(base, md.matchupId)
            Storage.writeEventsJson(metaDir, md.matchupId, judgePollGame, results)
            // 4) 比分合进 manifest
            Storage.mergeScoresIntoManifest(
                metaDir, judgePollCode, judgePollCourt, judgePollGame, results, md,
            )
        } catch (e: Throwable) {
            App.log("Main", "judge poll failed: ${e.message}")
        }
    }

    private fun stopJudgePoll() {
        // Queued rounds are removed before the looper quits, and the directory is cleared so a
        // round already running stops writing.
        judgePollHandler?.removeCallbacksAndMessages(null)
        judgePollHandler = null
        judgePollThread?.quitSafely()
        judgePollThread = null
        judgeMetaDir = null
    }

    private fun setupPreview() {
        b.preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // The surface is wrapped at once and handed to the recorder if one exists;
                // initRecorder attaches it otherwise.
                previewSurface = Surface(st)
                App.log("Main", "surface avail $w$h")
                rec?.setPreview(previewSurface)
                b.preview.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyTransform() }
                applyTransform()
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = applyTransform()
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                App.log("Main", "surface destroyed")
                rec?.setPreview(null)
                runCatching { previewSurface?.release() }
                previewSurface = null
                // Returning true lets the TextureView release its SurfaceTexture after this
                // callback.
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }
    }

    /**
     * 预览取景框按设置的宽高比在可用区内完整显示、居中；比例 <= 0 时铺满可用区。
     * 尺寸确定后再刷新预览矩阵。
     */
    private fun applyPreviewFrame() {
        val row = b.mainRow
        // Without a measured row there is nothing to fit, so the call posts itself until layout
        // has run.
        if (row.width <= 0 || row.height <= 0) { row.post { applyPreviewFrame() }; return }
        // 可用取景区：宽取整行的 8/10，高取整行高度
        val availW = row.width * 8f / 10f          // preview 占 8/10
        val availH = row.height.toFloat()
        val ratio = Settings.aspect(this)          // 宽 ÷ 高
        var fw: Float
        var fh: Float
        // Example: a 2000×900 row gives 1600×900 available. At 4:3, 1600/900 is above 1.333, so
        // the frame becomes 1200×900; at 16:9 it stays 1600×900.
        if (ratio <= 0f) { fw = availW; fh = availH }  // 铺满可用区
        else if (availW / availH > ratio) { fh = availH; fw = availH * ratio }   // 受高限制 → 窄
        else { fw = availW; fh = availW / ratio }                                // 受宽限制 → 矮
        val bp = b.previewFrame.layoutParams as LinearLayout.LayoutParams
        bp.weight = 0f
        bp.width = fw.toInt(); bp.height = fh.toInt()
        bp.gravity = Gravity.CENTER
        b.previewFrame.layoutParams = bp

        // 取景区尺寸生效后再换矩阵。
        b.preview.post { applyTransform() }
        App.log("preview", "frame ratio=${if (ratio<=0f) "全屏" else ratio} -> ${fw.toInt()}x${fh.toInt()} (avail ${availW.toInt()}x${availH.toInt()})")
    }

    // Apply both rotation and aspect-fill in one matrix.
    private fun applyTransform() {
        // Returns until both the texture and a measured view exist.
        val stx = b.preview.surfaceTexture ?: return
        val vw = b.preview.width.toFloat(); val vh = b.preview.height.toFloat()
        if (vw <= 0 || vh <= 0) return
        // 预览缓冲 = 采集分辨率(params.width/height)
        stx.setDefaultBufferSize(params.width, params.height)
        // The double modulo keeps a negative offset inside 0..359.
        val deg = (((Settings.load(this).rotationOffset + BASE_PREVIEW_ROTATION) % 360) + 360) % 360
        val sw = params.width.toFloat(); val sh = params.height.toFloat()
        val sxF = vw / sw; val syF = vh / sh
        // fill 时画面占满控件、裁掉超出；否则整幅画面完全显示。
        val fill = judgeZoom
        // Example: view 1600×900, buffer 1920×1080, deg 90: both ratios are 0.833. Fit uses 0.833.
        // Fill also starts at 0.833, but since 0.833 < 1.0 it becomes 1.15 × 0.833 = 0.958.
        var k = if (fill) maxOf(sxF, syF) else minOf(sxF, syF)
        if (fill && k < 1.2f * minOf(sxF, syF)) k = JUDGE_ZOOM_FACTOR * maxOf(sxF, syF)  // 两向比例接近时再额外放大15%
        // At 90 or 270 degrees the buffer's width and height swap on screen, so the scaled size
        // uses sh for width and sw for height.
        val rw = if (deg != 90 && deg != 270) sw * k else sh * k
        val rh = if (deg != 90 && deg != 270) sh * k else sw * k
        val m = Matrix()
        // Pre-operations apply in reverse: move the center to the origin, scale, rotate, then move
        // back to the view center.
        m.setTranslate(vw / 2f, vh / 2f)
        m.preRotate(deg.toFloat())
        m.preScale(rw / vw, rh / vh)
        m.preTranslate(-vw / 2f, -vh / 2f)
        b.preview.setTransform(m)
        App.log("preview", "transform rot=$deg fill=$fill k=${"%.4f".format(k)} view=${vw.toInt()}x${vh.toInt()} buf=${params.width}x${params.height}")
    }

    private fun setupButtons() {
        b.btnRec.setOnClickListener {
            if (rec == null) { Toast.makeText(this, "录制器还没就绪", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // In main mode a manual start or stop is also reported to the console.
            if (recording) { stopRec(); if (Settings.mode(this) == Settings.MODE_MAIN) RecCtrlPoller.setAction(this, "stop") }
            else { startRec(); if (Settings.mode(this) == Settings.MODE_MAIN) RecCtrlPoller.setAction(this, "start") }
        }
        b.btnPhoto.setOnClickListener { takePhoto() }
        b.btnGallery.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java)) }
        b.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("recording", recording)) }
        b.btnQr.setOnClickListener { showLiveQr() }
        b.btnWatch.setOnClickListener { startActivity(Intent(this, LiveWatchActivity::class.java)) }
    }

    // ---- 拍照：在当前分辨率下截一张 jpg ----
    private fun takePhoto() {
        val r = rec ?: run { Toast.makeText(this, "录制器还没就绪", Toast.LENGTH_SHORT).show(); return }
        // One photo at a time; the lock is released in the capture callback.
        if (shutterLock) return
        shutterLock = true
        shutterFx()
        val dir = Storage.todayPhotoDir(this)
        val name = "photo_" + SimpleDateFormat("HHmmss", Locale.US).format(Date()) + ".jpg"
        // A null file means the capture failed. Publishing runs on a thread and then refreshes the
        // thumbnail.
        r.capturePhoto(File(dir, name)) { f ->
            // 拍照回调到来后释放快门锁
            shutterLock = false
            if (f != null) Thread { try { Gallery.publishImage(this, f)
                runOnUiThread { Toast.makeText(this, "已拍照：${f.name}", Toast.LENGTH_LONG).show(); refreshThumb() } } catch (e: Exception) { App.logError("takePhoto-publish", e) } }.start()
            else runOnUiThread { Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show() }
        }
    }
    // 快门特效：按钮按压动画 + 闪光 + 震动 + 快门音
    private fun shutterFx() {
        // 按钮：先换按下 drawable + 缩放回弹，再恢复默认
        b.btnPhoto.setBackgroundResource(R.drawable.btn_photo_press_bg)
        // The pressed background is restored after 160 ms, while the scale dips to 0.84 and
        // springs back.
        ui.postDelayed({ try { b.btnPhoto.setBackgroundResource(R.drawable.btn_photo_bg) } catch (_: Throwable) {} }, 160)
        b.btnPhoto.animate().scaleX(0.84f).scaleY(0.84f).setDuration(70).withEndAction {
            b.btnPhoto.animate().scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(OvershootInterpolator()).start()
        }.start()
        // 闪光层：先显出再渐隐
        b.flash.alpha = 0.55f
        b.flash.animate().alpha(0f).setDuration(180).setStartDelay(30).start()
        vibrate(60)
        shutterSound()
    }
    private fun vibrate(ms: Long) {
        try {
            val vib = getSystemService(Vibrator::class.java) ?: return
            // API 26 and later use VibrationEffect; older versions use the deprecated duration
            // call.
            if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vib.vibrate(ms)
        } catch (e: Throwable) { App.logError("vibrate", e) }
    }
    // 快门合成音：两段衰减正弦拼成的短音，无需音频文件
    private fun shutterSound() {
        try {
            // At 16 kHz each tone is 720 samples (45 ms). The two tones, 1180 Hz then 1560 Hz, are
            // written one after the other into a mono buffer of 1440 samples.
            val sr = 16000
            val len = (sr * 0.045).toInt()
            val buf = ShortArray(len * 2)
            for (ch in 0..1) {
                val freq = if (ch == 0) 1180.0 else 1560.0
                val off = ch * len
                for (i in 0 until len) {
                    val t = i / sr.toDouble()
                    // The decay of exp(-70t) falls to about 0.04 of its start by the end of each
                    // tone, and the second tone is quieter.
                    val env = Math.exp(-t * 70.0) * (if (ch == 0) 0.75 else 0.5)
                    buf[off + i] = (sin(2.0 * Math.PI * freq * t) * env * 0.8 * 32767).toInt().toShort()
                }
            }
            val tr = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(len * 4).setTransferMode(AudioTrack.MODE_STATIC).build()
            tr.write(buf, 0, buf.size); tr.play()
            // Released after 900 ms, well after the 90 ms of sound has finished.
            ui.postDelayed({ try { tr.release() } catch (_: Throwable) {} }, 900)
        } catch (e: Throwable) { App.logError("shutter-sound", e) }
    }
    private fun newSessionDir(): File {
        // Gives root/yyyyMMdd/HHmmss_NNNN with a random 1000..9999 suffix, so two calls within the
        // same second usually get separate directories. The directory is created at once.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val t = SimpleDateFormat("HHmmss", Locale.US).format(Date()) +
                "_" + (1000..9999).random()
        return File(File(Storage.root(this), day), t).also { it.mkdirs() }
    }

    private fun refreshInfo() {
        // Reloads the stored user params into `params`, without the push or cloudForced
        // adjustments that effectiveParams adds.
        params = Settings.load(this)
    }

}
