/*
 * Publishes a live stream over RTMP on a plain TCP socket. connect parses the URL, does the
 * fixed-size handshake, then drives the connect, createStream and publish command exchange,
 * reading messages until an onStatus with NetStream.Publish.Start arrives or 12 seconds pass.
 * After that a background thread keeps reading server messages and answers window-size, bandwidth
 * and ping messages, while callers push metadata, codec headers and media frames through the
 * public send methods. All outgoing traffic goes through sendMsg under writeLock, and incoming
 * chunks are rebuilt by readMessage using peerChunk and the per-chunk-stream headers in lastHd.
 */
package com.zalsanix.rec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger

/**
 * 自写 RTMP 客户端：裸 TCP（不做 TLS）+ RTMP 协议 + FLV tag 封装。
 *
 * 设计目标：只服务抖音直播推流，最小可用实现。
 *
 * 流程：
 *   Handshake → set chunk size → connect(app) → createStream → publish(key)
 *   → onMetaData → video header (AVCDecoderConfigurationRecord)
 *   → audio header (AudioSpecificConfig)
 *   → video/audio frames (AVCC / AAC raw)
 */
internal class RtmpClient {

    private val TAG = "RtmpClient"

    // 本端发送用的 chunk size
    private val CHUNK = 4096
    /**
     * Chunk size the server uses toward this client. It starts at 128 and changes when a type 1
     * message arrives, either in the control loop or on the reader thread. readMessage splits
     * incoming payloads by this value, so a wrong size desynchronises the whole stream.
     */
    @Volatile private var peerChunk = 128
    /**
     * Guards the socket output so that each message, with its header and all its chunks, goes out
     * as one write. The reader thread sends acks and ping replies while callers send frames, and
     * without the lock their bytes could interleave.
     */
    private val writeLock = Any()

    // 当前推流用的 streamId（createStream 回包里取到的）。默认 1
    private var streamId = 1

    /**
     * The socket and its streams are set by connect and cleared by close. sendMsg silently does
     * nothing when output is null, and readMessage returns null when input is null.
     */
    private var sock: Socket? = null
    private var output: OutputStream? = null
    private var input: InputStream? = null
    private var reader: Thread? = null

    // 服务器请求的读确认窗口（0x05 消息里拿到）；0 = 未收到。收到后按此回 ack
    private var serverWindow = 0
    /**
     * Running count of received bytes. Each message adds its payload length plus a flat 12, not
     * the exact number of header bytes read. It is compared with lastAck to decide when to
     * acknowledge.
     */
    private var recvBytes = 0L
    /**
     * The value carried by the last ack sent. readMessage sends a new ack once recvBytes has moved
     * at least serverWindow past it.
     */
    private var lastAck = 0L

    // 接收端按 csid 记录上一条消息的 header，用于解析 fmt 1/2/3 的压缩头。
    private val lastHd = HashMap<Int, Hd>()

    // 收发包统计（调试用，前几条 hex dump）
    private val sentCnt = AtomicInteger()
    /**
     * Counts messages in each direction so that only the first 8 sent and the first 20 received
     * are logged with a hex dump.
     */
    private val recvCnt = AtomicInteger()

    // ── 公开入口 ─────────────────────────────────────

    /** 返回 true 表示 publish 成功 */
    fun connect(url: String): Boolean {
        // Steps run in order: parse the URL, open the socket, do the handshake, do the command
        // exchange, then start the reader. Any failure closes the socket and returns false.
        return try {
            val u = parseUrl(url)
            App.log(TAG, "connect -> host=${u.host} port=${u.port} app=${u.app} stream=${u.stream}")
            // The constructor blocks until the TCP connection is made. The 10 s read timeout makes
            // a silent server end the handshake or command loop with an exception, which the catch
            // below turns into false.
            val s = Socket(u.host, u.port)
            s.soTimeout = 10000
            sock = s
            output = s.getOutputStream()
            input = s.inputStream
            // Every failure path calls close, so a failed attempt leaves no socket open.
            if (!handshake()) { App.log(TAG, "handshake failed"); close(); return false }
            if (!controlHandshake(u)) { App.log(TAG, "control handshake failed"); close(); return false }
            // The reader starts only after publish has succeeded. Until then the calling thread is
            // the only one reading input and touching lastHd.
            startReader()
            true
        } catch (e: Throwable) {
            // This catch also handles read timeouts, short control payloads and exceptions from
            // URL parsing.
            App.logError(TAG, e)
            close()
            false
        }
    }

    /**
     * A blocking socket read does not respond to interrupt. Closing the socket is what makes the
     * reader's read throw, so the thread ends in its catch. Only the connection references are
     * cleared; peerChunk, streamId, lastHd and the ack counters keep their values.
     */
    fun close() {
        runCatching { reader?.interrupt() }
        runCatching { sock?.close() }
        sock = null; output = null; input = null
    }

