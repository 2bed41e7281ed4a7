package com.zalsanix.rec

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File
import java.util.Collections

class MainActivity : AppCompatActivity() {

    companion object {
        private const val BASE_PREVIEW_ROTATION = 270
        private const val JUDGE_ZOOM_FACTOR = 1.15f
        private const val REC_TOKEN = "REC_TOKEN_PLACEHOLDER"
        private const val THUMB_PX = 160
    }

    private var appliedParams: RecParams? = null
    internal lateinit var b: ActivityMainBinding
    private var cloudForced = false
    private var params = RecParams()
    internal var rec: SliceRecorder? = null
    private var recording = false
    internal val ui = Handler(Looper.getMainLooper())

    @Volatile private var nfIdx = 1
    private val nfBad = java.util.Collections.synchronizedSet(HashSet<Int>())
    @Volatile private var nfBaseResolving = false
    private var nfFull = false                              // netfront fullscreen state
    @Volatile internal var fullGen = 0
    private var nfFbN = 0
    private var nfMjpeg: NetfrontMjpeg? = null
    private var nfWatchdog: Runnable = Runnable {}

    private var judgePollThread: HandlerThread? = null
    private var judgePollHandler: Handler? = null
    private var judgePollCode = ""
    private var judgePollCourt = 0
    private var judgePollGame = 0
    private var judgeManifestWritten = false
    private var judgeMetaDir: java.io.File? = null

    private var matchCtx: MatchMeta? = null
    private val POLL_MS = 5000L

    @Volatile private var polling = false
    private var pollThread: Thread? = null

    internal var thumbSeq = 0

    private var lastDir: File? = null
    private var pendingRecDir: File? = null
    private var lastScoreData: ScoreBurner.ScoreData? = null
    private var liveUploader: LiveTsUploader? = null
    private var previewSurface: Surface? = null
    private var shutterLock = false

    @Volatile private var pushBase = ""
    private var pushToken = ""
    private var pushActive = false
    private var pushErrShown = false

    private var sessionStartMs: Long = 0L
    @Volatile private var ctrlMatchCode = ""   // 控制台选的场：比赛号未填时作为 code
    @Volatile private var lastTName = ""       // 最近一次比分快照的赛事名
    private var lastScoreTop = -1; private var lastScoreBot = -1   // 比分未变不重复写事件
    private val LIVE_STATUS = setOf("coin", "ongoing", "paused", "end_prompt")   // 无分组号时据此判断已开赛
    private var lastFetchCode = ""             // 最近一次 fetch 用的 code
    private var lastNextFor = -1

    @Volatile internal var sideCam = 0     // 0=无
    private var sideLeft = 0                     // 剩余秒
    private var sideH264: SideH264? = null
    internal var sideMjpeg: NetfrontMjpeg? = null
    private var sideRun = false
    private var sideThread: Thread? = null
    private var sideBaseCache = ""
    private val sideTick = object : Runnable {
        override fun run() {
            val n = sideCam
            // Counts down once per second while more than one second is left. When the count
            // reaches 1, or the side camera is cleared, the side zoom exits. For example, starting
            // at 10 gives nine ticks.
            if (n != 0 && sideLeft > 1) { sideLeft--
                runCatching { b.tvSideTip.text = "裁判正在查看 场边$n（${sideLeft}s）" }            // 每秒倒数
                ui.postDelayed(this, 1000); return }
            setLiveSideZoom(0)
        }
    }
    private val SIDE_ZOOM_SEC = 10
    @Volatile private var judgeZoom = false
    private val judgeZoomExit = Runnable { setJudgeZoom(false) }
    private val sideZoomExit = Runnable { setLiveSideZoom(0) }

    private val nfFullExit = Runnable { setNetfrontFullscreen(false) }
    @Volatile private var nfRun = false; private var nfThread: Thread? = null
    private var nfBaseCache = ""

