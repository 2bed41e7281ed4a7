/*
 * Reads match state from a JSON HTTP service using only GET requests, and keeps no mutable state.
 * fetch turns the current matchup into a Snapshot with team names, players joined by "/", scores,
 * the game number and the serving side. fetchMatchups lists a court's matchups, and nextMatchText
 * turns that list into a prompt. fetchScoreEvents returns the raw events array, and handshake
 * resolves a group and court into an access code and matchup id. Every request goes through
 * httpGet, which throws on a non-2xx status or a body that is not a JSON object, so only
 * fetchScoreEvents shields its callers from exceptions.
 */
package com.zalsanix.rec

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 对接 "裁判端 API" 的只读比分端点。
 *
 * 只读取数据，只发 GET 请求：
 *   GET {base}/current-matchup?code=ACCESS_CODE&court=N
 * 返回当前上场比赛，含左右队名称、上场队员、比分。
 */
object MatchApi {

    // 默认裁判服务地址
    const val DEFAULT_BASE = "https://referee.example/referee/api"

    /**
     * Values are in milliseconds and are applied per connection in httpGet: 5 s to connect and 8 s
     * to read.
     */
    private const val CONNECT_TIMEOUT = 5000
    private const val READ_TIMEOUT = 8000

    /**
     * Fields the server omits stay at 0 or "", so those values mean unknown. serveSide and the
     * leftServing/rightServing flags in score are always derived from the same value.
     */
    data class Snapshot(
        val score: ScoreBurner.ScoreData,
        val status: String = "",
        val matchNo: Int = 0,
        val gameNo: Int = 0,          // 当前局（场上第N局）
        val matchupId: String = "",
        val tournamentId: String = "",
        val title: String = "",
        val serveSide: String = "",   // 发球方："left" / "right"；无法判定时为空
    )

    /** 一场比赛的双方名单（用于“下一场”和“本场名单”显示） */
    data class Matchup(
        val matchNo: Int,
        val status: String,
        val teamA: String,
        val teamB: String,
        val playersA: List<String> = emptyList(),
        val playersB: List<String> = emptyList(),
    )

    /**
     * 拉取该改签码当前上场比赛，解析好双方队员、比分、局数、发球方。
     * @param base  裁判端 API 基址
     * @param code  改签码（ACCESS_CODE）
     * @param court 球场号
     */
    fun fetch(base: String, code: String, court: Int): Snapshot {
        /**
         * Only code is URL-encoded; base is inserted as given and court is an Int.
         */
        val url = "$base/current-matchup?code=${enc(code)}&court=$court"
        val root = httpGet(url)

        /**
         * A missing "ok" counts as success here because the default is true, whereas handshake
         * defaults it to false; an explicit false throws with the server's error text.
         */
        if (!root.optBoolean("ok", true)) {
            throw RuntimeException(root.optString("error", "裁判端返回失败"))
        }

        // 优先读 matchup，其次 data，都没有时用根对象
        val m = root.optJSONObject("matchup") ?: root.optJSONObject("data") ?: root

        // 队名：优先 left/right_team_name，为空时按 left/right_team 取 A/B 队名
        val leftTeam = m.optString("left_team_name").ifBlank { sideName(m, m.optString("left_team"), "left") }
        /**
         * For example, left_team "B" with a blank left_team_name yields team_b_name. If that is
         * blank too, sideName falls back to team_a_name because this is the left side.
         */
        val rightTeam = m.optString("right_team_name").ifBlank { sideName(m, m.optString("right_team"), "right") }

        /**
         * Missing scores read as 0.
         */
        val leftScore = m.optInt("score_left", 0)
        val rightScore = m.optInt("score_right", 0)

        val positions = m.optJSONObject("positions")

        /**
         * Blank slots and "—" placeholders are filtered out, so a side with one filled slot yields
         * a single name with no "/". The right side below lists its right-court player first.
         */
        val leftPlayers = listOf(
            nameOf(positions, "left_court_left_player"),
            nameOf(positions, "left_court_right_player"),
        ).filter { it.isNotBlank() }

        val rightPlayers = listOf(
            nameOf(positions, "right_court_right_player"),
            nameOf(positions, "right_court_left_player"),
        ).filter { it.isNotBlank() }

        // 按发球队员 id 所在的一侧判定发球方
        val serverId = m.optJSONObject("server")?.optString("id").orEmpty()
            .ifBlank { m.optString("server_id") }
        /**
         * These id lists keep blank entries, which is why serveSide checks for a blank serverId
         * before calling contains; otherwise an empty slot could match.
         */
        val leftIds = listOf(
            idOf(positions, "left_court_left_player"),
            idOf(positions, "left_court_right_player"),
        )
        val rightIds = listOf(
            idOf(positions, "right_court_right_player"),
            idOf(positions, "right_court_left_player"),
        )
        /**
         * Example: server.id "p7" found among the left ids gives "left". An id found on neither
         * side, or no server at all, gives "".
         */
        val serveSide = when {
            serverId.isBlank() -> ""
            leftIds.contains(serverId) -> "left"
            rightIds.contains(serverId) -> "right"
            else -> ""
        }

        val war = m.optJSONObject("war")
        /**
         * A positive game_no is used as is. Otherwise the value is war's "wa" plus "wb" plus one:
         * wa=1 and wb=0 give 2, and a missing war object gives 1.
         */
        val gameNo = m.optInt("game_no", 0).let { direct ->
            if (direct > 0) direct else ((war?.optInt("wa") ?: 0) + (war?.optInt("wb") ?: 0) + 1)
        }

        val data = ScoreBurner.ScoreData(
            leftTeam = leftTeam,
            leftPlayers = leftPlayers.joinToString("/"),
            leftScore = leftScore,
            rightTeam = rightTeam,
            rightPlayers = rightPlayers.joinToString("/"),
            rightScore = rightScore,
            leftServing = serveSide == "left",
            rightServing = serveSide == "right",
        )
        return Snapshot(
            score = data,
            status = m.optString("status", ""),
            matchNo = m.optInt("match_no", 0),
            gameNo = gameNo,
            matchupId = m.optString("id", ""),
            tournamentId = m.optString("tournament_id", ""),
            title = m.optString("tournament_name", ""),
            serveSide = serveSide,
        )
    }