    // ── URL 解析 ─────────────────────────────────────

    private data class Parsed(
        val host: String, val port: Int,
        val app: String, val stream: String, val tcUrl: String
    )

    private fun parseUrl(raw: String): Parsed {
        // scheme 只影响 tcUrl，连接本身始终是裸 TCP
        val s = raw.trim()
        val scheme = when {
            s.startsWith("rtmps://", true) -> "rtmps"
            s.startsWith("rtmp://", true) -> "rtmp"
            else -> "rtmp"
        }
        val rest = s.substring(s.indexOf("://") + 3)
        // query 部分独立处理（如 ?token=xxx）
        val qIdx = rest.indexOf('?')
        /**
         * The query goes back onto the stream name only. It never becomes part of app or tcUrl.
         */
        val query = if (qIdx >= 0) rest.substring(qIdx + 1) else null
        val hostAndPath = if (qIdx >= 0) rest.substring(0, qIdx) else rest
        // 主机:端口/路径
        val slash = hostAndPath.indexOf('/')
        val hostPort = if (slash >= 0) hostAndPath.substring(0, slash) else hostAndPath
        val pathAll = if (slash >= 0) hostAndPath.substring(slash + 1) else ""
        /**
         * The port is taken after the last colon. A missing or non-numeric port falls back to
         * Settings.DEFAULT_RTMP_PORT.
         */
        val (host, port) = if (hostPort.contains(':')) {
            val p = hostPort.substring(hostPort.lastIndexOf(':') + 1).toIntOrNull() ?: Settings.DEFAULT_RTMP_PORT
            hostPort.substring(0, hostPort.lastIndexOf(':')) to p
        } else hostPort to Settings.DEFAULT_RTMP_PORT

        // app = path 去掉最后一段（stream）
        val segs = pathAll.split("/").filter { it.isNotEmpty() }
        /**
         * With a single path segment, app is empty and that segment is the stream. With an empty
         * path, both are empty.
         */
        val app = if (segs.isNotEmpty()) segs.dropLast(1).joinToString("/") else ""
        val stream = segs.lastOrNull() ?: ""
        val streamWithQ = stream + (if (!query.isNullOrEmpty()) "?$query" else "")
        /**
         * tcUrl is rebuilt from the parsed parts, so it always carries an explicit port even when
         * the URL left it out.
         */
        val tcUrl = "$scheme://$host:$port/$app"
        App.log(TAG, "parseUrl -> host=$host port=$port app='$app' stream='$streamWithQ' tcUrl=$tcUrl")
        return Parsed(host, port, app, streamWithQ, tcUrl)
    }

    // ── RTMP 握手：C0C1 → S0S1S2 → C2 ────────────────

    private fun handshake(): Boolean {
        val out = output ?: return false
        val inp = input ?: return false
        // C0: 0x03
        out.write(0x03)
        // C1: 1536 bytes，前 8 bytes = time (0) + zero (0)，其余随机
        val c1 = ByteArray(1536)
        // The first 8 bytes of C1 are zeroed, the time field followed by the zero field. The other
        // 1528 bytes stay random.
        Random().nextBytes(c1)
        c1[0] = 0; c1[1] = 0; c1[2] = 0; c1[3] = 0
        c1[4] = 0; c1[5] = 0; c1[6] = 0; c1[7] = 0
        out.write(c1)
        out.flush()

        // 读 S0
        val s0 = inp.read()
        // A read of -1 at end of stream also fails here.
        if (s0 != 0x03) { App.log(TAG, "handshake 失败：S0=$s0（期望 3）"); return false }
        // readN loops until all 1536 bytes have arrived and returns null on end of stream. S2 is
        // only logged and is not compared with C1.
        val s1 = readN(inp, 1536) ?: return false
        val s2 = readN(inp, 1536) ?: return false
        App.log(TAG, "S0=0x03 S1.len=${s1.size} S1.head=${hex(s1, 8)} S2.len=${s2.size} S2.head=${hex(s2, 8)}")

        // C2 = S1 原样回显
        out.write(s1)
        out.flush()
        App.log(TAG, "handshake done (C0+C1 → S0+S1+S2 → C2 三步完成)")
        return true
    }

    // ── RTMP 控制流 ─────────────────────────────────

