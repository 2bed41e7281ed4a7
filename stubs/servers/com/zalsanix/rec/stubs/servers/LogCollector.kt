// Stands in for the remote log collector (https://logs.example/referee-log) that LogUploader posts to:
// each posted batch is kept as one line of logs/<host>.jsonl.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONObject

internal class LogCollector(private val root: File) {
    private val lock = Any()

    val routes: Map<String, Route> = mapOf("/referee-log" to ::collect)

    private fun collect(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return ex.json(405, JSONObject().put("ok", false))
        val batch = ex.jsonBody()
        val host = batch.optString("host", "").replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "unknown" }
        synchronized(lock) {
            root.mkdirs()
            File(root, "$host.jsonl").appendText(batch.toString() + "\n")
        }
        ex.json(200, JSONObject().put("ok", true).put("seq", batch.optInt("seq")))
    }
}
