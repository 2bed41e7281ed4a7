/*
 * Keeps the recorder's settings in several private SharedPreferences files and turns them into the
 * values the app uses: recording parameters, mode, court and camera numbers, upload and stream
 * endpoints. Recording parameters come from load, which overrides size, frame rate and bitrate
 * when the stored mode is not MODE_MAIN. normalize then clamps those values to what CameraCaps
 * reports. The mode stored in push_cfg gates many readers, such as burnScore, camNo, liveRoomId
 * and douyinPushEffective. Host lookup either reads stored values only (streamHostFast) or probes
 * and scans the network and writes back what it finds (resolveLanRecv, resolveStreamHost).
 */
package com.zalsanix.rec

import android.content.Context
import android.net.Uri

object Settings {

    /**
     * Main recording-parameter file. The mode lives in push_cfg through sp2, so load reads two
     * files.
     */
    private const val P = "rec_params"
    private const val K_WIDTH = "width"
    private const val K_HEIGHT = "height"
    private const val K_FPS = "fps"
    private const val K_BITRATE = "bitrate"
    private const val K_AUDIO = "audio"
    private const val K_SLICE_SEC = "slice_sec"
    private const val K_SLICE_MB = "slice_mb"
    private const val K_ROT = "rot_offset"
    /**
     * Flag for the one-time slice-length reset in load. Once it is true, the stored slice length
     * is left alone.
     */
    private const val K_MIG_SLICE2 = "mig_slice2"

    /** 一次性迁移：切片时长改为 2 秒 */
    fun load(c: Context): RecParams {
        val sp = c.getSharedPreferences(P, Context.MODE_PRIVATE)
        // Only on the first load is the stored slice length forced to DEFAULT_SLICE_SEC. apply()
        // updates the in-memory preferences at once, so the getInt below already sees the new
        // value.
        if (!sp.getBoolean(K_MIG_SLICE2, false)) {
            sp.edit().putInt(K_SLICE_SEC, DEFAULT_SLICE_SEC).putBoolean(K_MIG_SLICE2, true).apply()
        }
        // Each key falls back to its own default when absent. A fresh install yields 1920x1080 at
        // 30 fps, 8,000,000 bps, audio on, sliceMb 100 and rotation offset 0.
        var params = RecParams(
            width = sp.getInt(K_WIDTH, 1920),
            height = sp.getInt(K_HEIGHT, 1080),
            fps = sp.getInt(K_FPS, 30),
            bitrate = sp.getInt(K_BITRATE, 8_000_000),
            withAudio = sp.getBoolean(K_AUDIO, true),
            sliceSec = sp.getInt(K_SLICE_SEC, DEFAULT_SLICE_SEC),
            sliceMb = sp.getInt(K_SLICE_MB, 100),
            rotationOffset = sp.getInt(K_ROT, 0)
        )
        // 场边模式：分辨率/码率取场边档位，帧率固定 30
        if (sp2(c).getInt(K_MODE, MODE_MAIN) != MODE_MAIN) {
            // Audio, slice and rotation values come from storage, while width, height and bitrate
            // come from sideParams(sideRes) and fps is pinned to SIDE_FPS. Any mode value other
            // than MODE_MAIN takes this path.
            val s = sideParams(sideRes(c))
            params = params.copy(width = s.width, height = s.height, fps = SIDE_FPS, bitrate = s.bitrate)
        }
        return params
    }

    /**
     * Writes every field except autoRotate. Because load returns side-mode overrides, saving a
     * loaded object while in side mode stores those overrides as the main values.
     */
    fun save(c: Context, p: RecParams) {
        c.getSharedPreferences(P, Context.MODE_PRIVATE).edit()
            .putInt(K_WIDTH, p.width)
            .putInt(K_HEIGHT, p.height)
            .putInt(K_FPS, p.fps)
            .putInt(K_BITRATE, p.bitrate)
            .putBoolean(K_AUDIO, p.withAudio)
            .putInt(K_SLICE_SEC, p.sliceSec)
            .putInt(K_SLICE_MB, p.sliceMb)
            .putInt(K_ROT, p.rotationOffset)
            .apply()
    }

    // ===== 画面比例（独立于分辨率） =====
    private const val K_ASPECT = "aspect"
    val ASPECT_OPTIONS = listOf("" to 0f, "16:9" to 16f / 9f, "4:3" to 4f / 3f, "" to 1f)