    /** set chunk size → connect → createStream → publish。返回是否收到 publish Success */
    private fun controlHandshake(u: Parsed): Boolean {
        // 1. 发本端 SetChunkSize
        sendSetChunkSize(CHUNK)

        // 2. 发 connect
        sendConnect(u)

        // 3. 读循环，等 publish 成功信号
        val deadline = System.currentTimeMillis() + 12000
        // The flags track the stage reached. createSent is set on the first _result, which answers
        // connect; createDone is set on the second, which answers createStream.
        var publishOk = false
        var createDone = false
        var createSent = false
        // The deadline is checked only between messages, so a blocking read can run up to the 10 s
        // socket timeout past it. The loop also ends when readMessage returns null.
        while (System.currentTimeMillis() < deadline) {
            // readMessage may itself send an ack when the server window has been crossed.
            val m = readMessage() ?: break

            when (m.type) {
                1 -> { // Set Chunk Size (4B)
                    // A payload shorter than 4 bytes throws here, and connect's catch turns that
                    // into a failed connect.
                    val n = int4BE(m.payload, 0)
                    // Values of zero or less are ignored. A new size takes effect from the next
                    // message read.
                    if (n > 0) peerChunk = n
                }
                3, 4, 5, 6 -> {
                    // Acknowledgement / User Control / Window Ack Size / Set Peer Bandwidth
                    when (m.type) {
                        5 -> { // Window Ack Size — 服务器要求按此回 ACK
                            // Setting serverWindow turns on the threshold check in readMessage. An
                            // ack with the current count goes out at once.
                            serverWindow = int4BE(m.payload, 0)
                            sendAck(recvBytes)
                        }
                        4 -> { // User Control
                            handleUserControl(m.payload)
                        }
                        6 -> { // Set Peer Bandwidth——回 ACK 即可
                            sendAck(recvBytes)
                        }
                    }
                }
                17, 20 -> { // AMF3 / AMF0 command
                    // type 17 的 payload 第 0 字节是格式字节（0x00 或 0x03），实际 AMF0 数据从第 1 字节开始；
                    // type 20 无额外标记。
                    val amfBody = if (m.type == 17) stripAmf3(m.payload) else m.payload
                    val cmd = parseCommand(amfBody)
                    // A body whose first value is not an AMF0 string is skipped without effect.
                    if (cmd == null) { } else {
                        val (name, txn, args) = cmd
                        App.log(TAG, "cmd=$name txn=$txn")
                        // The transaction id is not checked. The order in which _result replies
                        // arrive decides what each one means, and any _result after createStream's
                        // is ignored.
                        when (name) {
                            "_result" -> {
                                // 首次 _result（connect 的回复）：发 createStream
                                if (!createSent) {
                                    sendCreateStream(); createSent = true
                                } else if (!createDone) {
                                    // 回 createStream 的 _result：stream id = 第 2 个参数（Double）
                                    streamId = (args.getOrNull(1) as? Double)?.toInt().takeIf { it != null && it > 0 }
                                        ?: streamId
                                    createDone = true
                                    // publish must follow the update above, because it is sent on
                                    // the new stream id.
                                    sendPublish(u)
                                }
                            }
                            "onStatus" -> {
                                // 对 publish 的回复：args[info] 里 code=NetStream.Publish.Start
                                val info = args.firstOrNull { it is Map<*, *> } as? Map<*, *>
                                val code = info?.get("code") as? String
                                if (code == "NetStream.Publish.Start") {
                                    publishOk = true
                                }
                            }
                            "_error" -> {
                                // An _error is only logged. The loop keeps waiting, so the connect
                                // fails only when the deadline passes.
                                App.log(TAG, "rtmp error resp: $args")
                            }
                            "onBWDone" -> { /* 忽略 */ }
                        }
                    }
                }
            }
            if (publishOk) break
        }
        App.log(TAG, "controlHandshake published=$publishOk streamId=$streamId")
        return publishOk
    }

    // 后台持续读消息线程：处理对端发的 ack / ping
    private fun startReader() {
        // 推流期间对端可能长时间不发消息：读不再超时，close() 关 socket 时读才结束
        sock?.soTimeout = 0
        // The loop ends on interrupt, on a null socket, on a null message or on any exception, and
        // that exception is swallowed. Command messages (types 17 and 20) are read and dropped.
        reader = Thread {
            try {
                while (!Thread.interrupted() && sock != null) {
                    val m = readMessage() ?: break
                    when (m.type) {
                        1 -> { val n = int4BE(m.payload, 0); if (n > 0) peerChunk = n }
                        // The ack is sent from this thread, and writeLock keeps it from splitting
                        // a frame that is being sent.
                        5 -> { serverWindow = int4BE(m.payload, 0); sendAck(recvBytes) }
                        6 -> { sendAck(recvBytes) }
                        4 -> handleUserControl(m.payload)
                        3 -> { /* Acknowledge —— 不需要回 */ }
                    }
                }
            } catch (_: Throwable) { }
        }.also { it.name = "douyin-read"; it.start() }
    }

    // 处理 User Control 消息：事件类型 6（PingRequest）时回一条事件类型改为 7（PingResponse）、其余字节不变的 User Control，其他事件忽略
    private fun handleUserControl(p: ByteArray) {
        // The event type is the first two bytes, big-endian. Example: 00 06 followed by a 4-byte
        // timestamp is answered with 00 07 and the same timestamp.
        if (p.size < 2) return
        val type = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
        if (type == 6) {
            val resp = ByteArray(p.size)
            resp[0] = 0; resp[1] = 7
            if (p.size > 2) System.arraycopy(p, 2, resp, 2, p.size - 2)
            sendUserControl(resp)
        }
    }

