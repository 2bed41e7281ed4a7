/*
 * Backs up recorded segment files by queueing them for one daemon worker thread. For each file the
 * worker asks a signing endpoint under the configured upload base for a presigned URL, then sends
 * the file to that URL with an HTTP PUT. begin sets the shared session state (day, layer, camera,
 * root key, state file), which submit uses to build keys and the worker uses to record finished
 * ones. submit does nothing until start or startForMatch has run. Each uploaded key is appended to
 * a per-session state file, so restarting the same session skips it. Finishing drains the queue on
 * a separate thread, then uploads a JSON manifest built from that state file.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * 直传 COS「分段备份」。
 * - 分段入队 → 后台线程上传；失败退避重试。
 * - 先向后端换预签名 PUT URL，再直传 COS。
 * - 路径：multicam/{day}/{layer}/{cam}/第N局/seg_xxx.mp4  +  完赛 _清单.json
 */
object CosBackup {
    private const val TAG = "CosBackup"

    /**
     * submit enforces this cap by dropping the oldest job.
     */
    private const val MAX_QUEUE = 400
    /**
     * A failing job is re-queued up to 3 more times, so a segment gets at most 4 attempts.
     */
    private const val MAX_RETRY = 3

    private const val TOKEN = "YOUR_COS_SIGN_TOKEN"
    private const val COS_PREFIX = "multicam"

    private data class Job(val file: File, val key: String, val retry: Int = 0)

    private val queue = LinkedBlockingQueue<Job>()
    /**
     * Keys already uploaded in this session, loaded from the state file at begin and added by the
     * worker after each success; submit and loop both skip keys found here.
     */
    private val done: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    private val uploaded = ArrayList<String>()

    /**
     * active means a session exists, accepting gates submit, and draining makes the worker exit on
     * an empty queue instead of blocking.
     */
    @Volatile private var active = false
    @Volatile private var accepting = false
    @Volatile private var draining = false

    private var base = ""
    private var day = ""
    private var layerName = ""
    private var rootKey = ""
    private var cam = ""
    private var stateFile: File? = null
    /**
     * loop runs only while it is the thread stored here, so installing a new worker ends the old
     * one.
     */
    @Volatile private var worker: Thread? = null
    private var app: Context? = null
    private var okCount = 0
    private var failCount = 0

    val isActive: Boolean get() = active

    /** 按层级启动；同层级重复调无害。 */
    @Synchronized
    fun start(c: Context, layer: String, camNo: String) {
        if (layer.isBlank()) return
        begin(c.applicationContext, layer, camNo)
    }

    /**
     * 按比赛号启动。
     * 层级用「日期_场馆号_比赛号」。
     */
    @Synchronized
    fun startForMatch(c: Context, court: Int, code: String, camNo: String) {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Strips \ / : * ? " < > | characters, and an empty result becomes "0"; e.g. court 3 and
        // code "A/1" give the layer "<day>_3_A1".
        val safe = code.replace(Regex("[\\\\/:*?\"<>|]"), "")
            .ifBlank { "0" }
        begin(c.applicationContext, "${day}_${court}_$safe", camNo)
    }

