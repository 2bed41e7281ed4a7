package com.zalsanix.rec

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object

    private val ui = Handler(Looper.getMainLooper())
    private lateinit var b: ActivityMainBinding
    private var rec: SliceRecorder? = null
    private var recording = false

    // 当前录制的参数(开始后生效);录制中修改分辨率等需重启才生效
    private var params = RecParams()
    private var previewSurface: Surface? = null

    // ====== 裁判端模式所绑定的当前场次(非空=本场 rec_start 写入;空=rec_default 后清空)======
    private var matchCtx: MatchMeta? = null

    private var sessionStartMs = 0L   // 开始录制的时刻
    private var lastDir: File? = null // 最近一次录制的目录
    private var pendingRecDir: File? = null // 重配参数期间暂存的待录目录
    @Volatile private var pushBase: String = ""   // push-url
    private var pushToken: String = ""   // push-token
    private var appliedParams: RecParams? = null   // 已应用到录制器的参数

    // ====== 裁判端 mode=1 比分轮询 ======
    // rec_start 触发;rec_default / rec_stop 停止。
    private var judgePollHandler: Handler? = null
    private var judgePollThread: HandlerThread? = null
    private var judgePollCode = ""
    private var judgePollCourt = 0
    private var judgePollGame = 0
    private var judgeMetaDir: File? = null
    private var judgeManifestWritten = false
    // 最近一次成功拉到分数的场次号
    private var lastFetchCode: String? = null

    /**
     * HTTP POST,JSON 正文(UTF-8)。
     *
     * 成功(2xx)时返回响应 JSON 的 url 字段;url 为空、请求失败或出错时返回 null。
     */
    private fun postText(url: String, body: String): String? {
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
        if (!recording) return
        b.dot.alpha = if (b.dot.alpha > 0.5f) 0.15f else 1f
        ui.postDelayed({ blinkDot() }, 800)
    }

    private fun startRec() {
        val r = rec ?: return
        if (recording) return
        // 跟随设置里的比分开关;裁判端模式的比分由 pollJudgeOnce 轮询写入 setScore
        r.setScoreBurnEnabled(Settings.burnScore(this))
        r.setNetfrontBurnEnabled(Settings.burnNetfront(this))
        b.timer.text = "00:00"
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
        r.stopRecording()
    }

    /** 本次录制的目录:有裁判端场次用该场次目录;主模式且设了主场次号用该场次目录;
     *  否则新建会话目录。 */
    private fun recordingDir(): File {
        val mainNo = Settings.mainMatchNo(this)
        matchCtx?.let {
            return Storage.matchDir(this, it.court, it.matchNo, it.game, posOf())
        }
        // 主模式:按主场次号归入场次目录
        if (Settings.mode(this) == 0 && mainNo.isNotBlank()) {
            return Storage.matchDir(this, Settings.courtNo(this), mainNo, 1, posOf())
        }
        return newSessionDir()
    }

    /** 当前设备的机位号字符串。 */
    private fun posOf(): String = Settings.camNo(this).toString()

    // ======================= 裁判端指令 =======================

    /** 处理裁判端指令;主模式(mode=0)下忽略。 */
    private fun handleJudgeCommand(cmd: String) {
        if (Settings.mode(this) == 0) {
            App.log("Main", "judge cmd ignored (main mode): $cmd")
            return
        }
        when {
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
                    if (Settings.cosBackupOn(this) && !CosBackup.isActive()) {
                        CosBackup.startForMatch(this, newCtx.court, newCtx.matchNo, posOf())
                        App.log(
                            "CosBackup",
                            "rec_start -> 备份启动 court=${newCtx.court} code=${newCtx.matchNo}",
                        )
                    }
                }
                if (!recording) startRec()
            }
            cmd == "rec_default" -> {
                // 本场结束:补写记录 JSON,切回新会话目录
                if (CosBackup.isActive()) {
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
            cmd == "rec_stop" -> {
                if (CosBackup.isActive()) {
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
        if (court <= 0 || code.isBlank()) return null
        return MatchMeta(court, code, if (game > 0) game else 1)
    }

    // ======================= 裁判端 mode=1 比分轮询 =======================

    /** rec_start 后启动比分轮询;先停掉前一场的轮询。 */
    private fun startJudgePoll(code: String, court: Int, game: Int, metaDir: File) {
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
        judgePollHandler?.removeCallbacksAndMessages(null)
        judgePollHandler = null
        judgePollThread?.quitSafely()
        judgePollThread = null
        judgeMetaDir = null
    }

    private fun setupPreview() {
        b.preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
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
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }
    }

}