    // ── 消息构造 ─────────────────────────────────────

    private fun sendConnect(u: Parsed) {
        // The command object closes with the 00 00 09 end marker. Transaction ids 1, 2 and 3 are
        // used for connect, createStream and publish.
        val body = ByteArrayOutputStream().apply {
            amfStr(this, "connect")         // commandName
            amfNum(this, 1.0)               // txn id
            amfObjStart(this)
            amfPropStr(this, "app", u.app)
            amfPropStr(this, "tcUrl", u.tcUrl)
            amfPropStr(this, "flashVer", "FMLE/3.0 (compatible; zalsanix)")
            amfPropStr(this, "type", "nonprivate")
            amfPropBool(this, "fpad", false)
            amfPropNum(this, "capabilities", 15.0)
            amfPropNum(this, "audioCodecs", 3571.0)
            amfPropNum(this, "videoCodecs", 252.0)
            amfPropNum(this, "objectEncoding", 0.0)
            amfObjEnd(this)
        }.toByteArray()
        // Commands before publish go on message stream 0 with timestamp 0.
        sendMsg(3, 20, 0, 0, body)  // csId=3, type=20 (AMF0 command)
        App.log(TAG, "-> connect")
    }

    private fun sendCreateStream() {
        val body = ByteArrayOutputStream().apply {
            amfStr(this, "createStream"); amfNum(this, 2.0); amfNull(this)
        }.toByteArray()
        sendMsg(3, 20, 0, 0, body)
        App.log(TAG, "-> createStream")
    }

    private fun sendPublish(u: Parsed) {
        val body = ByteArrayOutputStream().apply {
            amfStr(this, "publish")
            amfNum(this, 3.0)
            amfNull(this)
            amfStr(this, u.stream)
            amfStr(this, "live")           // publishingType
        }.toByteArray()
        sendMsg(3, 20, streamId, 0, body)
        App.log(TAG, "-> publish stream=${u.stream} sid=$streamId")
    }

    // 发 onMetaData script data（类型 0x12）—— FLV 风格
    internal fun sendMetaData() {
        // The ECMA array is written with a count of 0, although it carries three properties.
        // Parsers stop at the end marker written by amfEcmaEnd.
        val body = ByteArrayOutputStream().apply {
            amfStr(this, "onMetaData")
            amfEcmaStart(this)
            amfPropNum(this, "videocodecid", 7.0)   // AVC
            amfPropNum(this, "audiocodecid", 10.0)  // AAC
            amfPropNum(this, "framerate", 30.0)
            amfEcmaEnd(this)
        }.toByteArray()
        sendMsg(4, 18, streamId, 0, body)   // csId=4, type=18 (AMF0 data)
    }

    // 发视频 AVCDecoderConfigurationRecord（封装成 FLV video tag body）
    fun sendVideoHeader(sps: ByteArray, pps: ByteArray) {
        // sps must be at least 4 bytes long, with its NAL header byte first. Both sps and pps must
        // be shorter than 65536 bytes, because their lengths take 2 bytes.
        val body = ByteArrayOutputStream().apply {
            write(0x17)         // keyframe(1) + codec(7)
            write(0x00)         // AVCPacketType=0（seq header）
            write(0x00); write(0x00); write(0x00) // composition time=0
            write(0x01)         // configurationVersion
            write(sps[1].toInt() and 0xFF)  // AVCProfileIndication
            write(sps[2].toInt() and 0xFF)  // profile_compat
            write(sps[3].toInt() and 0xFF)  // AVCLevelIndication
            // A lengthSizeMinusOne of 3 declares 4-byte NAL length prefixes, which is what
            // sendVideo's avcc data must use.
            write(0xFF)         // lengthSizeMinusOne=3
            write(0xE1)         // numOfsps=1（低 5 bit=1）
            write2BE(this, sps.size)
            write(sps)
            write(0x01)         // numOfpps=1
            write2BE(this, pps.size)
            write(pps)
        }.toByteArray()
        sendMsg(6, 9, streamId, 0, body)    // csId=6, type=9 (video)
        App.log(TAG, "-> video header sps=${sps.size} pps=${pps.size}")
    }

    // 发音频 AudioSpecificConfig（FLV audio tag body）
    fun sendAudioHeader(asc: ByteArray) {
        // asc is copied in unchanged after the AAC sequence-header marker.
        val body = ByteArrayOutputStream().apply {
            write(0xAF)         // SoundFormat=10(AAC) + rate=3(44kHz)+16bit+stereo
            write(0x00)         // AACPacketType=0
            write(asc)
        }.toByteArray()
        sendMsg(4, 8, streamId, 0, body)    // csId=4, type=8 (audio)
        App.log(TAG, "-> audio header asc=${asc.size}")
    }