    private fun begin(c: Context, layer: String, camNo: String) {
        // The same layer and camera while active return early, keeping the queue and counters.
        if (active && layer == layerName && camNo == cam) return  // 幂等
        // For a different layer or camera, the old session is finished first, and its manifest
        // uses values snapshotted before they are overwritten below.
        if (active) finishInternal(writeManifest = true)  // 切层/切机位先收尾旧的
        app = c
        base = Settings.mainUploadBase(c).trimEnd('/')
            .ifBlank { "https://upload.example/rec" }
        day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Here "/" is kept and the other listed characters become "_", so a slash in the layer
        // adds a path level to the key.
        layerName = layer.replace(Regex("[\\\\:*?\"<>|]"), "_")
        cam = camNo
        // E.g. layer "L1" and camera "2" give "multicam/<day>/L1/2".
        rootKey = "$COS_PREFIX/$day/$layerName/$cam"
        okCount = 0
        failCount = 0
        uploaded.clear(); done.clear()
        // The state file mirrors the key path under filesDir/cos_backup and holds one uploaded key
        // per line.
        stateFile = File(File(c.filesDir, "cos_backup"), "$day/$layerName/$cam.done")
            .also { it.parentFile?.mkdirs() }
        // 续传：把已传完的 key 读进来，不重传
        stateFile?.takeIf { it.exists() }?.forEachLine { if (it.isNotBlank()) done.add(it) }
        // draining is reset so the new worker blocks on take.
        active = true; accepting = true; draining = false
        // The old worker is woken and ends; the new one takes over the jobs still queued.
        worker?.interrupt()
        worker = Thread({ loop() }, "cos-backup").apply { isDaemon = true }
        worker?.start()
        App.log(TAG, "开始备份 -> $rootKey/第N局/（已传过 ${done.size} 片）")
    }

    /** 停止备份：收敛队列并落清单。 */
    @Synchronized
    fun stop() {
        if (!active) return
        finishInternal(writeManifest = true)
    }

