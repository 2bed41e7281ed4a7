// Stands in for the PC receiver of recordings (PcUploader, http://127.0.0.1:6090/api/upload): a POSTed
// multipart form (rel, filename, kind, file) is stored as pc/<rel>/<filename>; a GET answers so that a
// probe finds it. Its UDP announcement (no role) is sent by StubServers.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

internal class PcReceiver(private val root: File) {
    val routes: Map<String, Route> = mapOf("/api/upload" to ::upload)

    private fun upload(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.json(405, JSONObject().put("ok", false).put("error", "POST a file here"))
        val p = ex.multipart()
        val file = p["file"] ?: return ex.json(400, JSONObject().put("ok", false).put("error", "no file"))
        val name = p["filename"]?.text?.takeIf { it.isNotBlank() } ?: file.filename ?: "upload.bin"
        val rel = p["rel"]?.text.orEmpty()
        val dst = safeFile(root, if (rel.isBlank()) name else "$rel/$name")
            ?: return ex.json(400, JSONObject().put("ok", false).put("error", "bad rel"))
        dst.parentFile.mkdirs()
        dst.writeBytes(file.bytes)
        ex.json(200, JSONObject().put("ok", true).put("saved", dst.relativeTo(root).invariantSeparatorsPath).put("kind", p["kind"]?.text ?: ""))
    }
}
