package com.zalsanix.rec

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var b: ActivityMainBinding
    private var nfFull = false
    private var nfMjpeg: NetfrontMjpeg? = null
    private var rec: SliceRecorder? = null
    private var recording = false
    private var params = RecParams()
    // 轻量追踪当前比赛，用于切换落盘子目录 + 结束时收口
    private var matchCtx: MatchMeta? = null
    @Volatile private var ctrlMatchCode: String = ""
    @Volatile private var lastTName: String = ""
    private var lastScoreTop = -1
    private var lastScoreBot = -1
    @Volatile private var nfIdx = 0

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
        if (burn) {
            lastScoreData = d
            rec?.setScore(d)
            applyScore(d)
        }
        // When burn is false, null is passed, so the overlay hides even though the score is known.
        updatePreviewOverlay(if (burn) d else null, schedNo, title)
        refreshNextMatchAsync(matchNo)
        // With a blank code, the score and overlay still update, but the directory stays on the
        // last match.
        if (code.isBlank()) return
        // A schedNo of zero or below is stored as game 1.
        val meta = MatchMeta(court, code, if (schedNo > 0) schedNo else 1)
        // An equal MatchMeta means the same match, so repeated score pushes return here without
        // ending the game or splitting the directory.
        if (matchCtx == meta) return                     // 同一场
        // In any non-zero mode the match is never tracked, so matchCtx stays null and leaveMatch
        // exits early too.
        if (Settings.mode(this) != 0) return
        val old = matchCtx
        matchCtx = meta
        // Per-match backup runs only outside a whole session; onSessionCmd starts the
        // session-level backup.
        if (!SessionLog.active && Settings.cosBackupOn(this) && !CosBackup.isActive()) {
            CosBackup.startForMatch(this, court, code, posOf()); App.log("CosBackup", "进局 -> 备份启动 court=$court code=$code")
        }
        if (SessionLog.active) {
            val now = System.currentTimeMillis()
            // The previous game is ended before the new one is loaded, so the session log never
            // holds two open games.
            if (old != null && old != meta) SessionLog.gameEnd(old.game, now)   // 结束上一场
            SessionLog.gameLoaded(meta.game, meta.matchNo, "", now)
            SessionLog.gameStart(meta.game, meta.matchNo, "", now)
            App.log("Main", "session game ${meta.game} start (code=${meta.matchNo})")
        } else if (recording) {
            // 单场录制(未开整场)：刷前一场 json，切到本场独立目录
            if (old != null && old != meta) {
                // The previous match directory gets its summary before the recorder leaves it,
                // because nothing else revisits it.
                writeRecordJsonFor(Storage.matchDir(this, old.court, old.matchNo, old.game, posOf()))
            }
            rec?.switchDir(Storage.matchDir(this, court, meta.matchNo, meta.game, posOf()))
        }
        App.log("Main", "match dir -> ${meta.matchNo}/${meta.game}")
    }

    /** 离场：清烧录比分、隐藏预览叠层，顶栏显示 reason；
     *  有进行中的比赛时收口该场并切回默认目录。 */
    private fun leaveMatch(reason: String) {
        rec?.clearScore()
        lastScoreData = null
        setJudgeZoom(false); setLiveSideZoom(0)   // 离场也复位人为放大
        b.llPvOverlay.visibility = View.GONE
        stopNetfrontPreview()
        b.txtScore.text = if (Settings.mode(this) != 0) {
            val camNo = Settings.camNo(this)
            if (camNo > 0) "场边 第${camNo}路${if (recording) " · 录制中" else ""}" else "场边录制端"
        } else "⏸ $reason · 公共目录录制中"
        b.txtScore.visibility = View.VISIBLE
        if (matchCtx == null) return
        if (Settings.mode(this) != 0) return
        // matchCtx is cleared first, so a second leaveMatch returns at the null check above.
        val old = matchCtx; matchCtx = null
        if (!SessionLog.active && CosBackup.isActive()) CosBackup.stop()
        if (recording) {
            if (old != null) {
                if (SessionLog.active) SessionLog.gameEnd(old.game, System.currentTimeMillis())
                else writeRecordJsonFor(Storage.matchDir(this, old.court, old.matchNo, old.game, posOf()))
            }
            // During a whole session, recording stays in the session layer instead of falling back
            // to the default directory.
            if (!SessionLog.active) rec?.switchDir(newSessionDir())
        }
        App.log("Main", "match dir -> default${if (SessionLog.active) " (整场保持)" else ""}")
    }

    /** 整场开始/结束命令：开始时同时启动云备份，结束时收尾备份。 */
    private fun onSessionCmd(cmd: String) {
        if (cmd == "start") startSession() else stopSession()
        if (cmd == "start") {
            if (Settings.cosBackupOn(this) && !CosBackup.isActive()) {
                SessionLog.layer?.let { ly -> CosBackup.start(this, ly.name, posOf()); App.log("CosBackup", "整场开始 -> 备份启动 ${ly.name}/${posOf()}") }
            }
        } else if (CosBackup.isActive()) {
            CosBackup.stop(); App.log("CosBackup", "整场结束 -> 备份收尾")
        }
    }

    private fun startSession() {
        if (SessionLog.active) return
        // 整场归档键用 matchCode；无 code → 不开始
        val code = Settings.matchCode(this).ifBlank { ctrlMatchCode }
        if (code.isBlank()) {
            App.log("Session", "session start ignored: 还没有比赛码（等裁判端下发/手填后再点）"); return
        }
        val court = matchCtx?.court ?: Settings.courtNo(this)
        val layer = Storage.sessionDir(this, court, code, posOf())
        // If the layer has no parent, this returns before the recorder is switched or the session
        // is started.
        val day = layer.parentFile ?: return
        val now = System.currentTimeMillis()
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
        // The current game is ended before finish, so the session closes with no open game.
        matchCtx?.let { SessionLog.gameEnd(it.game, now) }
        SessionLog.finish(now)
        // 写入整场目录下本机位的录制摘要
        SessionLog.layer?.let { writeRecordJsonFor(java.io.File(it, posOf())) }
        // 整场已收尾：切回默认目录
        if (recording) rec?.switchDir(newSessionDir())
        lastScoreTop = -1; lastScoreBot = -1   // 复位上次记录的比分
        Toast.makeText(this, "整场结束：session.json 已收尾", Toast.LENGTH_LONG).show()
        App.log("Session", "session finished")
    }

    /** 把目录内各视频 seg_*.mp4 的录制摘要（段数/总大小/最早起最晚止）写入目录信息；无命中则不写。 */
    private fun writeRecordJsonFor(camDir: File?) {
        if (camDir == null || !camDir.isDirectory) return
        val videos = camDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") } ?: return
        // A directory with no matching segments keeps its existing info unchanged.
        if (videos.isEmpty()) return
        runCatching {
            val bytes = videos.sumOf { it.length() }
            // Both start and end come from lastModified, so start is the earliest segment's last
            // write time, not its first frame. For example, segments of 100, 200 and 300 bytes are
            // written as count 3 and 600 bytes.
            val start = videos.minOf { it.lastModified() }
            val end = videos.maxOf { it.lastModified() }
            Storage.writeInfo(camDir, params, videos.size, bytes, start, end)
        }.onFailure { App.logError("writeRecordJsonFor", it) }
    }

    private var lastScoreData: ScoreBurner.ScoreData? = null

    private fun applyScore(d: ScoreBurner.ScoreData) {
        if (Settings.mode(this) != 0) {
            val camNo = Settings.camNo(this)
            b.txtScore.visibility = View.VISIBLE
            b.txtScore.text = if (camNo > 0) "场边 第${camNo}路${if (recording) " · 录制中" else ""}" else "场边录制端"
            return
        }
        // 显示原始比分
        b.txtScore.visibility = View.VISIBLE
        val top = d.teamTop.ifBlank { "—" }
        val bot = d.teamBottom.ifBlank { "—" }
        b.txtScore.text = "$top ${d.scoreTop} : ${d.scoreBottom} $bot"
    }

    /** 预览区比分叠层：有比分时显示；无比分隐藏。 */
    private fun updatePreviewOverlay(d: ScoreBurner.ScoreData?, game: Int, title: String) {
        if (Settings.mode(this) != 0) {  // 隐藏比分叠层 + 停掉 netfront
            b.llPvOverlay.visibility = View.GONE; b.ivNetfront.visibility = View.GONE; stopNetfrontPreview(); return
        }
        if (d == null) { b.llPvOverlay.visibility = View.GONE; startNetfrontPreview(); return }   // 无比分：隐藏叠层，netfront 预览照开
        b.tvPvGame.text = if (game > 0) "第${game}局" else ""
        b.tvPvSideA.text = d.teamTop.trim().ifBlank { "守擂" }
        b.tvPvSideB.text = d.teamBottom.trim().ifBlank { "攻擂" }
        b.tvPvPlayersA.text = d.playersTop.trim().ifBlank { "—" }       // 运动员
        b.tvPvPlayersB.text = d.playersBottom.trim().ifBlank { "—" }
        b.tvPvScoreA.text = d.scoreTop.toString()
        b.tvPvScoreB.text = d.scoreBottom.toString()
        b.llPvOverlay.visibility = View.VISIBLE
        // Serve at the bottom picks camera 2; otherwise camera 1.
        val idx = if (d.serveBottom) 2 else 1
        // This is compared before nfIdx is overwritten, so the restart below sees the change.
        val switched = idx != nfIdx
        nfIdx = idx                                                // 记当前机位
        if (!nfFull && b.ivNetfront.visibility == View.VISIBLE) applyNetfrontSize()  // 仅分屏时按当前机位重算尺寸
        startNetfrontPreview()
        if (switched || nfMjpeg?.isRunning != true) restartNetfrontMjpeg()   // 换机拉对侧机 / 流未运行则重连
    }

}