    /**
     * An unset value reads as 0f, which matches the 0f entry at index 0 of ASPECT_OPTIONS.
     */
    fun aspect(c: Context): Float = c.getSharedPreferences(P, Context.MODE_PRIVATE).getFloat(K_ASPECT, 0f)
    fun setAspect(c: Context, v: Float) = c.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putFloat(K_ASPECT, v).apply()
    fun aspectIndex(c: Context): Int {
        val a = aspect(c)
        // Floats are compared within 0.001 rather than exactly. For example, a stored 1.3333334
        // picks index 2. A value with no match gives -1 and falls back to 0.
        return ASPECT_OPTIONS.indexOfFirst { kotlin.math.abs(it.second - a) < 0.001f }.takeIf { it >= 0 } ?: 0
    }

    // ===== 自动码率/档位（按分辨率×帧率） =====
    /** 按 分辨率 × 帧率 估算建议码率（bps），取不低于估算值的最低档，超出则取最高档 */
    fun bitrateFor(w: Int, h: Int, fps: Int): Int {
        // The estimate is pixels times 4.5, scaled by fps/30, with fps below 1 counted as 1. For
        // example, 1920x1080 at 30 gives 9,331,200, so the 12,000,000 tier is chosen; 1280x720 at
        // 30 gives 4,147,200, so 6,000,000 is chosen.
        val bps = w.toLong() * h * 4.5 * (fps.coerceAtLeast(1) / 30.0)
        val tiers = listOf(
            2_000_000, 4_000_000, 6_000_000, 8_000_000, 12_000_000,
            16_000_000, 24_000_000, 32_000_000
        )
        // Above the top tier the last one is used: 3840x2160 at 60 fps estimates 74,649,600 and
        // returns 32,000,000.
        return tiers.firstOrNull { it >= bps } ?: tiers.last()
    }

    // 分辨率档位：3840x2160 / 2560x1440 / 1920x1080 / 1280x720
    val RES_TIERS = listOf(
        "" to (3840 to 2160),
        "" to (2560 to 1440),
        "" to (1920 to 1080),
        "" to (1280 to 720)
    )
    /**
     * Fallback sizes used when the camera reports no sizes or supports none of RES_TIERS. They are
     * also ordered largest first, which normalize relies on.
     */
    val RES_OPTIONS = listOf("" to (1920 to 1080), "" to (1280 to 720))
    val FPS_OPTIONS = listOf(30, 60)

    /** 相机实际支持的分辨率档位（查不到或都不支持时退回 RES_OPTIONS） */
    fun supportedResOptions(c: Context): List<Pair<String, Pair<Int, Int>>> {
        val caps = CameraCaps.get(c)
        // An empty size list from CameraCaps is treated as unknown rather than unsupported, so the
        // fixed options are offered.
        if (caps.videoSizes.isEmpty()) return RES_OPTIONS
        val out = RES_TIERS.filter { caps.resSupported(it.second.first, it.second.second) }
        return out.ifEmpty { RES_OPTIONS }
    }
    /** 相机实际支持的帧率（都不支持时=[30]） */
    fun supportedFpsOptions(c: Context): List<Int> = CameraCaps.get(c).let { caps ->
        FPS_OPTIONS.filter { caps.fpsSupported(it) }.ifEmpty { listOf(30) }
    }

    /** 读参数 + 按相机实际能力夹持：不支持的分辨率/帧率换成该机支持的档位，码率随之重算 */
    fun normalize(c: Context): RecParams {
        // Starts from load, so in side mode the side overrides are what get clamped. The result is
        // returned, not saved.
        val p = load(c)
        val caps = CameraCaps.get(c)
        var fixed = p
        if (!caps.resSupported(p.width, p.height)) {
            val ok = supportedResOptions(c)
            if (ok.isNotEmpty()) {
                // Target pixel count. A stored 1600x900 (1,440,000) against all four tiers picks
                // 1920x1080. A size larger than every supported option falls back to ok.first(),
                // which is the largest.
                val tw = fixed.width.toLong() * fixed.height
                // The tiers run largest first, so the last one that is large enough is the nearest.
                val pick = ok.lastOrNull { it.second.first.toLong() * it.second.second >= tw } ?: ok.first()
                // Bitrate is recomputed here with the current fps, and again below if fps also
                // changes, so after any clamp it matches the final size and rate.
                fixed = fixed.copy(width = pick.second.first, height = pick.second.second,
                    bitrate = bitrateFor(pick.second.first, pick.second.second, fixed.fps))
            }
        }
        if (!caps.fpsSupported(fixed.fps)) {
            val ok = supportedFpsOptions(c)
            if (ok.isNotEmpty()) {
                // Picks the nearest supported rate; a tie goes to the first option in list order.
                // For example, a stored 45 with [30, 60] gives 30.
                val best = ok.minByOrNull { kotlin.math.abs(it - fixed.fps) } ?: ok.first()
                fixed = fixed.copy(fps = best, bitrate = bitrateFor(fixed.width, fixed.height, best))
            }
        }
        return fixed
    }