    // 发视频 NAL 帧（payload 已是 AVCC 格式：4B 长度前缀 + NAL）
    fun sendVideo(ptsMs: Long, isKey: Boolean, avcc: ByteArray) {
        // A composition time of 0 means the timestamp passed in serves as both decode and
        // presentation time.
        val body = ByteArrayOutputStream().apply {
            write(if (isKey) 0x17 else 0x27)    // keyframe+AVC / inter+AVC
            write(0x01)         // AVCPacketType=1（nalus）
            write(0); write(0); write(0) // CTS=0
            write(avcc)
        }.toByteArray()
        // Every frame carries ptsMs as an absolute timestamp in a fmt 0 header, so no delta state
        // is kept between messages.
        sendMsg(6, 9, streamId, ptsMs, body)
    }

    // 发音频 AAC raw 帧
    fun sendAudio(ptsMs: Long, aac: ByteArray) {
        val body = ByteArrayOutputStream().apply {
            write(0xAF); write(0x01); write(aac)
        }.toByteArray()
        sendMsg(4, 8, streamId, ptsMs, body)
    }

    // ── 底层消息发送（type0 chunk 头，payload > chunkSize 时重复 type3 分 chunk） ──

    private fun sendSetChunkSize(size: Int) {
        // Protocol control messages go on chunk stream 2 and message stream 0.
        val payload = ByteArray(4)
        write4BE(payload, 0, size)
        sendMsg(2, 1, 0, 0, payload)
    }

    private fun sendAck(n: Long) {
        val payload = ByteArray(4)
        // The count is cut to 32 bits, so the acknowledged value wraps after 4 GiB received.
        write4BE(payload, 0, (n and 0xFFFFFFFFL).toInt())
        sendMsg(2, 3, 0, 0, payload)
        // lastAck is updated even when sendMsg returned early because output was null.
        lastAck = n
    }

    private fun sendUserControl(payload: ByteArray) {
        sendMsg(2, 4, 0, 0, payload)
    }

    // 调试用的 hex dump
    private fun hex(b: ByteArray, n: Int): String {
        val sb = StringBuilder()
        for (i in 0 until minOf(n, b.size)) {
            sb.append("%02x".format(b[i].toInt() and 0xFF))
            if (i < minOf(n, b.size) - 1) sb.append(' ')
        }
        return sb.toString()
    }

    /**
     * Returns quietly when there is no output stream. Write errors are logged and rethrown, so
     * they reach whoever called the send method, including the reader thread.
     */
    private fun sendMsg(csId: Int, typeId: Int, sid: Int, ts: Long, payload: ByteArray) {
        val out = output ?: return
        synchronized(writeLock) {
            try {
                val bb = ByteArrayOutputStream(payload.size + 32)
                // chunk header：全部用 fmt=0；ts 到 0xFFFFFF 及以上时写 0xFFFFFF，真实值放在 4 字节扩展时间戳里
                val ext = ts >= 0xFFFFFFL
                // Example: ts 16777216 ms (about 4.66 h) is at least 0xFFFFFF. The header then
                // holds 0xFFFFFF and the full value follows in 4 extra bytes.
                val ts24 = if (ext) 0xFFFFFF else ts.toInt()
                // The basic header is one byte, so csId must lie in 2..63.
                bb.write((0 shl 6) or (csId and 0x3F))
                bb.write((ts24 ushr 16) and 0xFF)
                bb.write((ts24 ushr 8) and 0xFF)
                bb.write(ts24 and 0xFF)
                // The length takes 3 bytes, so a payload must be smaller than 16 MiB.
                bb.write((payload.size ushr 16) and 0xFF)
                bb.write((payload.size ushr 8) and 0xFF)
                bb.write(payload.size and 0xFF)
                bb.write(typeId and 0xFF)
                // msg stream id (LE)
                bb.write(sid and 0xFF)
                bb.write((sid ushr 8) and 0xFF)
                bb.write((sid ushr 16) and 0xFF)
                bb.write((sid ushr 24) and 0xFF)
                if (ext) write4BE(bb, 0, ts.toInt())
                // 分 chunk：第一块带 header，后续块用 fmt=3 header（1 byte = 0xC0|csId）
                var written = 0
                // Example: a 10000-byte payload with CHUNK 4096 goes out as a 12-byte header and
                // 4096 bytes, then 0xC0|csId and 4096 bytes, then 0xC0|csId and 1808 bytes.
                val firstLen = minOf(payload.size, CHUNK)
                bb.write(payload, written, firstLen); written += firstLen
                while (written < payload.size) {
                    bb.write((3 shl 6) or (csId and 0x3F))
                    // When the timestamp is extended, each continuation header repeats the 4-byte
                    // value.
                    if (ext) write4BE(bb, 0, ts.toInt())
                    val n = minOf(CHUNK, payload.size - written)
                    bb.write(payload, written, n); written += n
                }
                val pkt = bb.toByteArray()
                // The whole packet is built first and written in one call inside the lock.
                out.write(pkt)
                out.flush()
                val n = sentCnt.incrementAndGet()
                if (n <= 8) {
                    App.log(TAG, "SENT#$n csid=$csId type=$typeId sid=$sid len=${payload.size} total=${pkt.size} hex=${hex(pkt, 24)}")
                }
            } catch (e: Throwable) {
                App.logError(TAG, e)
                throw e
            }
        }
    }

