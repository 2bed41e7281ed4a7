// Stands in for the referee API (https://referee.example/referee/api, MatchApi): current-matchup,
// matchups, video/score_events and recorder/match, answered from one JSON file per match code that the
// tester puts in its data folder.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder (referee/<code>.json), one per match code:
 *   {"group_no": "G1", "court": 1,
 *    "matchup": {id, status, match_no, game_no, left_team_name, right_team_name, score_left, score_right,
 *                positions {left_court_left_player: {id, name}, …}, server {id}, tournament_name, tournament_id},
 *    "matchups": [{match_no, status, team_a_name, team_b_name, team_a_players [...], team_b_players [...]}],
 *    "events": [...]}
 * Every answer reads the file again, so a score the tester edits shows at the next poll.
 */
internal class RefereeApi(private val root: File) {
    private val base = "/referee/api"

    val routes: Map<String, Route> = mapOf(
        "$base/current-matchup" to ::currentMatchup,
        "$base/matchups" to ::matchups,
        "$base/video/score_events" to ::scoreEvents,
        "$base/recorder/match" to ::recorderMatch,
    )

    private fun match(code: String?): JSONObject? =
        code?.takeIf { it.isNotBlank() }?.let { safeFile(root, "$it.json") }?.takeIf { it.isFile }?.let { readJson(it) }

    private fun all(): List<Pair<String, JSONObject>> =
        root.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
            .map { it.name.removeSuffix(".json") to readJson(it) }

    private fun notFound(ex: HttpExchange, what: String) = ex.json(404, JSONObject().put("ok", false).put("error", what))

    private fun currentMatchup(ex: HttpExchange) {
        val m = match(ex.query()["code"])?.optJSONObject("matchup") ?: return notFound(ex, "比赛码无效")
        ex.json(200, JSONObject().put("ok", true).put("matchup", m))
    }

    private fun matchups(ex: HttpExchange) {
        val m = match(ex.query()["code"]) ?: return notFound(ex, "比赛码无效")
        ex.json(200, JSONObject().put("ok", true).put("matchups", m.optJSONArray("matchups") ?: JSONArray()))
    }

    private fun scoreEvents(ex: HttpExchange) {
        val id = ex.query()["matchup_id"] ?: ""
        val m = all().map { it.second }.firstOrNull { it.optJSONObject("matchup")?.optString("id") == id }
            ?: return notFound(ex, "无此对阵")
        ex.json(200, JSONObject().put("ok", true).put("events", m.optJSONArray("events") ?: JSONArray()))
    }

    /** The match of a group on a court: its code, matchup id, game and whether it is under way. */
    private fun recorderMatch(ex: HttpExchange) {
        val q = ex.query()
        val court = q["court"]?.toIntOrNull() ?: 0
        val (code, m) = all().firstOrNull { (_, o) ->
            o.optString("group_no") == q["group_no"] && o.optInt("court", court) == court
        } ?: return ex.json(200, JSONObject().put("ok", false).put("error", "这个组当前没有比赛"))
        val mu = m.optJSONObject("matchup") ?: JSONObject()
        val status = mu.optString("status")
        val state = when (status) {
            "done" -> "finished"
            "coin", "ongoing", "paused", "end_prompt" -> "playing"
            else -> "waiting"
        }
        ex.json(200, JSONObject().put("ok", true).put("match", code)
            .put("matchup", JSONObject().put("id", mu.optString("id")).put("entered", state == "playing"))
            .put("game", mu.optInt("game_no", 0)).put("state", state)
            .put("tournament", JSONObject().put("name", mu.optString("tournament_name"))))
    }
}
