/*
 * Uploads the files under a recording directory tree to a PC receiver, sending one multipart POST
 * per file, and finds a receiver address that answers. uploadDir and uploadAll both lead into
 * uploadTree. uploadTree collects files with collectFiles and skips any whose size:mtime
 * fingerprint matches the index kept in the marker file inside the base directory. It posts the
 * rest through postOne with retries, then writes the updated index back. postOne needs
 * multipartLength to count exactly the bytes it writes, because the connection uses fixed-length
 * streaming. resolveWorkingUrl tries the configured URL, then LAN discovery, then fallback ports
 * on the same host, and saves any new address to Settings.
 */
package com.zalsanix.rec

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 手机录制目录 → PC 接收端（POST /api/upload）。
 *
 * 协议（multipart/form-data，字段顺序：rel, filename, kind, file）：
 *   - rel       相对上传基准目录的 posix 路径
 *   - filename  裸文件名（basename）
 *   - kind      audio / json / file
 *
 * 改进：
 *   1. 增量上传：.pc_synced.json 指纹（size:mtime）去重，已传过不重传
 *   2. 每个文件最多尝试 2 次，间隔 1s
 *   3. 扩展名白名单过滤
 *
 * multipart 走 HttpURLConnection 标准 form-data（file part 流式从磁盘读取，不 OOM）。
 */
object PcUploader {

    /**
     * This counts total attempts, not extra retries: with 2, a failing file is posted twice, with
     * one sleep in between.
     */
    const val MAX_RETRY = 2  // 每个文件的最大尝试次数

    /**
     * Entries are compared with the lowercased extension, so matching ignores case and entries
     * here must be lowercase.
     */
    private val ALLOWED = setOf("", "", "json", "jpg", "png")

    /** 本地相对路径 → PC 端 posix 相对路径：首个匹配的路径段按分组拆成三段。 */
    internal fun relToPc(raw: String): String {
        if (raw.isEmpty()) return raw
        val re = Regex("")
        // Only the first segment where the regex finds a match gets split; later segments pass
        // through unchanged even if they would match.
        var prefixed = false
        // Splitting on '/' expects posix separators, which rel() in uploadTree already produces.
        return raw.split('/').flatMap { part ->
            val m = if (!prefixed) re.find(part) else null
            if (m != null) {
                prefixed = true
                listOf(m.groupValues[1], m.groupValues[2], m.groupValues[3])
            } else listOf(part)
        }.joinToString("/")
    }

    /** 父目录名符合会话目录命名时上传父目录，否则上传 [sessionDir] 本身。 */
    fun resolveUploadDir(sessionDir: File): File {
        // A directory with no parent, such as a filesystem root, uploads itself.
        val parent = sessionDir.parentFile ?: return sessionDir
        return if (parent.name.matches(Regex(""))) parent else sessionDir
    }

    /**
     * walkTopDown descends into all nested subdirectories, and sorting by absolute path fixes the
     * upload order and progress numbering; excluding MARKER keeps the index file from ever being
     * uploaded.
     */
    fun collectFiles(dir: File): List<File> = dir.walkTopDown()
        .filter { it.isFile && it.extension.lowercase() in ALLOWED && it.name != MARKER }
        .sortedBy { it.absolutePath }
        .toList()

    /** 上传结果：total 全部可上传数，ok 成功数，failed 为 (路径, 错误信息)，skipped 已传过跳过数。 */
    data class Result(val total: Int, val ok: Int, val failed: List<Pair<String, String>>, val skipped: Int)