    // ── 消息读 ───────────────────────────────────────

    data class Msg(val type: Int, val payload: ByteArray)

    /** 读一个完整逻辑 RTMP 消息（跨多个 chunk 拼合）。返回 null 表示异常/关闭 */
    private fun readMessage(): Msg? {
        /**
         * This assumes the chunks of one message are not interleaved with those of other chunk
         * streams. Continuation header bytes are read and discarded, not checked.
         */
        val inp = input ?: return null
        val first = inp.read()
        if (first < 0) return null
        val fmt = (first shr 6) and 0x03
        val csIdSmall = first and 0x3F
        /**
         * A small id of 0 means one more byte plus 64. A small id of 1 means two more bytes, low
         * byte first, plus 64.
         */
        val csId = when (csIdSmall) {
            0 -> 64 + inp.read()
            1 -> 64 + inp.read() + (inp.read() shl 8)
            else -> csIdSmall
        }
        val hd: Hd
        when (fmt) {
            // fmt 0 carries the full 11-byte header and replaces the stored header for this chunk
            // stream.
            0 -> {
                val ts = read3(inp) ?: return null
                val len = read3(inp) ?: return null
                val t = inp.read(); if (t < 0) return null
                val sid = read4LE(inp) ?: return null
                hd = Hd(ts, len, t, sid)
                lastHd[csId] = hd
            }
            // fmt 1 keeps the previous message stream id. Without an earlier header on this chunk
            // stream, the read returns null.
            1 -> {
                val prev = lastHd[csId] ?: return null
                val ts = read3(inp) ?: return null
                val len = read3(inp) ?: return null
                val t = inp.read(); if (t < 0) return null
                hd = Hd(ts, len, t, prev.sid)
                lastHd[csId] = hd
            }
            // fmt 2 sends only a timestamp. Length, type and stream id come from the stored
            // header.
            2 -> {
                val prev = lastHd[csId] ?: return null
                val ts = read3(inp) ?: return null
                hd = Hd(ts, prev.len, prev.type, prev.sid)
                lastHd[csId] = hd
            }
            else -> {
                // fmt 3 reuses the stored header unchanged.
                hd = lastHd[csId] ?: return null
            }
        }
        // extended timestamp（ts==0xFFFFFF）
        if (hd.ts == 0xFFFFFF) { read4BE(inp) ?: return null }
        /**
         * Timestamps from fmt 1 and 2 are deltas and are stored as read, not added up. They serve
         * only for the extended check.
         */
        val buf = ByteArray(hd.len)
        var got = 0
        while (got < hd.len) {
            // Each read stops at the next chunk boundary. Example: peerChunk 128 and len 300 give
            // reads of up to 128, 128 and 44 bytes with a header byte between them. If a read
            // returns only 100 bytes, the next one asks for 28.
            val toRead = minOf(peerChunk - got % peerChunk, hd.len - got)
            val n = inp.read(buf, got, toRead)
            if (n < 0) return null
            got += n
            // 读满一个 chunk 且非最后 chunk：需要再读一字节 csId 头（read 可能只返回 chunk 的一部分）
            if (got < hd.len && got % peerChunk == 0) {
                val h = inp.read(); if (h < 0) return null
            }
        }
        recvBytes += hd.len + 12
        /**
         * Example: with serverWindow 2500000 and lastAck 0, an ack goes out on the first message
         * that brings recvBytes to 2500000 or more.
         */
        if (serverWindow > 0 && recvBytes - lastAck >= serverWindow) sendAck(recvBytes)
        val n = recvCnt.incrementAndGet()
        if (n <= 20) {
            App.log(TAG, "RECV#$n csid=$csId fmt=$fmt type=${hd.type} sid=${hd.sid} len=${hd.len} hex=${hex(buf, 24)}")
        }
        return Msg(hd.type, buf)
    }

    /**
     * The last header seen on a chunk stream, used to fill in the fields that fmt 1, 2 and 3 leave
     * out.
     */
    private data class Hd(val ts: Int, val len: Int, val type: Int, val sid: Int)

    // ── AMF 编码 ────────────────────────────────────

    // AMF3-wrapped command（type=17）首字节是格式字节 0x00（或 0x03），真正的 AMF0 数据从 offset 1 开始。
    // 不做通用 AMF3 解析，只剥首字节让 AMF0 parser 接着读。
    private fun stripAmf3(p: ByteArray): ByteArray {
        /**
         * The array is copied only when its first byte is 0x00 or 0x03. Otherwise the original
         * array is returned.
         */
        return if (p.isNotEmpty() && (p[0] == 0x00.toByte() || p[0] == 0x03.toByte())) p.copyOfRange(1, p.size) else p
    }