    // ===== 主录分辨率 =====
    private const val K_MAIN_RES = "main_res"
    val MAIN_RES_OPTIONS = listOf("", "")
    fun mainRes(c: Context): String =
        sp2(c).getString(K_MAIN_RES, "").takeIf { it in MAIN_RES_OPTIONS } ?: ""
    fun setMainRes(c: Context, v: String) = sp2(c).edit().putString(K_MAIN_RES, v).apply()
    /**
     * Both branches set autoRotate and DEFAULT_SLICE_SEC and differ only in size and bitrate:
     * 1920x1080 at 6,000,000 or 1280x720 at 3,000,000.
     */
    fun mainParams(res: String, fps: Int): RecParams =
        if (res == "") RecParams(1920, 1080, fps, 6_000_000, sliceSec = DEFAULT_SLICE_SEC, autoRotate = true)
        else RecParams(1280, 720, fps, 3_000_000, sliceSec = DEFAULT_SLICE_SEC, autoRotate = true)

    // ===== 场边分辨率 =====
    private const val K_SIDE_RES = "side_res"
    val SIDE_RES_OPTIONS = listOf("", "")
    val SIDE_CAM_OPTIONS = listOf("", "1", "2", "3", "4")
    fun sideRes(c: Context): String =
        sp2(c).getString(K_SIDE_RES, "").takeIf { it in SIDE_RES_OPTIONS } ?: ""
    fun setSideRes(c: Context, v: String) = sp2(c).edit().putString(K_SIDE_RES, v).apply()
    /** 场边固定 30fps */
    fun sideParams(res: String): RecParams =
        if (res == "") RecParams(1920, 1080, SIDE_FPS, 6_000_000, sliceSec = DEFAULT_SLICE_SEC)
        else RecParams(1280, 720, SIDE_FPS, 3_000_000, sliceSec = DEFAULT_SLICE_SEC)

    // ===== 录制模式（独立 SP，不进 RecParams）=====
    private const val P2 = "push_cfg"
    private const val K_MODE = "mode"
    private const val K_PUSH = "push_on"
    private const val K_RECV = "recv_url"
    private const val K_LIVE_ROOM = "live_room"   // 直播间(房间号)：主录房=本机deviceId不可改；场边房可人工填
    const val MODE_MAIN = 0   // 主录制端
    const val MODE_SIDE = 1   // 场边录制端
    const val SIDE_KEEP_SLICES = 10 // 场边本地仅保留最近 10 个切片
    /**
     * Fixed side frame rate, used by load, sideParams and paramsForMode whatever rate is passed
     * in.
     */
    const val SIDE_FPS = 30

    val MODE_OPTIONS = listOf("主录制端（全场·上直播）", "场边录制（边线·上画面墙）")
    /**
     * Labels "1" to "20", built from MAX_COURT, the same bound courtNo clamps to.
     */
    val COURT_OPTIONS = (1..MAX_COURT).map { it.toString() }
    const val MAX_COURT = 20
    /** 场边机位号上限 */
    const val MAX_SIDE_CAM = 4

    /** 上次选择摄像头的时间（ms） */
    @Volatile
    var lastCamPickAtMs: Long = 0L

    fun recvUrl(c: Context): String = sp2(c).getString(K_RECV, "") ?: ""
    /**
     * Trims before storing. resolveLanRecv also calls this to remember a newly found receiver.
     */
    fun setRecvUrl(c: Context, v: String) = sp2(c).edit().putString(K_RECV, v.trim()).apply()
    fun pushOn(c: Context): Boolean = sp2(c).getBoolean(K_PUSH, true)
    fun setPushOn(c: Context, v: Boolean) = sp2(c).edit().putBoolean(K_PUSH, v).apply()