    // ---- 相机心跳 ----
    private var hbHandler: Handler? = null
    private var hbTargetAt: Long = 0L
    private var hbTarget: Pair<String, String> = "" to ""

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.CAMERA] == true &&
            res[Manifest.permission.RECORD_AUDIO] == true
        ) initRecorder() else Toast.makeText(this, "没有相机/麦克风权限，App 无法工作", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterFullscreen(this)
        setupRails()
        params = Settings.load(this)
        setupPreview()
        b.previewFrame.post { applyPreviewFrame() }
        setupButtons()
        refreshInfo()
        askPermissions()
        startLogUploader()

        // 版本检查
        UpdateChecker.check(this) { _, _ -> }
        // 控制台远控开拍/结束
        RecCtrlPoller.setOnCommand { cmd ->
            if (cmd == "start") { if (!recording) startRec() } else if (cmd == "stop") { if (recording) stopRec() }
        }
        // 控制台选场：记下控制台场，起比分轮询
        RecCtrlPoller.setOnMatch { code -> ctrlMatchCode = code; startScorePoll() }
        RecCtrlPoller.setOnSession { cmd, _ -> onSessionCmd(cmd) }
        RecCtrlPoller.setRecording { recording }
        RecCtrlPoller.setDeviceCode { Settings.deviceId(this) }
        RecCtrlPoller.start(this)
        startCamHeartbeat()
        updateCamBadge()
    }

    override fun onStart() {
        super.onStart()
        refreshCloudDecision()
        // 参数未重新同步时只恢复相机
        if (!syncParamsFromSettings()) rec?.resumeCamera()
        refreshThumb()
        rec?.setScoreBurnEnabled(Settings.burnScore(this))
        rec?.setNetfrontBurnEnabled(Settings.burnNetfront(this))
        startScorePoll()
        Thread { Retention.sweep(Storage.root(this), null) }.start()   // 回主页也扫一次保留策略
        rec?.setForeground(true)
        App.log("Life", "onStart")
    }

    /** 启动比分轮询：需开比分烧录，且有比赛来源或控制台选场。 */
    private fun startScorePoll() {
        // This guard keeps onStart and console match selection from starting a second poll thread.
        if (polling) return
        if (!Settings.burnScore(this)) return
        if (!Settings.hasMatchSource(this) && ctrlMatchCode.isBlank()) { b.txtScore.isVisible = false; return }
        polling = true; b.txtScore.isVisible = true
        // The interrupt from stopScorePoll ends the sleep and breaks the loop at once. The daemon
        // flag keeps the thread from holding the process open.
        pollThread = Thread({ while (polling) { pollScoreOnce(); try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { break } } }, "score-poll")
            .apply { isDaemon = true; start() }
    }
    private fun stopScorePoll() { polling = false; pollThread?.interrupt(); pollThread = null }

    /** 拉一次比分：有分组号先握手取 code，再 fetch 快照；已开赛则进场，录制中写清单与事件。 */
    private fun pollScoreOnce() {
        var mid7 = ""
        val base = Settings.matchBase(this)
        // The court of the entered match takes priority over the configured court.
        val court = matchCtx?.court ?: Settings.courtNo(this)
        val group = Settings.groupNo(this)
        try {
            var code = Settings.matchCode(this)
            // The match picked on the console is used only when no match code is set. A group
            // handshake below overrides both.
            if (code.isBlank()) code = ctrlMatchCode
            var entered = false
            var tName = ""
            var gameNo: Int
            if (!group.isBlank()) {
                val hs = MatchApi.handshake(base, group, court)
                // A blank access code means the handshake failed, so its error text is shown and
                // this poll ends.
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
            if (gameNo <= 0) gameNo = s.gameNo
            // Without a group number there is no handshake flag, so the match counts as started
            // only when the status is one of LIVE_STATUS.
            if (group.isBlank()) entered = LIVE_STATUS.contains(s.status)
            // Falls back to the game number when the snapshot has no positive match number. For
            // example, matchNo 0 with gameNo 3 gives 3.
            val matchNo = if (s.matchNo > 0) s.matchNo else gameNo
            lastTName = if (tName.isBlank()) s.title else tName
            // Until the match has started, nothing is entered and no manifest or events are
            // written.
            if (!entered) { ui.post { leaveMatch("等待开赛") }; return }
            // Polling runs on the score-poll thread, so view changes are posted to the main
            // looper.
            ui.post {
                enterMatch(court, code, matchNo, s.score, if (tName.isBlank()) s.title else tName, s.matchNo, entered)
            }
            if (recording) {
                runCatching {
                    // During a session, all matches share the session layer. Otherwise files go
                    // into the parent of this match's directory.
                    val layer = if (SessionLog.active) SessionLog.layer
                    else Storage.matchDir(this, court, code, matchNo, posOf()).parentFile
                    if (layer != null) {
                        Storage.ensureMatchManifest(layer, code, court, matchNo, s, params)
                        val ev = MatchApi.fetchScoreEvents(base, s.matchupId)
                        // A session layer holds several matches, so each match gets its own events
                        // file there.
                        val name = if (SessionLog.active) "events_$matchNo.json" else "events.json"
                        Storage.writeEventsJson(layer, s.matchupId, matchNo, ev, name)
                        Storage.mergeScoresIntoManifest(layer, code, court, matchNo, ev, s)
                        if (SessionLog.active) SessionLog.serverEvents(matchNo, ev)
                    }
                }.onFailure { App.log("Main", "manifest write failed: ${it.message}") }
            }
            if (SessionLog.active) {
                val top = s.score.scoreTop
                val bot = s.score.scoreBottom
                SessionLog.scoreText = "$top:$bot"
                // An unchanged score returns here, so no duplicate score node is written. The -1
                // starting values make the first snapshot always get written, and scoreText is
                // still refreshed before this check.
                if (top == lastScoreTop && bot == lastScoreBot) return
                SessionLog.scoreNode(matchNo, System.currentTimeMillis(), top, bot)
                lastScoreTop = top
                lastScoreBot = bot
            }
        } catch (e: Throwable) {
            App.log("Main", "score poll failed: ${e.message}")
        }
    }

}