    /** 上传 [sessionDir]（经 [resolveUploadDir] 解析后的目录）下的文件。 */
    fun uploadDir(
        sessionDir: File,
        pcUrl: String,
        forceAll: Boolean = false,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Result = uploadTree(resolveUploadDir(sessionDir), null, pcUrl, forceAll, onProgress)

    /**
     * 上传存储根目录下全部可上传文件（增量，已传过的跳过）。
     * [Result.total] = 本目录下全部可上传文件数，[Result.skipped] = 上次已传过的数量。
     */
    fun uploadAll(
        ctx: Context,
        pcUrl: String,
        forceAll: Boolean = false,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Result {
        val root = Storage.root(ctx)
        return uploadTree(root, root, pcUrl, forceAll, onProgress)
    }

    /**
     * [baseDir] 为要收集的根目录；[relRoot] 为相对路径基准（为空时取 [baseDir] 的父目录）。
     */
    private fun uploadTree(
        baseDir: File,
        relRoot: File?,
        pcUrl: String,
        forceAll: Boolean,
        onProgress: (done: Int, total: Int) -> Unit,
    ): Result {
        // For uploadDir, relRoot is null, so paths are taken relative to the parent and the base
        // directory's own name becomes the first segment. Example: baseDir /s/A and file
        // /s/A/x/f.json give rel "A/x" before relToPc.
        val uploadBase = relRoot ?: baseDir.parentFile ?: baseDir
        val files = collectFiles(baseDir)
        val total = files.size
        if (total == 0) {
            App.log("PcUploader", "uploadDir ${baseDir.name}")
            return Result(0, 0, emptyList(), 0)
        }
        // The marker sits in baseDir, so running uploadDir on a session and uploadAll on the root
        // keeps two separate indexes.
        val marker = File(baseDir, MARKER)
        val index = loadIndex(marker)
        // Any change in size or modification time makes the file count as new, even when its
        // content is unchanged.
        fun fingerprint(f: File): String = "${f.length()}:${f.lastModified()}"

        fun rel(f: File): String {
            // removePrefix is a plain string prefix match; a file directly in uploadBase yields an
            // empty rel.
            val r = f.parentFile?.absolutePath
                ?.removePrefix(uploadBase.absolutePath)
                ?.trimStart(File.separatorChar)
                ?.replace(File.separatorChar, '/')
                .orEmpty()
            return relToPc(r)
        }

        fun indexKey(f: File): String {
            val r = rel(f)
            // Example key: "A/x/f.json", or just "f.json" when rel is empty.
            return if (r.isEmpty()) f.name else "$r/${f.name}"
        }

        val pending = files.mapNotNull { f ->
            val key = indexKey(f)
            // forceAll ignores the stored fingerprints, but successful uploads still overwrite
            // them.
            if (!forceAll && index[key] == fingerprint(f)) null else f to key
        }
        // skipped is fixed here, before any network call.
        val skipped = total - pending.size
        if (pending.isEmpty()) {
            App.log("PcUploader", "uploadDir ${baseDir.name}: 全部已传过，本次无新增")
            return Result(total, 0, emptyList(), skipped)
        }
        val url = pcUrl.trim().trimEnd('/') + "/api/upload"
        App.log("PcUploader", "uploadDir ${baseDir.name}${pending.size}$total$skipped$url")
        var ok = 0
        val failed = mutableListOf<Pair<String, String>>()
        // Files go out one after another on the calling thread, and onProgress is called from it;
        // its total is pending.size, not total.
        pending.forEachIndexed { i, (f, key) ->
            val relPosix = rel(f)
            var err = ""
            var succeeded = false
            for (attempt in 0 until MAX_RETRY) {
                val (good, msg) = postOne(url, f, relPosix, f.name, kindOf(f), mimeOf(f))
                // The in-memory index changes only on success, so a failed file keeps its old
                // fingerprint and is tried again on the next run.
                if (good) { ok++; index[key] = fingerprint(f); succeeded = true; break }
                err = msg
                // The delay is 1000 × (attempt + 1) ms; with MAX_RETRY 2, only attempt 0 sleeps,
                // for 1 s. An interrupt only cuts the wait short.
                if (attempt < MAX_RETRY - 1) { try { Thread.sleep(1000L * (attempt + 1)) } catch (_: InterruptedException) {} }
            }
            // Only the message from the last attempt is kept.
            if (!succeeded) failed += key to err
            onProgress(i + 1, pending.size)
        }
        // The index is saved once, after the loop, so if the process dies mid-run, this run's
        // successes are not recorded and will be sent again.
        saveIndex(marker, index)
        App.log("PcUploader", "uploadDir ${baseDir.name}$ok${failed.size}$skipped")
        return Result(total, ok, failed, skipped)
    }

    /** 上传单个文件。返回 (success, message)。 */
    private fun postOne(
        url: String, file: File, rel: String, filename: String, kind: String, mime: String,
    ): Pair<Boolean, String> {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 30 * 60_000   // 大文件传输可能慢，给 30 分钟
            }
            // The boundary is nanoTime in base 36, so it contains only letters and digits.
            val boundary = System.nanoTime().toString(36)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // 固定 Content-Length，不用 chunked
            conn.setFixedLengthStreamingMode(
                multipartLength(file, rel, filename, kind, mime, boundary),
            )
            // With fixed-length streaming, the connection rejects a body whose size differs from
            // the declared length. Every write here must therefore match multipartLength byte for
            // byte.
            conn.outputStream.use { out ->
                fun w(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
                fun field(name: String, value: String) {
                    w("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                // 顺序：rel, filename, kind, file
                field("rel", rel)
                field("filename", filename)
                field("kind", kind)
                w("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n")
                w("Content-Type: $mime\r\n\r\n")
                // The file is copied in 64 KiB chunks and never held whole in memory. If it
                // changes size after multipartLength read it, the length check fails.
                file.inputStream().use { it.copyTo(out, 64 * 1024) }
                w("\r\n--$boundary--\r\n")
                out.flush()
            }
            // responseCode blocks until the server answers the full body.
            val code = conn.responseCode
            // errorStream can be null, and the body then falls back to "".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
            conn.disconnect()
            if (code !in 200..299) {
                App.log("PcUploader", "postOne $filename HTTP $code ${body.take(120)}")
            }
            if (code in 200..299) true to body.take(120) else false to "HTTP $code ${body.take(120)}"
        } catch (e: Exception) {
            App.logError("PcUploader.postOne", e)
            // Any exception, including a timeout or a length mismatch, counts as one failed
            // attempt.
            false to (e.message ?: "err")
        }
    }

    /**
     * Bytes matter, not chars: rel and filename may hold non-ASCII text that takes several UTF-8
     * bytes.
     */
    private fun utf8Len(s: String): Long = s.toByteArray(Charsets.UTF_8).size.toLong()

    /** 与 [postOne] 写出的 multipart 体积一致（用于 Content-Length）。 */
    private fun multipartLength(
        file: File, rel: String, filename: String, kind: String, mime: String, boundary: String,
    ): Long {
        // Each string mirrors one write in postOne; a change to one must be made in both.
        fun field(name: String, value: String): Long =
            utf8Len("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        var n = 0L
        n += field("rel", rel)
        n += field("filename", filename)
        n += field("kind", kind)
        n += utf8Len("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n")
        n += utf8Len("Content-Type: $mime\r\n\r\n")
        n += file.length()
        n += utf8Len("\r\n--$boundary--\r\n")
        return n
    }

    /**
     * 探测地址是否可连：
     * 通过 GET 上传端点试连，拿到任意 HTTP 状态码（含 4xx/5xx）都算通，
     * 只有连接失败（拒连/超时）才算不通。
     * 不带文件，不产生副作用。
     */
    fun probe(base: String, timeoutMs: Int = 2500): Boolean {
        val trimmed = base.trim().trimEnd('/')
        // A blank address returns false without touching the network.
        if (trimmed.isBlank()) return false
        return try {
            val c = (URL("$trimmed/api/upload").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
            }
            val code = c.responseCode
            c.disconnect()
            // Any HTTP status, even 404 or 500, means something answered; only an exception makes
            // the result false.
            code > 0
        } catch (e: Exception) { false }
    }

    /** 兜底端口：配置主机 probe 不通时逐个尝试的常见端口。 */
    private val FALLBACK_PORTS = listOf(6090, 8090, 8080, 5000, 6060, 80)

    /**
     * 自动解析可用的 PC 接收端地址：
     * 1. 已存的 [cfgUrl] 能探通 → 直接用（最快）
     * 2. 否则在局域网扫描找接收端，探通第一个 → 自动更新并返回
     * 3. 再按常见端口试配置中的主机
     * 4. 都不通 → 返回 null
     * 成功解析出新地址会写回 Settings。
     */
    fun resolveWorkingUrl(ctx: Context, cfgUrl: String): String? {
        // 0) 规范化：去前后空白 + 去尾斜杠（避免拼 /api/upload 时出现 //）
        val cfg = cfgUrl.trim().trimEnd('/')

        // 1) 已存地址能通 → 直接用
        if (cfg.isNotBlank() && probe(cfg)) return cfg
        // 2) 局域网发现 → 探通第一个，自动存
        val found = runCatching { LanDiscovery.scanUploadExe(ctx, 3500L) }.getOrDefault(emptyList())
        // Peers are probed in scan order, and the first one that answers is saved and returned.
        for (peer in found) {
            if (probe(peer.url)) {
                App.log("PcUploader", "扫描发现接收端 → ${peer.url}")
                Settings.setPcUploadUrl(ctx, peer.url)
                return peer.url
            }
        }
        // 3) 兜底：同一主机按常见端口逐个 probe
        val host = runCatching { URL(cfg.ifBlank { "http://0.0.0.0" }).host }.getOrNull()
        if (!host.isNullOrBlank() && host != "0.0.0.0") {
            for (port in FALLBACK_PORTS) {
                val c = "http://$host:$port"
                // Comparing with cfg skips a candidate identical to the configured URL, which step
                // 1 already probed.
                if (c != cfg && probe(c)) {
                    App.log("PcUploader", c)
                    Settings.setPcUploadUrl(ctx, c)
                    return c
                }
            }
        }
        App.log("PcUploader", "$cfg${found.size}")
        return null
    }

    /**
     * json files get "json", and any extension not listed falls to "file".
     */
    private fun kindOf(f: File): String = when (f.extension.lowercase()) {
        "" -> "audio"
        "json" -> "json"
        else -> "file"   // 其余视为普通文件
    }

    /**
     * Any extension not listed, including unknown ones, is sent as video/mp4.
     */
    private fun mimeOf(f: File): String = when (f.extension.lowercase()) {
        "m4a" -> "audio/mp4"
        "json" -> "application/json"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        else -> "video/mp4"
    }

    /** 指纹索引存放文件（collectFiles 会排除它）。 */
    private const val MARKER = ".pc_synced.json"

    /**
     * A missing or unreadable marker yields an empty index, so every file is pending again;
     * nothing is lost, files are only re-sent.
     */
    private fun loadIndex(f: File): MutableMap<String, String> {
        if (!f.exists()) return mutableMapOf()
        return try {
            val o = JSONObject(f.readText())
            val m = mutableMapOf<String, String>()
            o.keys().forEach { m[it] = o.optString(it, "") }
            m
        } catch (_: Exception) { mutableMapOf() }
    }
    /**
     * A write failure is only logged, and the files uploaded this run will be sent again next
     * time.
     */
    private fun saveIndex(f: File, idx: Map<String, String>) {
        runCatching {
            val o = JSONObject()
            idx.forEach { (k, v) -> o.put(k, v) }
            f.writeText(o.toString())
        }.onFailure { App.logError("PcUploader.saveIndex", it) }
    }
}