    // 传输通道：0=局域网 1=4G云端 2=自动
    private const val P3 = "trans_cfg"
    private const val K_TRANS = "trans_mode"
    /**
     * setTransMode stores these ids without a range check, and transMode defaults to TRANS_LAN.
     */
    const val TRANS_LAN = 0; const val TRANS_CLOUD = 1; const val TRANS_AUTO = 2
    val TRANS_OPTIONS = listOf("")
    val TRANS_MODE_ITEMS = listOf("" to TRANS_LAN)
    fun transMode(c: Context): Int = sp3(c).getInt(K_TRANS, TRANS_LAN)
    fun setTransMode(c: Context, v: Int) { sp3(c).edit().putInt(K_TRANS, v).apply() }
    /** 远端中转地址 */
    private const val K_RELAY_URL = "relay_url"
    private const val K_RELAY_TOKEN = "relay_token"
    fun relayUrl(c: Context): String = sp3(c).getString(K_RELAY_URL, "") ?: ""
    fun setRelayUrl(c: Context, v: String) = sp3(c).edit().putString(K_RELAY_URL, v.trim()).apply()
    const val DEFAULT_RELAY_URL = ""
    // 中转鉴权 Token 默认值
    const val DEFAULT_RELAY_TOKEN = "RELAY_TOKEN_PLACEHOLDER"
    /**
     * The default is returned when the key is absent or getString yields null; a stored blank
     * token is returned as is.
     */
    fun relayToken(c: Context): String = sp3(c).getString(K_RELAY_TOKEN, DEFAULT_RELAY_TOKEN) ?: DEFAULT_RELAY_TOKEN
    fun setRelayToken(c: Context, v: String) = sp3(c).edit().putString(K_RELAY_TOKEN, v.trim()).apply()
    // ---- 本地 PC 上传地址 ----
    private const val P6 = "pc_upload_cfg"
    private const val K_PC_URL = "pc_url"
    private const val DEFAULT_PC_URL = "http://192.168.0.105:6090"   // 未填时的默认地址
    fun pcUploadUrl(c: Context): String {
        val s = sp6(c).getString(K_PC_URL, "") ?: ""
        // A blank or missing value falls back to DEFAULT_PC_URL, so clearing the field restores
        // the default.
        return if (s.isBlank()) DEFAULT_PC_URL else s
    }
    fun setPcUploadUrl(c: Context, v: String) = sp6(c).edit().putString(K_PC_URL, v.trim()).apply()
    private fun sp6(c: Context) = c.getSharedPreferences(P6, Context.MODE_PRIVATE)
    private fun sp3(c: Context) = c.getSharedPreferences(P3, Context.MODE_PRIVATE)

    // ---- 主录上传 ----
    private const val P4 = "main_rec_cfg"
    const val DEFAULT_MAIN_BASE = ""
    /**
     * Used by venueId when no venue has been saved.
     */
    const val DEFAULT_VENUE_ID = 87

    private const val K_MAIN_BASE = "main_base"
    fun mainUploadBase(c: Context): String {
        val v = sp4(c).getString(K_MAIN_BASE, "") ?: ""
        // 命中已停用的地址时自动清空
        return if (v.contains("") || v.contains("score-server.example")) "" else v
    }
    fun setMainUploadBase(c: Context, v: String) = sp4(c).edit().putString(K_MAIN_BASE, v.trim()).apply()
    /** 主录比赛编号 */
    private const val K_MAIN_MATCH = "main_match"
    fun mainMatchNo(c: Context): String = sp4(c).getString(K_MAIN_MATCH, "") ?: ""
    fun setMainMatchNo(c: Context, v: String) = sp4(c).edit().putString(K_MAIN_MATCH, v.trim()).apply()
    /**
     * main_rec_cfg also holds the side live-room id written by setLiveRoomId.
     */
    private fun sp4(c: Context) = c.getSharedPreferences(P4, Context.MODE_PRIVATE)