    // 解析 AMF0 命令：commandName(string) + txnId(number) + 若干值。返回 triple 或 null
    private fun parseCommand(body: ByteArray): Triple<String, Double, List<Any?>>? {
        // The first value must be a string, or the result is null. A missing transaction number
        // becomes 0.0. A parse error cuts the argument list short without failing.
        val bb = ByteArrayInputStream(body)
        val cmd = amfReadStr(bb) ?: return null
        val txn = amfReadNum(bb) ?: 0.0
        val rest = ArrayList<Any?>()
        try {
            while (bb.available() > 0) {
                rest.add(amfReadValue(bb))
            }
        } catch (_: Throwable) { }
        return Triple(cmd, txn, rest)
    }

    private fun amfReadStr(bb: ByteArrayInputStream): String? {
        val t = bb.read()
        if (t != 0x02) return null
        val len = read2From(bb) ?: return null
        val b = ByteArray(len); if (bb.read(b) != len) return null
        return String(b, Charsets.UTF_8)
    }

    /**
     * The marker must be 0x00, followed by an 8-byte big-endian IEEE double.
     */
    private fun amfReadNum(bb: ByteArrayInputStream): Double? {
        val t = bb.read()
        if (t != 0x00) return null
        val b = ByteArray(8); if (bb.read(b) != 8) return null
        var bits = 0L
        for (x in b) bits = (bits shl 8) or (x.toLong() and 0xFF)
        return Double.fromBits(bits)
    }

    /**
     * Handles number, boolean, string, object, ECMA array, strict array and null markers. Any
     * other marker returns null after consuming only the marker byte.
     */
    private fun amfReadValue(bb: ByteArrayInputStream): Any? {
        val t = bb.read()
        return when (t) {
            0x00 -> {
                // marker 已读，直接读 8 字节大端 double
                val b = ByteArray(8)
                if (bb.read(b) != 8) null
                else {
                    var bits = 0L; for (x in b) bits = (bits shl 8) or (x.toLong() and 0xFF)
                    Double.fromBits(bits)
                }
            }
            // End of stream gives null. Any non-zero byte means true.
            0x01 -> (bb.read().let { if (it < 0) null else it != 0 })
            0x02 -> {
                val len = read2From(bb) ?: return null
                val b = ByteArray(len); if (bb.read(b) == len) String(b, Charsets.UTF_8) else null
            }
            // Key/value pairs are read until the 00 00 09 end marker, found by peeking 3 bytes
            // with mark and reset. The ECMA count is read and ignored. If a key cannot be read,
            // the partial map is returned.
            0x03, 0x08 -> {
                val m = LinkedHashMap<String, Any?>()
                if (t == 0x08) read4From(bb)  // ECMA array length
                while (bb.available() >= 3) {
                    // 终止标记 00 00 09
                    bb.mark(3); val a = bb.read(); val b = bb.read(); val c = bb.read()
                    if (a == 0 && b == 0 && c == 9) break
                    bb.reset()
                    val key = readShortStr(bb) ?: return m
                    m[key] = amfReadValue(bb)
                }
                m
            }
            0x0A -> {
                // Elements are read one by one, recursively. A count that reads as negative makes
                // repeat add nothing.
                val n = read4From(bb) ?: 0
                ArrayList<Any?>().also { lst -> repeat(n) { lst.add(amfReadValue(bb)) } }
            }
            0x05 -> null    // null
            else -> null
        }
    }

    /**
     * Property keys carry no type marker, only a 2-byte length and UTF-8 bytes.
     */
    private fun readShortStr(bb: ByteArrayInputStream): String? {
        val len = read2From(bb) ?: return null
        val b = ByteArray(len); if (bb.read(b) != len) return null
        return String(b, Charsets.UTF_8)
    }

    // ── 小工具 ──────────────────────────────────────

