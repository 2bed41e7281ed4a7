/*
 * Resolves the app's recording root, creates and finds session folders beneath it, and writes JSON
 * metadata beside the recordings. All folder builders put today's yyyyMMdd date folder in the
 * path, and sessionDir adds _2, _3 and so on to its session folder name when that name is taken.
 * ensureMatchManifest must create the manifest before mergeScoresIntoManifest can update it,
 * because the merge returns false when the file can't be read. Write errors are swallowed or
 * logged, not thrown. The last helpers turn byte counts, durations and folder names into display
 * strings.
 */
package com.zalsanix.rec

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Storage {

    private const val ROOT = "MultiCam"

    /**
     * One shared formatter is used for every *_local timestamp and renders the device's local
     * time.
     */
    private val timeFmt  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** 存储根：/sdcard/Android/data/<包名>/files/Movies/MultiCam  （卸载随 app 清理） */
    fun root(c: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, and only then is
        // the internal filesDir/Movies used.
        val base = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: File(c.filesDir, "Movies")
        // The result of mkdirs is ignored, so the File is returned even if it could not be
        // created.
        val d = File(base, ROOT); if (!d.exists()) d.mkdirs(); return d  // 外部优先(独立空间)，不可用才回退内置
    }

    /** 所有含录制分段的会话目录（按目录名倒序） */
    fun sessions(c: Context): List<File> {
        val root = root(c)
        val out = mutableListOf<File>()
        // The photos folder is skipped. When the root can't be listed, listFiles gives null and
        // the result is empty.
        root.listFiles()?.filter { it.isDirectory && it.name != PHOTOS }?.forEach { day ->
            // 在日期目录下递归找“含 seg_*.mp4 分段文件”的目录，即为一个会话目录（日期目录本身除外）
            day.walkTopDown().filter { it.isDirectory }.forEach { d ->
                if (d != day && d.listFiles()?.any { it.isFile && it.name.startsWith("seg_") && it.name.endsWith(".mp4") } == true) out.add(d)
            }
        }
        // Sorting is by path, so the newest day folder comes first, then the session and position
        // folders by name.
        out.sortByDescending { it.path }
        return out
    }

    /**
     * 录制目录：按当天日期归档。
     * 结构：<root>/<8位日期>/<比赛编号>_<场地>_<场次>/<机位号>/
     */
    fun matchDir(c: Context, court: Int, matchNo: String, gameNo: Int, pos: String): File {
        // Locale.US keeps the digits ASCII. The date is the device's local date at call time, so a
        // call just after midnight files into the next day's folder.
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // Path-forbidden characters are stripped, so "A/12" becomes "A12", and a name left blank
        // becomes "0". With court 3, game 2 and pos "1" the path is <root>/<day>/A12_3_2/1.
        val safe = matchNo.replace(Regex("[\\\\/:*?\"<>|]"), "").ifBlank { "0" }
        val d = File(File(root(c), day), "${safe}_${court}_$gameNo/$pos"); d.mkdirs(); return d
    }

    /**
     * 单片会话目录：<root>/<8位日期>/<日期>_<场地>_<比赛编号>/<机位号>。
     * 若该会话目录已含录制分段 → 目录名末尾加 _2/_3…
     */
    fun sessionDir(c: Context, court: Int, matchCode: String, pos: String): File {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val safe = matchCode.replace(Regex("[\\\\/:*?\"<>|]"), "").ifBlank { "0" }
        val dayDir = File(root(c), day)
        // The first candidate is the base name with no suffix.
        var session = File(dayDir, "${day}_${court}_${safe}")
        var seq = 2
        // The whole session tree is searched, including every position subfolder, for a file
        // starting with seg_ of any extension. So a second position joining a session another
        // position already recorded gets a new suffix. If the base and _2 both hold segments, _3
        // is returned. An existing folder with no segments is reused.
        while (session.exists() && session.walkTopDown().any { it.isFile && it.name.startsWith("seg_") }) {
            session = File(dayDir, "${day}_${court}_${safe}_${seq}"); seq++
        }
        val d = File(session, pos); d.mkdirs(); return d
    }

    /** photos/<日期>/ 下的所有 jpg 照片（按文件名倒序） */
    fun photos(c: Context): List<File> {
        val out = mutableListOf<File>()
        photosRoot(c).listFiles()?.filter { it.isDirectory }?.forEach { day ->
            day.listFiles()?.filter { it.isFile && it.extension.equals("jpg", true) }?.forEach { out.add(it) }
        }
        // Order comes from file names alone, not from the day folders, so order across days
        // depends on how photos are named.
        out.sortByDescending { it.name }
        return out
    }

    private const val PHOTOS = "photos"
    /**
     * photosRoot goes through root, so calling it also creates the root folders.
     */
    fun photosRoot(c: Context): File { val d = File(root(c), PHOTOS); if (!d.exists()) d.mkdirs(); return d }
    /** 今日照片目录 photos/<日期>/（自动建） */
    fun todayPhotoDir(c: Context): File {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val d = File(photosRoot(c), day); if (!d.exists()) d.mkdirs(); return d
    }

    /** 某条会话下的视频文件（按文件名排序） */
    fun videos(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && it.extension.equals("mp4", true) }?.sortedBy { it.name }
            ?: emptyList()

    /**
     * The sum is recursive and counts every file, including JSON metadata, not just video.
     */
    fun sizeOf(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    fun totalSize(c: Context): Long {
        // Only folders returned by sessions are counted, so photos and files outside session
        // folders are excluded.
        return sessions(c).sumOf { sizeOf(it) }
    }

    /** 当前卷可用空间（失败返回 0） */
    fun availableBytes(c: Context): Long = try {
        // Any error yields 0, which callers cannot tell apart from a full volume.
        StatFs(root(c).absolutePath).availableBytes
    } catch (_: Throwable) { 0L }

    // MatchManifest 文件名：<比赛编号>_<场地>_<场次>.json
    private fun matchInfoName(matchNo: String, court: Int, game: Int) =
        "${SessionLog.safeCode(matchNo)}_${court}_${game}.json"

    /**
     * The name is built from SessionLog.safeCode(matchNo), court and game. For court 2 and game 1
     * it is <safeCode>_2_1.json.
     */
    fun matchManifestFile(dir: File, matchNo: String, court: Int, game: Int): File =
        File(dir, matchInfoName(matchNo, court, game))

    /** 若 MatchManifest 不存在，先写一份最小清单；之后由 mergeScoresIntoManifest 补充 scores 部分 */
    fun ensureMatchManifest(
        dir:     File,
        matchNo: String,
        court:   Int,
        game:    Int,
        snap:    MatchApi.Snapshot,
        p:       RecParams
    ): File {
        val f = matchManifestFile(dir, matchNo, court, game)
        // An existing manifest is never rewritten here, so the first snapshot's teams and video
        // parameters stay until a merge.
        if (f.exists()) return f
        val s = snap.score
        val o = JSONObject().apply {
            put("schema", "zalsanix.match.v1")
            put("source", "judge-cmd-multicam")
            put("generated_at_local", timeFmt.format(Date()))
            put("match_no",   matchNo)
            put("court",      court)
            put("game_no",    game)
            put("tournament_id", snap.tournamentId)
            put("matchup_id",    snap.matchupId)
            put("tournament_name", snap.title)
            put("team_top_name",     s.teamTop)
            // Player strings are split on "/" and blank parts are dropped, so "Li/ /Wang" gives
            // ["Li","Wang"] and "" gives [].
            put("team_top_players",  JSONArray(s.playersTop.split("/").filter { it.isNotBlank() }))
            put("team_bottom_name",  s.teamBottom)
            put("team_bottom_players", JSONArray(s.playersBottom.split("/").filter { it.isNotBlank() }))
            put("video", JSONObject().apply {
                put("width", p.width); put("height", p.height)
                put("fps",   p.fps);   put("bitrate", p.bitrate)
            })
            // Nothing in this object adds entries to segments.
            put("segments", JSONArray())   // 分段列表，初始为空
        }
        // A failed write is ignored and f is still returned. The later merge then finds no file
        // and returns false.
        runCatching { dir.mkdirs(); f.writeText(o.toString(2), Charsets.UTF_8) }
        return f
    }

    /** 写比分事件 JSON（schema=zalsanix.game.v1）；events 为 null 时不写 */
    fun writeEventsJson(
        dir:       File,
        matchupId: String,
        game:      Int,
        events:    JSONArray?,
        fileName:  String = "events.json"
    ) {
        // Null events leave any existing file untouched.
        events ?: return
        val obj = JSONObject().apply {
            put("schema",          "zalsanix.game.v1")
            put("game_no",         game)
            put("fetched_at_local", timeFmt.format(Date()))
            put("matchup_id",       matchupId)
            put("events",           events)
        }
        runCatching {
            dir.mkdirs()
            // An existing file of the same name is overwritten whole.
            File(dir, fileName).writeText(obj.toString(2), Charsets.UTF_8)
        }
    }

    /** 把比分事件与队伍信息合并写入 MatchManifest；清单读取或写入失败返回 false */
    fun mergeScoresIntoManifest(
        dir:     File,
        matchNo: String,
        court:   Int,
        game:    Int,
        events:  JSONArray?,
        snap:    MatchApi.Snapshot
    ): Boolean {
        val f = matchManifestFile(dir, matchNo, court, game)
        // A missing or unparsable manifest returns false; this method never creates one.
        val root = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return false
        val s = snap.score
        return runCatching {
            // When events is null, the earlier scores are kept, but the team fields below are
            // still refreshed.
            if (events != null) {
                root.put("scores", events)
                root.put("scores_fetched_at_local", timeFmt.format(Date()))
            }
            root.put("game_no",     game)
            root.put("team_top_name",     s.teamTop)
            root.put("team_bottom_name",  s.teamBottom)
            root.put("team_top_players",     JSONArray(s.playersTop.split("/").filter { it.isNotBlank() }))
            root.put("team_bottom_players",  JSONArray(s.playersBottom.split("/").filter { it.isNotBlank() }))
            // The loaded object is written back whole, so keys written by ensureMatchManifest,
            // such as segments and video, survive.
            f.writeText(root.toString(2), Charsets.UTF_8)
            true
        }.getOrDefault(false)
    }

    /** 每条录制目录下写 record.json（参数/分段/时间） */
    fun writeInfo(
        dir: File,
        p: RecParams,
        sliceCount: Int,
        totalBytes: Long,
        startMs: Long,
        endMs: Long
    ) {
        try {
            val files = JSONArray()
            // The file list comes from videos(dir): only .mp4 files directly in dir, sorted by
            // name.
            videos(dir).forEach { files.put(it.name) }
            val o = JSONObject().apply {
                put("app", "rec-clean")
                put("dir", dir.name)
                put("start_epoch_ms", startMs)
                put("end_epoch_ms",   endMs)
                put("start_at_local", timeFmt.format(Date(startMs)))
                put("end_at_local",   timeFmt.format(Date(endMs)))
                // No clamping is applied, so an endMs before startMs gives a negative duration.
                put("duration_ms",    endMs - startMs)
                put("slices",         sliceCount)   // 本次录制的分段数
                put("bytes",          totalBytes)
                put("video", JSONObject().apply {
                    put("width", p.width); put("height", p.height)
                    put("fps", p.fps); put("bitrate", p.bitrate)
                })
                put("audio",          p.withAudio)
                put("files", files)
            }
            // record.json is replaced on each call. Any failure is passed to App.logError instead
            // of reaching the caller.
            File(dir, "record.json").writeText(o.toString(2), Charsets.UTF_8)
        } catch (t: Throwable) {
            App.logError("writeInfo", t)
        }
    }

    /** 字节 → 人类可读 */
    fun human(b: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var v = b.toDouble(); var i = 0
        // The loop divides until the value is under 1024 or units reach TB. 1536 gives "1.5 KB",
        // 512 stays "512 B", and negative inputs never loop.
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i == 0) "$b B" else String.format(Locale.US, "%.1f %s", v, units[i])
    }

    fun elapsed(ms: Long): String {
        // Negative input clamps to 0. 3725000 ms gives "1:02:05", and 65000 ms gives "01:05".
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600; val m = (s % 3600) / 60; val r = s % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, r)
        else String.format(Locale.US, "%02d:%02d", m, r)
    }

    /** 目录名 "HHmmss" → "MM-dd HH:mm:ss"（用所在日期目录补日期） */
    fun prettyName(dir: File): String {
        // Only the text before the first "_" is used, and it must be exactly 6 characters. Names
        // from sessionDir start with the 8-digit day, so they come back unchanged.
        val hms = dir.name.substringBefore("_")
        if (hms.length != 6) return dir.name
        val day = dir.parentFile?.name.orEmpty()  // 所在日期目录（yyyyMMdd）
        // An 8-character parent is read as yyyyMMdd, and characters 5–6 and 7–8 become "MM-dd ".
        // Any other parent adds no date, so "093015_x" shows as "09:30:15".
        val md = if (day.length == 8) "${day.substring(4, 6)}-${day.substring(6, 8)} " else ""
        return md + hms.substring(0, 2) + ":" + hms.substring(2, 4) + ":" + hms.substring(4, 6)
    }
}
