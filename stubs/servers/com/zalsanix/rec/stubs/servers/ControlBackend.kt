// Stands in for the phone control backend (https://api.example/reconline/phone/…) that RecCtrlPoller
// polls: it hands out the state the tester sets (gate, action, match, session command) and keeps what
// each phone reports (recording state, start failure) and the actions phones set.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

/**
 * Data folder (control/):
 *   state.json   set by the tester (StubServers.control or by hand): {"gate": "ok", "action": "start",
 *                "match": "<code>", "session_cmd": "", "session_seq": 0}; a phone's set_action writes "action"
 *   phones.json  what each phone reported on its last poll: {"<device>": {block, venue_id, court, cam, rec, fail, at}}
 */
internal class ControlBackend(private val root: File) {
    private val lock = Any()
    private val stateFile = File(root, "state.json")
    private val phonesFile = File(root, "phones.json")
    /** Opens at the first poll of a phone. */
    val firstPoll = CountDownLatch(1)

    val routes: Map<String, Route> = mapOf(
        "/reconline/phone/poll" to ::poll,
        "/reconline/phone/set_action" to ::setAction,
    )

    private fun poll(ex: HttpExchange) {
        val q = ex.query()
        synchronized(lock) {
            val phones = readJson(phonesFile)
            val report = JSONObject().put("at", System.currentTimeMillis())
            for (k in listOf("block", "venue_id", "court", "cam", "rec", "fail")) q[k]?.let { report.put(k, it) }
            phones.put(q["device"] ?: "", report)
            writeJson(phonesFile, phones)
        }
        firstPoll.countDown()
        val s = readJson(stateFile)
        ex.json(200, JSONObject().put("ok", true)
            .put("gate", s.optString("gate", "ok"))
            .put("action", s.optString("action", "idle"))
            .put("match", s.optString("match", ""))
            .put("session_cmd", s.optString("session_cmd", ""))
            .put("session_seq", s.optInt("session_seq", 0)))
    }

    private fun setAction(ex: HttpExchange) {
        val action = ex.query()["action"] ?: ""
        if (action !in setOf("start", "stop", "idle")) return ex.json(400, JSONObject().put("ok", false).put("err", "bad action"))
        synchronized(lock) { writeJson(stateFile, readJson(stateFile).put("action", action)) }
        ex.json(200, JSONObject().put("ok", true).put("action", action))
    }
}
