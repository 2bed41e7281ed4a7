/*
 * Keeps one in-memory JSON record for the current recording session and rewrites it to
 * session.json in the layer directory after every change. start opens a session; after that,
 * gameLoaded, gameStart, gameEnd, scoreNode, serverEvents and slice add to the record. finish
 * closes the current game, stamps the end time and slice total, and marks the log inactive. Every
 * mutator takes the same lock and returns early while inactive, so calls before start or after
 * finish are dropped. Games are looked up by game_no in the "games" array, and curGameIdx marks
 * the game that finish will close. scoreText is set from outside and copied into entries at the
 * moment of each call.
 */
package com.zalsanix.rec

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 每场次日志 session.json：录制区间 + 局分节点 + 服务器下发 + slices 时间戳 + 比分。 */
object SessionLog {

    /**
     * Written only under lock; volatile so that readers outside the lock see the change.
     */
    @Volatile var active = false
        private set
    private var court = 0
    private var code = ""
    /**
     * Stays set after finish, so the last session's directory remains readable.
     */
    var layer: File? = null          // 本场层目录
        private set
    private val lock = Any()
    private var jo = JSONObject()
    /**
     * Index into "games" of the current game, or -1 when there is none.
     */
    private var curGameIdx = -1
    /**
     * Formats every *_at_local field in the device's default time zone.
     */
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * Snapshot source for start_score, end_score and each slice's score; it is never parsed here.
     */
    @Volatile var scoreText = "0:0"   // slices 记录时带上

    fun start(ctx: Context, layerDir: File, courtNo: Int, matchCode: String, title: String, p: RecParams, startedEpochMs: Long) {
        synchronized(lock) {
            // A second start while active is ignored, and the existing record is left untouched.
            if (active) return
            active = true
            this.court = courtNo; this.code = matchCode
            this.layer = layerDir

            curGameIdx = -1
            // Each session starts from a fresh object, so nothing carries over from the previous
            // one.
            jo = JSONObject()
            jo.put("schema", "zalsanix.session.v2")
            jo.put("app", "rec-clean")
            jo.put("started_epoch_ms", startedEpochMs)
            jo.put("started_at_local", timeFmt.format(Date(startedEpochMs)))
            jo.put("court", courtNo)
            jo.put("match_code", matchCode)
            jo.put("tournament_name", title)
            jo.put("video", JSONObject().apply {
                put("width", p.width); put("height", p.height); put("fps", p.fps)
                put("bitrate", p.bitrate); put("slice_sec", p.sliceSec)
            })
            jo.put("games", JSONArray())
            jo.put("slices", JSONArray())
            // Writes the header immediately, so session.json exists even if no slice ever arrives.
            save()
            App.log("Session", "start: ${layerDir.name} court=$courtNo code=$matchCode")
        }
    }

    fun finish(endEpochMs: Long) {
        synchronized(lock) {
            if (!active) return
            // Ends the current game with the session end time unless it already has an end.
            closeGame(endEpochMs)
            jo.put("ended_epoch_ms", endEpochMs)
            jo.put("ended_at_local", timeFmt.format(Date(endEpochMs)))
            jo.put("total_slices", jo.optJSONArray("slices")?.length() ?: 0)
            save()
            // Cleared only after the final save, so no mutator can slip in between.
            active = false
            curGameIdx = -1
            App.log("Session", "finish: ${layer?.name} slices=${jo.optJSONArray("slices")?.length()}")
        }
    }

    /** 局加载：仅记录加载时间，不标记局起点 */
    fun gameLoaded(gameNo: Int, gameCode: String, matchupId: String, epochMs: Long) {
        synchronized(lock) {
            if (!active) return
            // Creates the game if unknown; the loaded time is overwritten on each repeat call.
            ensureGame(gameNo, gameCode, matchupId).put("loaded_epoch_ms", epochMs)
            save()
        }
    }

    /** 局开始：标记局起点并记录比分 */
    fun gameStart(gameNo: Int, gameCode: String, matchupId: String, epochMs: Long) {
        synchronized(lock) {
            if (!active) return
            val g = ensureGame(gameNo, gameCode, matchupId)
            // The first start wins, and repeated gameStart calls keep the original time and score.
            if (!g.has("start_epoch_ms")) {
                g.put("start_epoch_ms", epochMs)
                g.put("start_at_local", timeFmt.format(Date(epochMs)))
                g.put("start_score", scoreText)
            }
            save()
        }
    }

    fun gameEnd(gameNo: Int, epochMs: Long) {
        synchronized(lock) {
            if (!active) return
            // gameEnd never creates a game; an unknown gameNo is ignored.
            val g = gameAt(gameNo) ?: return
            if (!g.has("end_epoch_ms")) {
                g.put("end_epoch_ms", epochMs)
                g.put("end_at_local", timeFmt.format(Date(epochMs)))
                g.put("end_score", scoreText)
            }
            // Identity check: the current marker is cleared only if the ended game is the current
            // one.
            if (curGameIdx >= 0 && games().optJSONObject(curGameIdx) === g) curGameIdx = -1
            save()
        }
    }