    // ---- 记分叠加 ----
    private const val P5 = "score_cfg"
    private const val K_MATCH_CODE = "match_code"     // 比赛代码
    private const val K_MATCH_BASE = "match_base"
    private const val K_GROUP_NO = "group_no"         // 分组号
    private fun sp5(c: Context) = c.getSharedPreferences(P5, Context.MODE_PRIVATE)
    /** 仅主录叠加比分 */
    fun burnScore(c: Context): Boolean = mode(c) == MODE_MAIN
    /** 比赛代码；首次读取时从旧的主录比赛编号迁移 */
    fun matchCode(c: Context): String {
        val sp = sp5(c)
        // Migration runs only while match_code is absent. A non-blank legacy number is copied and
        // returned. A blank one is returned without writing, so the check repeats on later calls.
        if (!sp.contains(K_MATCH_CODE)) {
            val legacy = mainMatchNo(c)
            if (legacy.isNotBlank()) sp.edit().putString(K_MATCH_CODE, legacy).apply()
            return legacy
        }
        return sp.getString(K_MATCH_CODE, "") ?: ""
    }
    /**
     * Writes the code to both score_cfg and the legacy main match number, keeping mainMatchNo in
     * step.
     */
    fun setMatchCode(c: Context, v: String) { sp5(c).edit().putString(K_MATCH_CODE, v.trim()).apply(); setMainMatchNo(c, v) }
    /**
     * A blank or missing base falls back to MatchApi.DEFAULT_BASE.
     */
    fun matchBase(c: Context): String = sp5(c).getString(K_MATCH_BASE, "").let { if (it.isNullOrBlank()) MatchApi.DEFAULT_BASE else it }
    fun setMatchBase(c: Context, v: String) = sp5(c).edit().putString(K_MATCH_BASE, v.trim()).apply()
    fun groupNo(c: Context): String = sp5(c).getString(K_GROUP_NO, "") ?: ""
    fun setGroupNo(c: Context, v: String) = sp5(c).edit().putString(K_GROUP_NO, v.trim()).apply()
    fun hasMatchSource(c: Context): Boolean = matchCode(c).isNotBlank() || groupNo(c).isNotBlank()
    // ---- 直播间(房间号) ----
    /** 直播间id：主录=本机设备ID；场边=填写的房间号 */
    fun liveRoomId(c: Context): String =
        if (mode(c) == MODE_MAIN) deviceId(c) else sp4(c).getString(K_LIVE_ROOM, "") ?: ""
    /**
     * Stored in any mode, but liveRoomId ignores it while the mode is MODE_MAIN.
     */
    fun setLiveRoomId(c: Context, v: String) = sp4(c).edit().putString(K_LIVE_ROOM, v.trim()).apply()

    // ---- 网前叠加 ----
    private const val P7 = "netfront_cfg"
    private const val K_BURN_NF = "burn_netfront"
    private fun sp7(c: Context) = c.getSharedPreferences(P7, Context.MODE_PRIVATE)
    /** 仅主录生效 */
    fun burnNetfront(c: Context): Boolean = mode(c) == MODE_MAIN && sp7(c).getBoolean(K_BURN_NF, true)
    /**
     * Defaults to on, but only takes effect when burnNetfront also sees MODE_MAIN.
     */
    fun setBurnNetfront(c: Context, on: Boolean) = sp7(c).edit().putBoolean(K_BURN_NF, on).apply()

    // ---- 上传通道 ----
    /** 推流目标：局域网接收地址 */
    fun resolvePush(c: Context): Pair<String, String> = resolveLanRecv(c) to ""

    /** 缓存的接收地址探活通过则直接用；否则扫网握手找新地址并回存，找不到时沿用缓存 */
    private fun resolveLanRecv(c: Context): String {
        // Blocks the calling thread: a TCP probe of up to 350 ms, then a scan and one handshake
        // per result.
        val recv = recvUrl(c).trimEnd(*charArrayOf())
        if (recv.isNotBlank() && quickProbe(recv)) return recv
        // A failing scan is treated as an empty result rather than an error.
        val scanHit = runCatching { LanDiscovery.scan(c, 2500) }.getOrNull().orEmpty()
        for (p in scanHit)
            // The first peer whose handshake returns non-null becomes the stored receiver, so the
            // next call can take the quick probe path.
            if (LanDiscovery.handshake(p.url) != null) {
                App.log("Settings", "换网自动发现裁判端：" + recv + "" + p.url + "" + p.name + ""); setRecvUrl(c, p.url); return p.url
            }
        // The cached address is returned even though its probe failed; an empty result means no
        // address is known.
        if (recv.isNotBlank()) {
            App.log("Settings", "扫网没发现裁判端，沿用缓存地址 $recv")
            return recv
        }
        return ""
    }

    /** 整串 URL 探活，未带端口按 6007 */
    fun quickProbe(url: String): Boolean = runCatching {
        val hp = url.trim().removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
        val host = hp.substringBefore('/').substringBefore(':')
        val port = hp.substringBefore('/').substringAfter(':', "6007").toIntOrNull() ?: 6007
        quickProbe(host, port, 350)
    }.getOrDefault(false)

