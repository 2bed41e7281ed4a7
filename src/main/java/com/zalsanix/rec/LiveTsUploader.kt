/*
 * Uploads numbered live TS segments to the base server's live_seg endpoint and, when that path
 * fails, puts them directly to object storage using presigned PUT URLs while maintaining its own
 * sliding-window m3u8 playlist. The constructor starts two background threads. One re-signs a
 * window of upcoming fallback keys every two minutes while serverUp is true. The other probes
 * /health every ten seconds, updates serverUp and clears fallback when the server is reachable
 * again. submit is the caller's entry point: after two consecutive live_seg failures it routes
 * later segments through fallbackUpload until a health probe succeeds.
 */
package com.zalsanix.rec

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 直播 TS 上传 + 122 故障兜底 + 预签名预取。
 *
 * 主路径：POST $base/live_seg（由 122 写 COS+m3u8）。
 * 故障兜底：
 *   - 预取：每 2 分钟批量预签名 COS PUT URL（cos_sign），缓存供 122 离线时用。
 *   - 健康探测：每 10s GET $base/health。
 *   - 兜底：连续 2 次 122 上传失败 → 切直传 COS（PUT 预签名 URL）+ 自己维护 m3u8（滑窗 12）。
 *   - 缓存里没有预签名 URL 且签名失败：丢弃该片。
 */