    private fun finishInternal(writeManifest: Boolean) {
        accepting = false       // 不再接新片，但队列要传完
        draining = true
        active = false
        // Snapshots the session so the manifest describes the ending session even if begin
        // reassigns the fields; the logged counts are taken now, before the drain finishes.
        val sf = stateFile
        val d = day; val l = layerName; val cm = cam; val rk = rootKey
        val ok = okCount; val fail = failCount
        Thread({
            // 等队列排空（最多 60s），再落清单并写收尾日志
            val deadline = System.currentTimeMillis() + 60_000
            // Polls every 200 ms for up to 60 s; after that the manifest is written anyway and
            // lists only keys already in the state file.
            while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(200) } catch (_: InterruptedException) { break }
            }
            if (writeManifest) runCatching { putManifest(sf, d, l, cm, rk) }
            App.log(TAG, "备份结束 layer=$l 成功=$ok 失败=$fail")
        }, "cos-backup-finish").apply { isDaemon = true }.start()
    }

    /** 分段入队，不阻塞。 */
    fun submit(file: File, index: Int, gameNo: Int) {
        if (!active || !accepting || !file.isFile) return
        // A gameNo of 0 or less goes to the "局间" folder.
        val gameDir = if (gameNo > 0) "第${gameNo}局" else "局间"
        // Names starting with "seg_" are kept; otherwise index 7 becomes "seg_007.mp4".
        val name = if (file.name.startsWith("seg_")) file.name
                  else String.format(Locale.US, "seg_%03d.mp4", index)
        val key = "$rootKey/$gameDir/$name"
        if (key in done) return
        if (queue.size >= MAX_QUEUE) queue.poll()   // 队列满丢最老
        queue.offer(Job(file, key))
    }

    private fun loop() {
        while (worker === Thread.currentThread()) {
            val job: Job = try {
                // When draining, an empty queue ends the loop; otherwise take blocks, and an
                // interrupt from begin ends it.
                if (draining) queue.poll() ?: break else queue.take()
            } catch (_: InterruptedException) { break }
            // Skips keys already done and files that no longer exist.
            if (job.key in done || !job.file.isFile) continue

            val ok = upload(job)
            if (ok) {
                // If the append to the state file fails, the error is swallowed, so a later
                // restart would upload that key again.
                done.add(job.key); synchronized(uploaded) { uploaded.add(job.key) }
                okCount++
                runCatching { stateFile?.appendText(job.key + "\n") }
                if (okCount % 20 == 0)
                    App.log(TAG, "已备份 $okCount 片 · 当前 ${job.key.substringAfterLast('/')}")
            } else {
                // Counts every failed attempt, not every segment.
                failCount++
                if (job.retry < MAX_RETRY) {
                    // Backoff is 1 s, 2 s, then 3 s; the worker sleeps, so other jobs wait, and
                    // the retry goes to the tail of the queue.
                    try { Thread.sleep(1000L * (job.retry + 1)) } catch (_: InterruptedException) {}
                    queue.offer(job.copy(retry = job.retry + 1))
                } else if (failCount % 10 == 1)
                    App.log(TAG, "放弃 $failCount 片（重试 ${MAX_RETRY} 次仍失败）：${job.key}")
            }
            if (draining && queue.isEmpty()) break
        }
    }

    /** 单片：换签 → 直 PUT 到 COS。成功 true。 */
    private fun upload(job: Job): Boolean = runCatching {
        // A failed signing counts as a failed attempt and goes through the retry path.
        val signed = sign(job.key) ?: return false
        val http = URL(signed).openConnection() as HttpURLConnection
        try {
            http.requestMethod = "PUT"
            http.doOutput = true
            http.connectTimeout = 20_000
            http.readTimeout = 60_000
            // The file length is narrowed to Int, so the segment size must fit in an Int.
            http.setFixedLengthStreamingMode(job.file.length().toInt())
            FileInputStream(job.file).use { ins ->
                http.outputStream.use { os -> ins.copyTo(os) }
            }
            // Reading responseCode sends the request; only a 2xx status counts as success.
            http.responseCode in 200..299
        } finally { http.disconnect() }
    }.getOrElse { App.logError("CosBackup.upload", it); false }

    /** 换预签名 PUT URL。失败返回 null。 */
    private fun sign(key: String): String? = runCatching {
        // The token goes in the query string, and the body is {"key": key, "method": "PUT"}.
        val http = URL("$base/cos_sign?token=${URLEncoder.encode(TOKEN, "UTF-8")}")
            .openConnection() as HttpURLConnection
        try {
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.connectTimeout = 15_000
            http.readTimeout = 20_000
            val body = JSONObject().put("key", key).put("method", "PUT").toString()
            http.outputStream.use { it.write(body.toByteArray()) }
            if (http.responseCode !in 200..299) return null
            val resp = http.inputStream.bufferedReader().use { it.readText() }
            // A missing or blank "url" field gives null.
            JSONObject(resp).optString("url", "").takeIf { it.isNotBlank() }
        } finally { http.disconnect() }
    }.getOrNull()

    /** 完赛清单 _清单.json（列出状态文件中该层级已上传 key）。 */
    private fun putManifest(sf: File?, d: String, l: String, cm: String, rk: String) {
        // base is read live, not from the snapshot.
        if (base.isBlank() || rk.isBlank()) return
        val keys = ArrayList<String>()
        sf?.takeIf { it.exists() }?.forEachLine {
            // Keeps only lines under this session's root key.
            if (it.isNotBlank() && it.startsWith(rk)) keys.add(it)
        }
        // No manifest is written when nothing was uploaded.
        if (keys.isEmpty()) return
        val m = JSONObject()
        m.put("schema", "zalsanix.cos-backup.v1")
        m.put("generated_at_local", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
        m.put("day", d); m.put("layer", l); m.put("cam", cm)
        m.put("count", keys.size); m.put("keys", JSONArray(keys))
        // The manifest sits at the root key, beside the game folders.
        val mKey = "$rk/_清单.json"
        val signed = sign(mKey) ?: return
        val ok = runCatching {
            // Pretty-printed with an indent of 2 and encoded as UTF-8.
            val buf = m.toString(2).toByteArray(Charsets.UTF_8)
            val http = URL(signed).openConnection() as HttpURLConnection
            try {
                http.requestMethod = "PUT"
                http.doOutput = true
                http.connectTimeout = 20_000
                http.readTimeout = 30_000
                http.setFixedLengthStreamingMode(buf.size)
                http.outputStream.use { it.write(buf) }
                // Reading responseCode completes the request; a non-2xx status counts as a failure.
                http.responseCode in 200..299
            } finally { http.disconnect() }
        }.getOrDefault(false)
        if (ok) App.log(TAG, "清单已上传：$mKey（${keys.size} 片）") else App.log(TAG, "清单上传失败：$mKey")
    }
}