    /** TCP 探活 host:port */
    fun quickProbe(host: String, port: Int, timeoutMs: Int = 350): Boolean = runCatching {
        // An invalid host or port returns false without opening a socket.
        if (host.isBlank() || port !in 1..65535) return@runCatching false
        // connect blocks for at most timeoutMs, though a name lookup can add to that. use closes
        // the socket right after connecting, so only reachability is tested.
        java.net.Socket().use { it.connect(java.net.InetSocketAddress(host, port), timeoutMs) }; true
    }.getOrDefault(false)

    // ---- 录制模式访问器 ----
    /** 本地保留切片数：主录 0，场边 SIDE_KEEP_SLICES */
    fun keepLocal(c: Context): Int = if (mode(c) == MODE_MAIN) 0 else SIDE_KEEP_SLICES
    /**
     * The side branch ignores the fps argument and uses SIDE_FPS at 1280x720, 3,000,000 bps. Any
     * mode other than MODE_MAIN counts as side here.
     */
    fun paramsForMode(m: Int, fps: Int): RecParams =
        if (m == MODE_MAIN) RecParams(1920, 1080, fps, 6_000_000, sliceSec = DEFAULT_SLICE_SEC, autoRotate = true)
        else RecParams(1280, 720, SIDE_FPS, 3_000_000, sliceSec = DEFAULT_SLICE_SEC)
    /**
     * Every reader here except camNo compares against MODE_MAIN, so an unknown stored value acts
     * as side mode for them. camNo needs MODE_SIDE exactly.
     */
    fun mode(c: Context): Int = sp2(c).getInt(K_MODE, MODE_MAIN)
    fun setMode(c: Context, v: Int) {
        val old = mode(c)
        sp2(c).edit().putInt(K_MODE, v).apply()
        // 切换模式且从未设过机位号时，机位号置 0
        if (old != v && !sp2(c).contains(K_CAM)) sp2(c).edit().putInt(K_CAM, 0).apply()
    }
    private const val K_CAM = ""
    private const val K_MIG_CAM0 = "" // 一次性迁移标记：机位号清零
    fun camNo(c: Context): Int {
        val sp = sp2(c)
        // Any mode other than MODE_SIDE reports 0 without touching storage.
        if (sp.getInt(K_MODE, MODE_MAIN) != MODE_SIDE) return 0   // 仅场边有机位号
        if (!sp.getBoolean(K_MIG_CAM0, false)) sp.edit().putInt(K_CAM, 0).putBoolean(K_MIG_CAM0, true).apply()
        // Clamped on read as well as on write, so a stored 9 reads as MAX_SIDE_CAM (4).
        return sp.getInt(K_CAM, 0).coerceIn(0, MAX_SIDE_CAM)
    }
    /**
     * In main mode the call returns without writing. Otherwise 7 is stored as 4 and -1 as 0.
     */
    fun setCamNo(c: Context, v: Int) { if (mode(c) == MODE_MAIN) return; sp2(c).edit().putInt(K_CAM, v.coerceIn(0, MAX_SIDE_CAM)).apply() } // 主录无机号，永不写入

    // 重置序号
    private const val K_RESET_SEQ = "reset_seq"
    fun resetSeq(c: Context): Long = sp2(c).getLong(K_RESET_SEQ, 0L)
    fun setResetSeq(c: Context, v: Long) = sp2(c).edit().putLong(K_RESET_SEQ, v).apply()

    private const val K_COURT = "court"
    /** 场号：1..MAX_COURT */
    fun courtNo(c: Context): Int = sp2(c).getInt(K_COURT, 1).coerceIn(1, MAX_COURT)
    /**
     * Both the reader and the writer clamp to 1..MAX_COURT, so 0 becomes 1 and 25 becomes 20.
     */
    fun setCourtNo(c: Context, v: Int) = sp2(c).edit().putInt(K_COURT, v.coerceIn(1, MAX_COURT)).apply()
    /** 是否手动设定过场号 */
    private const val K_COURT_MANUAL = "court_manual"
    fun courtManual(c: Context): Boolean = sp2(c).getBoolean(K_COURT_MANUAL, false)
    fun setCourtManual(c: Context, v: Boolean) = sp2(c).edit().putBoolean(K_COURT_MANUAL, v).apply()
    private const val K_VENUE = "venue_id"
    /** 场地id */
    fun venueId(c: Context): Int = sp2(c).getInt(K_VENUE, DEFAULT_VENUE_ID)
    fun setVenueId(c: Context, v: Int) = sp2(c).edit().putInt(K_VENUE, v).apply()
    // 场地名
    private const val K_VENUE_NAME = "venue_name"
    fun venueName(c: Context): String = sp2(c).getString(K_VENUE_NAME, "") ?: ""
    fun setVenueName(c: Context, v: String) = sp2(c).edit().putString(K_VENUE_NAME, v.trim()).apply()
    /**
     * streamRtmpPort uses this when no port is stored or the stored one is out of range. RTMP_APP
     * is the path segment in douyinRtmpUrl.
     */
    const val DEFAULT_RTMP_PORT = 1935
    const val RTMP_APP = "live"

