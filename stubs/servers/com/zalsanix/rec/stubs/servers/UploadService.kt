// Stands in for the upload service (https://upload.example/rec: live_seg, finalize, live_stop, upload,
// cos_sign, health) and the object storage behind it (https://media.cos.example and
// https://media-bucket.example): live segments become objects plus the room's index.m3u8, finalize and
// live_stop end that playlist (live → replay), cos_sign hands out signed PUT addresses of its own store,
// which checks the signature, keeps the objects under objects/ and serves them (also the HLS files the
// Watch screen reads).
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder:
 *   objects/<key>   the object store (what PUTs and live_seg stored, and what the tester puts there)
 *   uploads/<room>/seg_NNN.mp4   whole-recording uploads (/upload)
 */
internal class UploadService(data: File) {
    private val objects = File(data, "objects")
    private val uploads = File(data, "uploads")
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val lock = Any()

    val routes: Map<String, Route> = mapOf(
        "/rec/health" to { ex -> ex.json(200, JSONObject().put("ok", true)) },
        "/rec/cos_sign" to ::cosSign,
        "/rec/live_seg" to ::liveSeg,
        "/rec/finalize" to ::endLive,
        "/rec/live_stop" to ::endLive,
        "/rec/upload" to ::upload,
    )

    private fun sign(key: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return mac.doFinal("PUT\n$key".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun signedUrl(key: String): String =
        "https://$PUT_HOST/" + key.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") } +
            "?sig=" + sign(key)

    /** {"key": k} → {"url": …}; {"keys": [...]} → {"urls": {k: …}}. Keys that would leave the store are left out. */
    private fun cosSign(ex: HttpExchange) {
        val b = ex.jsonBody()
        if (!b.optString("method", "PUT").equals("PUT", true)) return ex.json(400, JSONObject().put("ok", false).put("error", "PUT only"))
        val out = JSONObject().put("ok", true)
        b.optString("key").takeIf { it.isNotBlank() && safeFile(objects, it) != null }?.let { out.put("url", signedUrl(it)) }
        b.optJSONArray("keys")?.let { arr ->
            val urls = JSONObject()
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() && safeFile(objects, it) != null }
                ?.let { urls.put(it, signedUrl(it)) }
            out.put("urls", urls)
        }
        ex.json(200, out)
    }

    /** The object store itself: PUT with a valid signature stores, GET/HEAD serves. */
    fun objectStore(ex: HttpExchange) {
        val key = ex.requestURI.path.removePrefix("/")
        val f = safeFile(objects, key) ?: return ex.json(400, JSONObject().put("ok", false).put("error", "bad key"))
        when (ex.requestMethod) {
            "PUT" -> {
                if (ex.query()["sig"] != sign(key)) return ex.json(403, JSONObject().put("ok", false).put("error", "bad signature"))
                val bytes = ex.body()
                synchronized(lock) { f.parentFile.mkdirs(); f.writeBytes(bytes) }
                ex.reply(200, ByteArray(0), "text/plain")
            }
            "GET", "HEAD" -> ex.serveFile(f)
            else -> ex.json(405, JSONObject().put("ok", false))
        }
    }

    private fun liveSeg(ex: HttpExchange) {
        val q = ex.query()
        val room = q["room"].orEmpty(); val date = q["date"].orEmpty(); val cam = q["cam"].orEmpty().ifBlank { "cam0" }
        val idx = q["idx"]?.toIntOrNull() ?: return ex.json(400, JSONObject().put("ok", false).put("error", "idx"))
        val dir = safeFile(objects, "recordings/live/$date/$room") ?: return ex.json(400, JSONObject().put("ok", false).put("error", "room/date"))
        val seg = safeFile(dir, "$cam/" + String.format(Locale.US, "seg_%06d.ts", idx)) ?: return ex.json(400, JSONObject().put("ok", false))
        val bytes = ex.body()
        synchronized(lock) {
            seg.parentFile.mkdirs(); seg.writeBytes(bytes)
            writePlaylist(dir, cam)
        }
        ex.json(200, JSONObject().put("ok", true).put("key", seg.relativeTo(objects).invariantSeparatorsPath))
    }

    /** A live playlist of the room's last 12 segments of this camera, addressed relative to it. */
    private fun writePlaylist(dir: File, cam: String) {
        val segs = File(dir, cam).listFiles { f -> f.name.endsWith(".ts") }.orEmpty().sortedBy { it.name }.takeLast(12)
        val first = segs.firstOrNull()?.name?.removePrefix("seg_")?.removeSuffix(".ts")?.toIntOrNull() ?: 0
        val sb = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:$first\n")
        segs.forEach { sb.append("#EXTINF:2.000,\n$cam/${it.name}\n") }
        File(dir, "index.m3u8").writeText(sb.toString())
    }

    /** finalize / live_stop: the room's playlists end (#EXT-X-ENDLIST), so they play as a replay. */
    private fun endLive(ex: HttpExchange) {
        val room = ex.query()["room"].orEmpty()
        val lists = File(objects, "recordings/live").listFiles().orEmpty()
            .mapNotNull { day -> safeFile(day, "$room/index.m3u8") }.filter { it.isFile }
        synchronized(lock) {
            lists.forEach { if (!it.readText().contains("#EXT-X-ENDLIST")) it.appendText("#EXT-X-ENDLIST\n") }
        }
        if (lists.isEmpty()) ex.json(404, JSONObject().put("ok", false).put("error", "no live of room $room"))
        else ex.json(200, JSONObject().put("ok", true).put("playlists", JSONArray(lists.map { it.relativeTo(objects).invariantSeparatorsPath })))
    }

    private fun upload(ex: HttpExchange) {
        val q = ex.query()
        val idx = q["idx"]?.toIntOrNull() ?: 0
        val f = safeFile(uploads, (q["room"] ?: q["game"] ?: "misc") + "/" + String.format(Locale.US, "seg_%03d.mp4", idx))
            ?: return ex.json(400, JSONObject().put("ok", false))
        val bytes = ex.body()
        f.parentFile.mkdirs(); f.writeBytes(bytes)
        ex.json(200, JSONObject().put("ok", true).put("bytes", bytes.size))
    }

    companion object {
        const val PUT_HOST = "media.cos.example"
    }
}