    /** GET 该球场的全部对阵名单 */
    fun fetchMatchups(base: String, code: String, court: Int): List<Matchup> {
        // Same query shape as fetch, but against the matchups endpoint.
        val url = "$base/matchups?code=${enc(code)}&court=$court"
        val root = httpGet(url)
        // Unlike fetch, ok=false yields an empty list instead of throwing, as does a missing
        // array. Entries that are not objects are skipped.
        if (!root.optBoolean("ok", true)) return emptyList()
        val arr = root.optJSONArray("matchups") ?: return emptyList()
        val out = ArrayList<Matchup>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(Matchup(
                matchNo = o.optInt("match_no", 0),
                status = o.optString("status", ""),
                teamA = o.optString("team_a_name").trim(),
                teamB = o.optString("team_b_name").trim(),
                playersA = jsonNames(o.optJSONArray("team_a_players")),
                playersB = jsonNames(o.optJSONArray("team_b_players")),
            ))
        }
        return out
    }

    /**
     * Each element is trimmed and blanks are dropped, so the result can be shorter than the array.
     */
    private fun jsonNames(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) arr.optString(i, "").trim().takeIf { it.isNotBlank() }?.let { out.add(it) }
        return out
    }

    /** 下一场提示：取编号大于当前场且未结束的第一场 */
    fun nextMatchText(list: List<Matchup>, curMatchNo: Int): String? {
        // null means there is no prompt at all. The search keeps list order rather than sorting:
        // with current 3 and [2 done, 4 done, 5 pending] it picks 5. The label prefers side B's
        // players, then team B's name, then fixed text.
        if (curMatchNo <= 0 || list.isEmpty()) return null
        val nxt = list.firstOrNull { it.matchNo > curMatchNo && it.status != "done" }
            ?: return "下一场：结束"
        val b = nxt.playersB.joinToString("/").ifBlank { nxt.teamB.ifBlank { "攻擂方" } }
        return "下一局：（第${nxt.matchNo}局）：$b"
    }

    /**
     * 拉取指定比赛的比分 events 数组；失败返回 null。
     */
    fun fetchScoreEvents(base: String, matchupId: String): JSONArray? {
        // Any Throwable, including network errors and non-2xx statuses, becomes null. A response
        // without an events array also gives null, so callers cannot tell the two cases apart.
        return try {
            val url = "$base/video/score_events?matchup_id=${enc(matchupId)}"
            val root = httpGet(url)
            root.optJSONArray("events")
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Keeps the last seven characters: "abcdefghij" becomes "defghij". Ids of seven characters or
     * fewer are returned unchanged.
     */
    fun mid7(id: String): String = if (id.length > 7) id.takeLast(7) else id

    /**
     * 按组号 + 球场号取该组当前比赛：
     *   GET /recorder/match?group_no=G&court=C
     * 读取 {ok, match, matchup:{id, entered}, game, state, tournament:{name}, reason, error}
     */
    data class Handshake(
        val accessCode: String, val matchupId: String, val gameNo: Int,
        val state: String, val entered: Boolean, val tournamentName: String = "",
        val error: String = "",
    ) { val mid7: String get() = MatchApi.mid7(matchupId) }

    /**
     * Here "ok" must be explicitly true. On failure it returns empty ids, game 0, state "none" and
     * the server's error or a default text. On success "reason" fills error, so a non-empty error
     * alone does not mean failure.
     */
    fun handshake(base: String, groupNo: String, court: Int): Handshake {
        val root = httpGet("$base/recorder/match?group_no=${enc(groupNo)}&court=$court")
        if (!root.optBoolean("ok", false)) {
            return Handshake("", "", 0, "none", false,
                error = root.optString("error", "这个组当前没有比赛"))
        }
        val matchup = root.optJSONObject("matchup")
        // The matchup's "entered" flag is used only when that key is present. Otherwise entered is
        // inferred from the state: no matchup object plus state "playing" gives true.
        val entered = matchup?.takeIf { it.has("entered") }?.optBoolean("entered", false)
            ?: (root.optString("state") == "playing")
        return Handshake(
            accessCode = root.optString("match"),
            matchupId = matchup?.optString("id") ?: "",
            gameNo = root.optInt("game", 0),
            state = root.optString("state", ""),
            entered = entered,
            tournamentName = root.optJSONObject("tournament")?.optString("name") ?: "",
            error = root.optString("reason", ""),
        )
    }

    // ── 解析 ──

    private fun sideName(m: JSONObject, teamLetter: String, fallbackSide: String): String {
        // Letters other than "A" and "B" give "" and go to the side fallback.
        val byLetter = when (teamLetter) {
            "A" -> m.optString("team_a_name")
            "B" -> m.optString("team_b_name")
            else -> ""
        }
        if (byLetter.isNotBlank()) return byLetter
        // 按 A/B 取不到时，左侧回落到 A 队名，右侧回落到 B 队名
        return if (fallbackSide == "left") m.optString("team_a_name") else m.optString("team_b_name")
    }

    private fun nameOf(pos: JSONObject?, key: String): String {
        // A slot can be an object carrying "name" or a bare value, in which case its string form
        // is used.
        val o = pos?.opt(key) ?: return ""
        val n = if (o is JSONObject) o.optString("name") else o.toString()
        // "—" 是空位占位，不当真队员显示
        return n.trim().let { if (it == "—") "" else it }
    }

    /**
     * Mirrors nameOf, but without trimming or placeholder filtering; a missing slot gives "".
     */
    private fun idOf(pos: JSONObject?, key: String): String {
        val o = pos?.opt(key) ?: return ""
        return if (o is JSONObject) o.optString("id") else o.toString()
    }

    // ── HTTP ──

    private fun httpGet(url: String): JSONObject {
        // The no-cache header asks intermediaries to fetch fresh data rather than serve a stored
        // copy.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // Reading responseCode sends the request. A network failure throws here and reaches
            // the caller after the finally block disconnects.
            val code = conn.responseCode
            // For error statuses inputStream throws, so the errorStream body is read instead; when
            // errorStream is null the body is "".
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            // Example: a 404 whose body is {"error":"x"} throws "x". An HTML body fails to parse,
            // so the message falls back to the generic text with "HTTP 404".
            if (code !in 200..299) {
                // 尽量把后端返回的 error 透出来，方便排查
                val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                throw RuntimeException(err?.ifBlank { null } ?: "连接失败 HTTP $code")
            }
            // A 2xx body that is not a JSON object throws JSONException.
            return JSONObject(body)
        } finally {
            // Runs on success and on every throw path.
            conn.disconnect()
        }
    }

    /**
     * Uses form encoding, so spaces become "+" and non-ASCII characters become UTF-8 percent
     * escapes.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