    /**
     * push_cfg holds mode, court, camera, venue, receiver address, reset sequence and the
     * main/side resolution keys.
     */
    private fun sp2(c: Context) = c.getSharedPreferences(P2, Context.MODE_PRIVATE)

    // ---- 抖音推流 / 接流服务器 ----
    private const val P8 = "douyin_cfg"
    private const val K_DOUYIN_ON = "douyin_on"
    private const val K_DOUYIN_DEFAULT_V1 = "douyin_default_v1"
    private const val K_DOUYIN_URL = "douyin_url"
    private const val K_DOUYIN_PORTRAIT = "douyin_portrait"
    private const val K_COS_BACKUP_ON = "cos_backup_on"
    private const val K_STREAM_HOST = "stream_host"
    /**
     * Host found by the resolveStreamHost scan; setStreamHost clears it when a manual host is set.
     */
    private const val K_STREAM_HOST_FOUND = "stream_host_found"
    private const val K_STREAM_PORT = "stream_port"
    private const val K_STREAM_NO = "stream_no"
    private fun sp8(c: Context) = c.getSharedPreferences(P8, Context.MODE_PRIVATE)

    fun douyinPushOn(c: Context): Boolean = sp8(c).getBoolean(K_DOUYIN_ON, true)
    fun setDouyinPushOn(c: Context, on: Boolean) = sp8(c).edit().putBoolean(K_DOUYIN_ON, on).apply()
    /** 一次性默认打开抖音推流 */
    fun applyDouyinDefault(c: Context) {
        val sp = sp8(c)
        // Once the flag is set, later calls do nothing, so a switch turned off afterwards stays
        // off.
        if (sp.getBoolean(K_DOUYIN_DEFAULT_V1, false)) return
        sp.edit().putBoolean(K_DOUYIN_ON, true).putBoolean(K_DOUYIN_DEFAULT_V1, true).apply()
    }
    fun cosBackupOn(c: Context): Boolean = sp8(c).getBoolean(K_COS_BACKUP_ON, false)
    fun setCosBackupOn(c: Context, on: Boolean) = sp8(c).edit().putBoolean(K_COS_BACKUP_ON, on).apply()
    fun douyinPushUrl(c: Context): String = sp8(c).getString(K_DOUYIN_URL, "") ?: ""
    fun setDouyinPushUrl(c: Context, v: String) = sp8(c).edit().putString(K_DOUYIN_URL, v.trim()).apply()

    fun streamHostManual(c: Context): String = sp8(c).getString(K_STREAM_HOST, "") ?: ""
    /** 手填接流地址：去掉协议与路径，拆出主机与端口；填了主机则清掉扫网结果 */
    fun setStreamHost(c: Context, v: String) {
        val hp = v.trim().removePrefix("").removePrefix("").removePrefix("http://").removePrefix("https://")
            .substringBefore('/').trim()
        val host = hp.substringBefore(':').trim()
        val port = hp.substringAfter(':', "").toIntOrNull()
        val ed = sp8(c).edit()
        ed.putString(K_STREAM_HOST, host)
        if (port != null && port in 1..65535) ed.putInt(K_STREAM_PORT, port)
        // Blank input stores a blank manual host but keeps the scanned host, so streamHostFast
        // falls back to it.
        if (host.isNotBlank()) ed.remove(K_STREAM_HOST_FOUND)
        ed.apply()
    }
    /**
     * A stored port outside 1..65535 falls back to DEFAULT_RTMP_PORT.
     */
    fun streamRtmpPort(c: Context): Int =
        sp8(c).getInt(K_STREAM_PORT, DEFAULT_RTMP_PORT).let { if (it in 1..65535) it else DEFAULT_RTMP_PORT }

    fun streamNoRaw(c: Context): String = sp8(c).getString(K_STREAM_NO, "") ?: ""
    /**
     * The value is sanitized on write and again on read in streamNo, so the one used is at most 40
     * characters either way.
     */
    fun setStreamNo(c: Context, v: String) = sp8(c).edit().putString(K_STREAM_NO, sanitizeStreamNo(v)).apply()
    fun streamNo(c: Context): String {
        val saved = sanitizeStreamNo(streamNoRaw(c))
        // 未设推流号时按场号生成
        return saved.ifBlank { "" + courtNo(c) + "" }
    }
    /** 清理推流号，最长 40 字符 */
    fun sanitizeStreamNo(raw: String): String =
        raw.trim().replace(Regex(""), "").take(40)