    /** 记录一个比分节点（时间戳 + 比分） */
    fun scoreNode(gameNo: Int, epochMs: Long, top: Int, bottom: Int) {
        synchronized(lock) {
            if (!active) return
            // An unknown game is created with no code or matchup_id, and it becomes current.
            val g = gameAt(gameNo) ?: ensureGame(gameNo, "", "")
            val nodes = g.optJSONArray("score_nodes") ?: JSONArray().also { g.put("score_nodes", it) }
            nodes.put(JSONObject().apply {
                put("epoch_ms", epochMs); put("at_local", timeFmt.format(Date(epochMs)))
                put("top", top); put("bottom", bottom)
            })
            // The game also keeps its latest score at top level, while score_nodes holds the
            // history.
            g.put("top_score", top); g.put("bottom_score", bottom)
            save()
        }
    }

    /** 记录某局收到的服务器事件 */
    fun serverEvents(gameNo: Int, events: JSONArray?) {
        // Null is rejected before taking the lock.
        if (events == null) return
        synchronized(lock) {
            if (!active) return
            val g = gameAt(gameNo) ?: ensureGame(gameNo, "", "")
            // Replaces any events stored earlier for this game.
            g.put("server_events", events)
            save()
        }
    }

    fun slice(index: Int, name: String, startMs: Long, endMs: Long, bytes: Long, gameNo: Int) {
        synchronized(lock) {
            if (!active) return
            val arr = jo.optJSONArray("slices") ?: JSONArray().also { jo.put("slices", it) }
            arr.put(JSONObject().apply {
                put("seg", index); put("file", name)
                put("start_epoch_ms", startMs); put("end_epoch_ms", endMs)
                put("bytes", bytes)
                // A gameNo of 0 or below leaves game_no out of the slice.
                if (gameNo > 0) put("game_no", gameNo)
                put("score", scoreText)
            })
            save()
        }
    }

    private fun games(): JSONArray = jo.optJSONArray("games") ?: JSONArray().also { jo.put("games", it) }
    /**
     * The bounds check guards against an index that no longer fits the array.
     */
    private fun curGame(): JSONObject? = if (curGameIdx in 0 until games().length()) games().optJSONObject(curGameIdx) else null
    private fun gameAt(gameNo: Int): JSONObject? {
        val a = games()
        // The first match wins; an entry without game_no reads as 0 through optInt.
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { if (it.optInt("game_no") == gameNo) return it }
        return null
    }
    private fun ensureGame(gameNo: Int, gameCode: String, matchupId: String): JSONObject {
        val a = games()
        for (i in 0 until a.length()) {
            val g = a.optJSONObject(i) ?: continue
            if (g.optInt("game_no") == gameNo) {
                // An existing game becomes current only when no game is current.
                if (curGameIdx < 0) curGameIdx = i
                // code and matchup_id are filled once and never overwritten.
                if (gameCode.isNotBlank() && !g.has("code")) g.put("code", gameCode)
                if (matchupId.isNotBlank() && !g.has("matchup_id")) g.put("matchup_id", matchupId)
                return g
            }
        }
        val g = JSONObject()
        g.put("game_no", gameNo)
        if (gameCode.isNotBlank()) g.put("code", gameCode)
        if (matchupId.isNotBlank()) g.put("matchup_id", matchupId)
        // A newly added game always becomes current, replacing any earlier current game.
        a.put(g) ; curGameIdx = a.length() - 1
        return g
    }
    private fun closeGame(endMs: Long) {
        curGame()?.let {
            if (!it.has("end_epoch_ms")) {
                it.put("end_epoch_ms", endMs); it.put("end_at_local", timeFmt.format(Date(endMs)))
                it.put("end_score", scoreText)
            }
            curGameIdx = -1
        }
    }

    /**
     * Without a layer directory nothing is written.
     */
    private fun save() {
        val d = layer ?: return
        if (!d.exists()) d.mkdirs()
        runCatching {
            // The text goes to a temp file first, so session.json is replaced only once the new
            // content has been written completely.
            val tf = File(d, "session.json.tmp"); tf.writeText(jo.toString(2), Charsets.UTF_8)
            val out = File(d, "session.json")
            if (out.exists()) out.delete(); tf.renameTo(out)
        }.onFailure { App.logError("SessionLog.save", it) }
    }

    /**
     * Strips \ / : * ? " < > | from the text, and a blank result becomes "0". Example: "A/B:1"
     * becomes "AB1", and "??" becomes "0".
     */
    fun safeCode(s: String) = s.replace(Regex("[\\\\/:*?\"<>|]"), "").ifBlank { "0" }
    fun nowMs() = System.currentTimeMillis()
    /**
     * Uses the same format as the *_at_local fields.
     */
    fun fmt(ms: Long) = timeFmt.format(Date(ms))
}
