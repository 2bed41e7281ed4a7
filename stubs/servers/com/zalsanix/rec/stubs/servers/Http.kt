// Shared plumbing of the server stand-ins (not a stand-in itself): replies, query strings, request
// bodies, multipart forms and files served from the data folder, on com.sun.net.httpserver.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import org.json.JSONObject

internal typealias Route = (HttpExchange) -> Unit

/** One part of a multipart/form-data body. */
internal class Part(val name: String, val filename: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** Routes by path; an unknown path gets 404, a failing handler 500 (and its trace on stderr). */
internal fun dispatch(ex: HttpExchange, routes: Map<String, Route>, fallback: Route? = null) {
    try {
        val route = routes[ex.requestURI.path] ?: fallback
        if (route == null) ex.json(404, JSONObject().put("ok", false).put("error", "no such path")) else route(ex)
    } catch (t: Throwable) {
        t.printStackTrace()
        runCatching { ex.json(500, JSONObject().put("ok", false).put("error", t.toString())) }
    } finally {
        ex.close()
    }
}

internal fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    if (requestMethod == "HEAD" || body.isEmpty()) { sendResponseHeaders(code, -1); return }
    sendResponseHeaders(code, body.size.toLong())
    responseBody.write(body)
}

internal fun HttpExchange.json(code: Int, o: JSONObject) =
    reply(code, o.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
    }

private fun dec(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

internal fun HttpExchange.body(): ByteArray = requestBody.readBytes()

internal fun HttpExchange.jsonBody(): JSONObject = body().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it, Charsets.UTF_8)) }

/** Parts of a multipart/form-data body by field name (the hidden "" field name included). */
internal fun HttpExchange.multipart(): Map<String, Part> {
    val type = requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = type.substringAfter("boundary=", "").trim('"', ' ')
    require(boundary.isNotEmpty()) { "not multipart: $type" }
    val data = body()
    val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val out = LinkedHashMap<String, Part>()
    var at = indexOf(data, delim, 0)
    while (at >= 0) {
        val start = at + delim.size
        if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
        val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), start)
        if (headEnd < 0) break
        val head = String(data, start, headEnd - start, Charsets.UTF_8)
        val next = indexOf(data, delim, headEnd + 4)
        if (next < 0) break
        val bytes = data.copyOfRange(headEnd + 4, next - 2)  // the CRLF before the delimiter is not content
        val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
        val name = Regex("""\bname="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
        val filename = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
        out[name] = Part(name, filename, bytes)
        at = next
    }
    return out
}

private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
    var i = from
    while (i <= data.size - pat.size) {
        var j = 0
        while (j < pat.size && data[i + j] == pat[j]) j++
        if (j == pat.size) return i
        i++
    }
    return -1
}

/** A file under [root] named by a client; null when the name would leave the folder. */
internal fun safeFile(root: File, rel: String): File? {
    val parts = rel.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
    if (parts.isEmpty() || parts.any { it == ".." }) return null
    return File(root, parts.joinToString(File.separator))
}

internal fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "m3u8" -> "application/vnd.apple.mpegurl"
    "ts" -> "video/mp2t"
    "mp4" -> "video/mp4"
    "json" -> "application/json; charset=utf-8"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "apk" -> "application/vnd.android.package-archive"
    "txt", "log" -> "text/plain; charset=utf-8"
    else -> "application/octet-stream"
}

/** GET of a file in the data folder: 200 with its bytes, else 404. */
internal fun HttpExchange.serveFile(f: File?) {
    if (f == null || !f.isFile) json(404, JSONObject().put("ok", false).put("error", "not found"))
    else reply(200, f.readBytes(), contentType(f.name))
}

/** A JSON object kept in the data folder; a missing or unreadable file reads as empty. */
internal fun readJson(f: File): JSONObject =
    if (f.isFile) runCatching { JSONObject(f.readText()) }.getOrElse { JSONObject() } else JSONObject()

internal fun writeJson(f: File, o: JSONObject) {
    f.parentFile?.mkdirs()
    val tmp = File(f.path + ".tmp")
    tmp.writeText(o.toString(2))
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
}