    /** 不扫网：手填主机 > 上次扫到的主机 > 接收地址的主机 */
    fun streamHostFast(c: Context): String {
        // Makes no network calls, so douyinRtmpUrl can use it cheaply. A found host exists only
        // after resolveStreamHost has succeeded once.
        val manual = normalizeHost(streamHostManual(c))
        if (manual.isNotBlank()) return manual
        val found = sp8(c).getString(K_STREAM_HOST_FOUND, "") ?: ""
        if (found.isNotBlank()) return found
        // The last resort is the host part of the receiver URL. A parse failure or a URL without a
        // host gives an empty string.
        return runCatching { Uri.parse(recvUrl(c).trimEnd(*charArrayOf())).host }.getOrNull() ?: ""
    }

    /** 手填主机 > 探活通过的上次主机 > 扫网发现 > 上次主机 > 接收地址的主机 */
    fun resolveStreamHost(c: Context): String {
        // Unlike streamHostFast, this may block: a 400 ms probe and then a relay scan.
        val manual = normalizeHost(streamHostManual(c))
        if (manual.isNotBlank()) return manual
        val found = sp8(c).getString(K_STREAM_HOST_FOUND, "") ?: ""
        // The last found host is reused only if its RTMP port still accepts a TCP connection.
        if (found.isNotBlank() && quickProbe(found, streamRtmpPort(c), 400)) return found
        val relay = runCatching { LanDiscovery.scanRelay(c, 2500L) }.getOrNull().orEmpty().firstOrNull()
        if (relay != null) {
            // Stores both the scanned relay's host and port, replacing any port set by
            // setStreamHost.
            sp8(c).edit().putString(K_STREAM_HOST_FOUND, relay.host).putInt(K_STREAM_PORT, relay.rtmpPort).apply()
            App.log("Settings", "发现接流服务器：" + relay.host + ":" + relay.rtmpPort + "" + relay.name.ifBlank { "" } + "" + streamNo(c))
            return relay.host
        }
        // A previous host that failed its probe is still preferred over the receiver's host.
        if (found.isNotBlank()) {
            App.log("Settings", "扫网没发现接流服务器，沿用上次地址 $found")
            return found
        }
        val fallback = runCatching { Uri.parse(recvUrl(c).trimEnd(*charArrayOf())).host }.getOrNull() ?: ""
        App.log("Settings", "" + fallback.ifBlank { "" })
        return fallback
    }

    private fun normalizeHost(v: String): String =
        v.trim().removePrefix("").removePrefix("").removePrefix("http://").removePrefix("https://")
            .substringBefore('/').substringBefore(':').trim()

    /** 手填推流地址优先，否则按接流主机拼装 */
    fun douyinRtmpUrl(c: Context): String {
        // A manual URL is returned as stored, without adding a port or stream number.
        val manual = douyinPushUrl(c).trim()
        if (manual.isNotBlank()) return manual
        val host = streamHostFast(c)
        // No host means no URL, which makes douyinPushEffective false.
        if (host.isBlank()) return ""
        return "" + host + ":" + streamRtmpPort(c) + "/$RTMP_APP/" + streamNo(c)
    }
    fun douyinPushEffective(c: Context): Boolean =
        mode(c) == MODE_MAIN && douyinPushOn(c) && douyinRtmpUrl(c).isNotBlank()
    fun douyinPortrait(c: Context): Boolean = sp8(c).getBoolean(K_DOUYIN_PORTRAIT, false)
    fun setDouyinPortrait(c: Context, on: Boolean) = sp8(c).edit().putBoolean(K_DOUYIN_PORTRAIT, on).apply()

    /** Android ID，取不到时为 "unknown" */
    fun deviceId(c: Context): String {
        // Fully qualified because this object shadows the name Settings. A lookup failure, a null
        // id or a blank id all yield "unknown".
        val id = runCatching { android.provider.Settings.Secure.getString(c.contentResolver, "android_id") }.getOrNull()
        return (id ?: "").ifBlank { "unknown" }
    }
}

/** 直播切片秒数。
 *  改小 = 延迟小、碎文件多；改大 = 反之。 */
internal const val DEFAULT_SLICE_SEC: Int = 2