    private fun readN(input: InputStream, n: Int): ByteArray? {
        // Loops over short reads until n bytes arrive. Returns null if the stream ends first.
        val b = ByteArray(n); var got = 0
        while (got < n) { val r = input.read(b, got, n - got); if (r < 0) return null; got += r }
        return b
    }
    /**
     * Reads an unsigned 24-bit big-endian value, used for header timestamps and lengths.
     */
    private fun read3(input: InputStream): Int? {
        val b = readN(input, 3) ?: return null
        return ((b[0].toInt() and 0xFF) shl 16) or ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF)
    }
    private fun read4BE(input: InputStream): Int? {
        val b = readN(input, 4) ?: return null
        return ((b[0].toInt() and 0xFF) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
    }
    /**
     * Little-endian, because the chunk header stores the message stream id that way.
     */
    private fun read4LE(input: InputStream): Int? {
        val b = readN(input, 4) ?: return null
        return ((b[3].toInt() and 0xFF) shl 24) or ((b[2].toInt() and 0xFF) shl 16) or ((b[1].toInt() and 0xFF) shl 8) or (b[0].toInt() and 0xFF)
    }
    /**
     * The caller must provide at least off + 4 bytes.
     */
    private fun int4BE(p: ByteArray, off: Int): Int =
        ((p[off].toInt() and 0xFF) shl 24) or ((p[off + 1].toInt() and 0xFF) shl 16) or
        ((p[off + 2].toInt() and 0xFF) shl 8) or (p[off + 3].toInt() and 0xFF)
    /**
     * Example: bytes 0x01 0x02 give 258. End of stream gives null.
     */
    private fun read2From(bb: ByteArrayInputStream): Int? {
        val a = bb.read(); val b = bb.read()
        if (a < 0 || b < 0) return null
        return (a shl 8) or b
    }
    /**
     * A first byte of 0x80 or more gives a negative Int.
     */
    private fun read4From(bb: ByteArrayInputStream): Int? {
        val a = bb.read(); val b = bb.read(); val c = bb.read(); val d = bb.read()
        if (a < 0 || b < 0 || c < 0 || d < 0) return null
        return (a shl 24) or (b shl 16) or (c shl 8) or d
    }

    /**
     * Writes the low 24 bits of v, big-endian.
     */
    private fun write3(o: OutputStream, v: Int) {
        o.write((v ushr 16) and 0xFF); o.write((v ushr 8) and 0xFF); o.write(v and 0xFF)
    }
    /**
     * Appends four big-endian bytes to the stream.
     */
    private fun write4BE(o: OutputStream, off: Int, v: Int) {
        o.write((v ushr 24) and 0xFF); o.write((v ushr 16) and 0xFF)
        o.write((v ushr 8) and 0xFF); o.write(v and 0xFF)
    }
    private fun write4BE(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v ushr 24) and 0xFF).toByte(); b[off + 1] = ((v ushr 16) and 0xFF).toByte()
        b[off + 2] = ((v ushr 8) and 0xFF).toByte(); b[off + 3] = (v and 0xFF).toByte()
    }
    /**
     * Writes v low byte first.
     */
    private fun write4LE(o: OutputStream, v: Int) {
        o.write(v and 0xFF); o.write((v ushr 8) and 0xFF)
        o.write((v ushr 16) and 0xFF); o.write((v ushr 24) and 0xFF)
    }
    private fun write2BE(o: ByteArrayOutputStream, v: Int) {
        o.write((v ushr 8) and 0xFF); o.write(v and 0xFF)
    }

    /**
     * Uses the short-string form, so the UTF-8 form must be at most 65535 bytes.
     */
    private fun amfStr(o: ByteArrayOutputStream, s: String) {
        o.write(0x02); val b = s.toByteArray(Charsets.UTF_8); write2BE(o, b.size); o.write(b)
    }
    /**
     * Writes the marker, then the IEEE bits from the high byte down.
     */
    private fun amfNum(o: ByteArrayOutputStream, d: Double) {
        o.write(0x00)
        val bits = d.toBits()
        for (i in 7 downTo 0) o.write(((bits ushr (i * 8)) and 0xFF).toInt())
    }
    private fun amfBool(o: ByteArrayOutputStream, b: Boolean) { o.write(0x01); o.write(if (b) 1 else 0) }
    private fun amfNull(o: ByteArrayOutputStream) { o.write(0x05) }
    private fun amfObjStart(o: ByteArrayOutputStream) { o.write(0x03) }
    /**
     * The same 00 00 09 end marker closes both objects and ECMA arrays.
     */
    private fun amfObjEnd(o: ByteArrayOutputStream) { o.write(0); o.write(0); o.write(0x09) }
    /**
     * Writes the ECMA marker followed by a 4-byte count of 0.
     */
    private fun amfEcmaStart(o: ByteArrayOutputStream) { o.write(0x08); write4BE(o, 0, 0) }
    private fun amfEcmaEnd(o: ByteArrayOutputStream) { o.write(0); o.write(0); o.write(0x09) }
    /**
     * Writes a key without a type marker, as object properties require.
     */
    private fun amfPropName(o: ByteArrayOutputStream, k: String) {
        val b = k.toByteArray(Charsets.UTF_8); write2BE(o, b.size); o.write(b)
    }
    private fun amfPropStr(o: ByteArrayOutputStream, k: String, v: String) { amfPropName(o, k); amfStr(o, v) }
    private fun amfPropNum(o: ByteArrayOutputStream, k: String, v: Double) { amfPropName(o, k); amfNum(o, v) }
    private fun amfPropBool(o: ByteArrayOutputStream, k: String, v: Boolean) { amfPropName(o, k); amfBool(o, v) }
}
