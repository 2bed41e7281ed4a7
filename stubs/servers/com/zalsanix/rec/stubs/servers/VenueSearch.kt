// Stands in for the venue search (https://venues.example/reconline/venues?q=&limit=) of Settings → venue:
// the venues of venues.json in its data folder whose name holds the query, at most limit of them.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Data folder: venues.json, {"venues": [{"id": 87, "name": "…"}, …]}. */
internal class VenueSearch(private val file: File) {
    val routes: Map<String, Route> = mapOf("/reconline/venues" to ::search)

    private fun search(ex: HttpExchange) {
        val q = ex.query()
        val key = q["q"].orEmpty().trim()
        val limit = q["limit"]?.toIntOrNull() ?: 30
        val all = readJson(file).optJSONArray("venues") ?: JSONArray()
        val hits = JSONArray()
        for (i in 0 until all.length()) {
            val v = all.optJSONObject(i) ?: continue
            if (hits.length() < limit && v.optString("name").contains(key, ignoreCase = true)) hits.put(v)
        }
        ex.json(200, JSONObject().put("venues", hits))
    }
}