class LiveTsUploader(
    private val base: String,
    private val token: String,
    private val room: String,
    private val dev: String,
    private val cam: String,
    private val sid: String,
    private val date: String,
    private val publicBase: String = "https://media.cos.example",
) {
    companion object {
        private const val TAG = "LiveTsUploader"
        /**
         * PREFETCH_WINDOW is the number of segment keys signed per prefetch round, PREFETCH_MS the
         * pause between rounds, HEALTH_MS the pause between health probes, FAIL_THRESHOLD the
         * consecutive live_seg failures that switch to fallback, and LIVE_EDGE the number of
         * entries kept in the self-built playlist.
         */
        private const val PREFETCH_WINDOW = 60
        private const val PREFETCH_MS = 120_000L
        private const val HEALTH_MS = 10_000L
        private const val FAIL_THRESHOLD = 2
        private const val LIVE_EDGE = 12
    }

    /**
     * This is a format pattern, not a key: it is filled with a sequence number padded to six
     * digits, so sequence 7 becomes seg_000007.ts.
     */
    private val segKey =
        "recordings/live/$date/$room/$cam/seg_%06d.ts"
    private val m3u8Key =
        "recordings/live/$date/$room/index.m3u8"

    // 兜底状态（线程安全：上传线程 + 心跳/预取线程）
    @Volatile private var serverUp = true          // 122 是否在线
    @Volatile private var fallback = false          // 上传走兜底（直传 COS）
    @Volatile private var stopped = false
    private val cacheLock = Any()
    /**
     * Entries are only added or overwritten, never removed, so a key signed once stays usable from
     * the cache for the lifetime of this object.
     */
    private val cache = HashMap<String, String>()   // key → 预签名 PUT URL（预取/按需签名都写这里）
    private val entriesLock = Any()
    private val entries = ArrayList<M3u8Entry>()    // 兜底用滑窗
    /**
     * This is the next fallback sequence number, guarded by synchronized(this). It is read by the
     * prefetch thread and incremented by fallbackUpload.
     */
    private var nextSeq = 0
    /**
     * The consecutive live_seg failure count, reset to 0 by a successful post and by a health
     * recovery.
     */
    private var failCount = 0
    /**
     * This formatter produces UTC timestamps for the playlist's program-date-time tags, for
     * example 2000-01-01T00:00:00.000Z.
     */
    private val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private data class M3u8Entry(val seq: Int, val key: String, val dur: Double, val startMs: Long)

    /**
     * Both loops run until stop() is called. The health thread sleeps before its first probe, so
     * serverUp keeps its initial true value for at least ten seconds.
     */
    init {
        thread(name = "ts-prefetch") { prefetchLoop() }
        thread(name = "ts-health") { healthLoop() }
    }

    /**
     * Calling stop() does not interrupt an upload that is already in progress. The loops notice
     * the flag within about one second because they sleep in one-second steps.
     */
    fun stop() { stopped = true }

    /** 入口：编号上传。优先 122，故障自动切兜底（直传 COS）。 */
    fun submit(file: File, index: Int, durMs: Long, startMs: Long) {
        if (stopped) return
        // With FAIL_THRESHOLD at 2, a first failure sends that segment through fallbackUpload
        // while keeping fallback false. A second consecutive failure sets fallback, so later calls
        // skip live_seg entirely.
        if (!fallback) {
            if (postLiveSeg(file, index)) {
                serverUp = true; failCount = 0; return
            }
            if (++failCount < FAIL_THRESHOLD) {
                // 本次先按兜底走，但暂不切换（等累计 2 次）
                fallbackUpload(file, durMs, startMs); return
            }
            Log.w(TAG, "连续 $failCount 次 122 上传失败 → 切直传 COS 兜底")
            fallback = true
        }
        fallbackUpload(file, durMs, startMs)
    }

    /**
     * The caller's index is sent as idx here, but the fallback path numbers segments on its own.
     */
    private fun postLiveSeg(file: File, index: Int): Boolean {
        val url = "$base/live_seg?token=${enc(token)}&room=${enc(room)}" +
                "&dev=${enc(dev)}&role=main&cam=${enc(cam)}&sid=${enc(sid)}" +
                "&date=${enc(date)}&idx=$index&fmt=ts"
        return postFile(url, file)
    }

    /** 直传 COS：取预签名 URL → PUT → 自维护 m3u8。取不到 URL 则丢片。 */
    private fun fallbackUpload(file: File, durMs: Long, startMs: Long): Boolean {
        if (stopped) return false
        // Fallback sequence numbers start at 0 and ignore the caller's index. This lets them hit
        // the keys prefetched from nextSeq upward. For example, while nextSeq is 0 each prefetch
        // round signs seg_000000 to seg_000059 again.
        val seq = synchronized(this) { nextSeq++ }
        val key = String.format(Locale.US, segKey, seq)
        // A cache miss triggers a single-key cos_sign request. If the server is down that request
        // fails too, which leads to the drop below.
        val u = cachedUrl(key) ?: signOne(key)
        if (u == null) {
            // 缓存没预热到、122 也离线 → 丢片
            Log.w(TAG, "兜底缺预签名 URL（122 离线且无缓存）→ 丢片 seq=$seq")
            return false
        }
        // If the PUT fails, no playlist entry is added, so a segment that was not stored never
        // appears in the m3u8.
        if (!putFile(u, file)) return false
        synchronized(entriesLock) {
            entries.add(M3u8Entry(seq, key, durMs / 1000.0, startMs))
            // With LIVE_EDGE at 12, adding the 13th entry removes the oldest, so the window moves
            // forward by one segment per upload.
            while (entries.size > LIVE_EDGE) entries.removeAt(0)
        }
        // The whole playlist is rebuilt and re-uploaded after every successful segment. If the
        // m3u8 URL cannot be obtained, the segment stays stored but is not listed.
        buildAndPutM3u8()
        return true
    }

    private fun buildAndPutM3u8() {
        val u = cachedUrl(m3u8Key) ?: signOne(m3u8Key) ?: return
        val body = synchronized(entriesLock) {
            // This return exits buildAndPutM3u8 itself, from inside the lock block, without
            // uploading anything.
            if (entries.isEmpty()) return
            val first = entries.first().seq
            // The target duration is the longest entry rounded up plus two. For example, entries
            // of 4.0 s and 4.2 s give ceil(4.2) + 2 = 7.
            val target = kotlin.math.ceil(entries.maxOf { it.dur }).toInt() + 2
            val lines = ArrayList<String>()
            lines.add("#EXTM3U"); lines.add("#EXT-X-VERSION:3")
            lines.add("#EXT-X-TARGETDURATION:$target")
            // The media sequence is the seq of the oldest entry still in the window, so it rises
            // as old entries are removed.
            lines.add("#EXT-X-MEDIA-SEQUENCE:$first")
            for (e in entries) {
                lines.add("#EXT-X-PROGRAM-DATE-TIME:${df.format(Date(e.startMs))}")
                lines.add("#EXTINF:${String.format(Locale.US, "%.3f", e.dur)},")
                lines.add("$publicBase/${e.key}")
            }
            lines.joinToString("\n") + "\n"
        }
        putText(u, body)
    }

    // ── 签名缓存 ──
    private fun cachedUrl(key: String): String? = synchronized(cacheLock) { cache[key] }

    /**
     * Returns null when the request fails or when the response contains no URL for this key.
     */
    private fun signOne(key: String): String? = cosSign(listOf(key))?.get(key)

    /** 批量签名（cos_sign）→ 写入 cache，返回 key→url 映射。 */
    private fun cosSign(keys: List<String>): Map<String, String>? {
        // The request body is {"keys": [...], "method": "PUT"}. The response must hold a "urls"
        // object that maps each key to a URL, otherwise null is returned.
        return try {
            val conn = URL("$base/cos_sign?token=${enc(token)}")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            val body = JSONObject().put("keys", keys).put("method", "PUT").toString()
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            // Reading the response code and body is wrapped by the outer try, so any network error
            // ends up in the catch and returns null.
            val text = if (code in 200..299) conn.inputStream.bufferedReader().readText()
            else conn.errorStream.bufferedReader().readText()
            conn.disconnect()
            if (code !in 200..299) { Log.w(TAG, "cos_sign $code $text"); return null }
            val urls = JSONObject(text).optJSONObject("urls") ?: return null
            val map = HashMap<String, String>()
            val keys = urls.keys()
            while (keys.hasNext()) { val k = keys.next(); map[k] = urls.getString(k) }
            // Every returned URL is merged into the shared cache, including the m3u8 key, which
            // buildAndPutM3u8 looks up first.
            synchronized(cacheLock) { map.forEach { (k, v) -> cache[k] = v } }
            map
        } catch (e: Exception) { Log.w(TAG, "cos_sign err ${e.message}"); null }
    }

    // ── 预取：122 在线时每 2 分钟预签 60 个分片 + m3u8 ──
    private fun prefetchLoop() {
        while (!stopped) {
            // Rounds are skipped while serverUp is false, because signing goes through the same
            // server. Fallback then relies only on URLs cached earlier.
            if (serverUp) {
                val s0: Int; val s1: Int
                synchronized(this) {
                    // The window starts at nextSeq, read under its lock. Each round signs the next 60
                    // fallback keys afresh, so the cached URLs have not expired when fallback uses them.
                    s0 = nextSeq
                    s1 = s0 + PREFETCH_WINDOW
                }
                val keys = ArrayList<String>()
                for (i in s0 until s1) keys.add(String.format(Locale.US, segKey, i))
                keys.add(m3u8Key)
                cosSign(keys)   // 结果写入缓存，失败忽略
            }
            var slept = 0L
            // Sleeping in one-second steps lets stop() end the loop without waiting out the full
            // two minutes.
            while (slept < PREFETCH_MS && !stopped) { Thread.sleep(1000); slept += 1000 }
        }
    }

    // ── 健康探测：每 10s GET /health，122 恢复→切回 ──
    private fun healthLoop() {
        while (!stopped) {
            var slept = 0L
            while (slept < HEALTH_MS && !stopped) { Thread.sleep(1000); slept += 1000 }
            if (stopped) break
            // This probe also updates the flag that gates prefetching, so a failed probe pauses
            // prefetch until a later probe succeeds.
            serverUp = pingHealth()
            // Recovery resets failCount, so after switching back it again takes two consecutive
            // failures to re-enter fallback.
            if (serverUp && fallback) {
                Log.i(TAG, "122 健康探测恢复 → 切回 122 上传")
                fallback = false; failCount = 0
            }
        }
    }

    /**
     * Only the status code matters. Any exception, including a timeout after five seconds, counts
     * as the server being down.
     */
    private fun pingHealth(): Boolean = try {
        val conn = URL("$base/health").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"; conn.connectTimeout = 5000; conn.readTimeout = 5000
        val code = conn.responseCode; conn.disconnect()
        code in 200..299
    } catch (e: Exception) { false }

    // ── HTTP helper ──
    private fun postFile(url: String, file: File): Boolean = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.connectTimeout = 30000; conn.readTimeout = 120000
        // The file is streamed into the request body without buffering it in memory first. A
        // non-2xx status or any exception yields false.
        FileInputStream(file).use { fin -> conn.outputStream.use { out -> fin.copyTo(out) } }
        val code = conn.responseCode; conn.disconnect()
        code in 200..299
    } catch (e: Exception) { Log.w(TAG, "postLiveSeg err ${e.message}"); false }

    /**
     * No Content-Type is set, so the request carries only what the presigned URL and the
     * connection defaults provide.
     */
    private fun putFile(url: String, file: File): Boolean = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"; conn.doOutput = true
        conn.connectTimeout = 30000; conn.readTimeout = 120000
        FileInputStream(file).use { fin -> conn.outputStream.use { out -> fin.copyTo(out) } }
        val code = conn.responseCode; conn.disconnect()
        code in 200..299
    } catch (e: Exception) { Log.w(TAG, "putFile err ${e.message}"); false }

    /**
     * Used only for the playlist. The text is encoded with the platform default charset, which
     * covers the ASCII tags and keys it writes.
     */
    private fun putText(url: String, text: String): Boolean = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"; conn.doOutput = true
        conn.connectTimeout = 15000; conn.readTimeout = 20000
        conn.outputStream.use { it.write(text.toByteArray()) }
        val code = conn.responseCode; conn.disconnect()
        code in 200..299
    } catch (e: Exception) { Log.w(TAG, "putText err ${e.message}"); false }

    /**
     * If encoding throws, the raw string is used unchanged in the query.
     */
    private fun enc(s: String) = try { URLEncoder.encode(s, "UTF-8") } catch (_: Exception) { s }
}
