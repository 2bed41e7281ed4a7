/*
 * Listens on a UDP port for JSON broadcasts during a fixed time window and sorts them into peer
 * lists by their role field, and also makes small blocking HTTP calls for a handshake and for
 * reserving camera slots. Each scan function hands a callback to listen. listen holds a Wi-Fi
 * multicast lock, binds a broadcast socket, polls until a deadline and passes every datagram that
 * parses as JSON to the callback. The callback de-duplicates into an insertion-ordered map. The
 * HTTP functions set timeouts and turn a non-2xx status, a network error or a JSON error into
 * null. Every call blocks the calling thread for up to scanMs or the connect and read timeouts.
 */
package com.zalsanix.rec

import android.content.Context
import android.net.wifi.WifiManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 局域网发现：监听 UDP PORT 广播。
 * 发现“收音机”(role=liverec-recv)、“流媒体录制PC”(role=liverec-stream)、“录制上传PC”(存在广播)。
 * 附带 /api/handshake / ports / heartbeat / reserve 的轻量 HTTP 调用（发现 + 分配机位用）。
 */
object LanDiscovery {

    /**
     * All three scans bind this one UDP port on every local address.
     */
    const val PORT = 6091

    /** 收音机 peer（发现/联通用） */
    data class Peer(val url: String, val name: String, val port: Int)
    /** 流媒体录制 peer（含 RTMP 端口） */
    data class Relay(val host: String, val url: String, val rtmpPort: Int, val name: String)
    /** 握手结果 */
    data class Handshake(val name: String, val court: Int)
    /** 机位占用快照 */
    data class Ports(val maxCam: Int, val taken: Set<Int>, val free: List<Int>, val myCam: Int = 0, val reset: Long = 0)
    /** 心跳结果 */
    data class Heartbeat(val reset: Long, val myCam: Int)
    /** reserve 返回 */
    data class ReserveResult(val ok: Boolean, val cam: Int, val free: List<Int>)

    /**
     * 发现"录制上传PC"：只收集不带 role 的 UDP 载荷，去重按 url。
     */
    fun scanUploadExe(ctx: Context, scanMs: Long = 3500): List<Peer> {
        /**
         * The LinkedHashMap keeps first-seen order, and the first packet for a url wins. For
         * example, packets for u1, u2 and then u1 again with a new name give [u1, u2] with u1's
         * first name.
         */
        val result = LinkedHashMap<String, Peer>()
        /**
         * The call always lasts about scanMs, whether or not anything answers, because listen
         * loops until its deadline.
         */
        listen(ctx, scanMs, tag = "scanUploadExe") { jo ->
            val role = jo.optString("role", "")
            // 带 role 的广播（recv/stream 等）不是"录制上传PC"
            if (role.isBlank()) {
                val url = jo.optString("url", "").trim()
                if (url.isNotBlank() && !result.containsKey(url)) {
                    val name = jo.optString("name", "").trim()
                    // A missing port becomes 0 here, while scan defaults it to 6007.
                    val port = jo.optInt("port", 0)
                    result[url] = Peer(url, name, port)
                }
            }
        }
        return result.values.toList()
    }

    /** 扫描一轮，返回收音机列表（去重按 url）。 */
    fun scan(ctx: Context, scanMs: Long = 4000): List<Peer> {
        val result = LinkedHashMap<String, Peer>()
        listen(ctx, scanMs, tag = "scan") { jo ->
            if ("liverec-recv".equals(jo.optString("role", ""), ignoreCase = true)) {
                val url = jo.optString("url", "").trim()
                if (url.isNotBlank() && !result.containsKey(url)) {
                    val name = jo.optString("name", "").trim()
                    val port = jo.optInt("port", 6007)
                    result[url] = Peer(url, name, port)
                }
            }
        }
        return result.values.toList()
    }

    /** 扫描一轮，返回流媒体录制 peer（含 RTMP 端口）列表，去重按 host。 */
    fun scanRelay(ctx: Context, scanMs: Long = 2500): List<Relay> {
        val result = LinkedHashMap<String, Relay>()
        listen(ctx, scanMs, tag = "scanRelay") { jo ->
            if ("liverec-stream".equals(jo.optString("role", ""), ignoreCase = true)) {
                val url = jo.optString("url", "").trim()
                val host = jo.optString("host", "").trim().ifBlank {
                    if (url.isNotBlank()) runCatching { URI(url).host }.getOrNull() ?: "" else ""
                }
                // Peers are keyed by host, so two broadcasts with different urls on the same host
                // collapse into the first one.
                if (host.isNotBlank() && !result.containsKey(host)) {
                    // A port outside 1..65535 is replaced by the default. For example, 0 or 70000
                    // both become DEFAULT_RTMP_PORT.
                    val port = jo.optInt("", Settings.DEFAULT_RTMP_PORT).let { if (it in 1..65535) it else Settings.DEFAULT_RTMP_PORT }
                    val name = jo.optString("name", "").trim()
                    result[host] = Relay(host, url, port, name)
                }
            }
        }
        return result.values.toList()
    }

    /**
     * Results reach the caller only through onJson. Any exception other than a receive timeout,
     * such as a bind failure, is logged under tag and ends the scan early. finally still closes
     * the socket and releases the lock.
     */
    private fun listen(ctx: Context, scanMs: Long, tag: String, onJson: (JSONObject) -> Unit) {
        var lock: WifiManager.MulticastLock? = null
        var sock: DatagramSocket? = null
        try {
            // The lock is null when it cannot be created, and the scan goes on without it.
            lock = acquireLock(ctx.applicationContext)
            // The socket is created unbound so that reuseAddress can be set before bind; the
            // option does not take effect on a socket that is already bound.
            sock = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // 监听 UDP PORT 广播
                bind(InetSocketAddress(PORT))
                // The 400 ms timeout wakes the loop so it can recheck the deadline. A scan can
                // therefore overrun scanMs by roughly one timeout plus the callback time.
                soTimeout = 400
            }
            // The buffer is shared by all packets. A datagram longer than 2048 bytes is truncated,
            // fails to parse and is skipped.
            val buf = ByteArray(2048)
            val deadline = System.currentTimeMillis() + scanMs
            while (System.currentTimeMillis() < deadline) {
                try {
                    // A new packet is built each time because receive shrinks a packet's length to
                    // the last datagram's size. Reusing it would cut off later, longer payloads.
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    val s = String(pkt.data, 0, pkt.length, Charsets.UTF_8)
                    // Payloads that are not a JSON object are skipped without logging.
                    val jo = runCatching { JSONObject(s) }.getOrNull() ?: continue
                    onJson(jo)
                } catch (e: SocketTimeoutException) {
                    // 短超时轮询，继续直到 deadline
                }
            }
        } catch (e: Exception) {
            App.logError("LanDiscovery.$tag", e)
        } finally {
            runCatching { sock?.close() }
            releaseLock(lock)
        }
    }

    /** GET {url}/api/handshake -> {name, court} */
    fun handshake(url: String): Handshake? {
        // runCatching is inline, so `return null` returns from handshake itself, and the finally
        // block still disconnects.
        return runCatching {
            val endpoint = url.trimEnd(*charArrayOf()) + "/api/handshake"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 2000
                conn.readTimeout = 2000
                val code = conn.responseCode
                // A non-2xx status returns before the body is read.
                if (code !in 200..299) return null
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val jo = JSONObject(body)
                // A missing name becomes "" and a missing court becomes 0.
                Handshake(name = jo.optString("name", "").trim(), court = jo.optInt("court", 0))
            } finally {
                conn.disconnect()
            }
        }.getOrElse { null }
    }

    /** GET {url}/recorder/live/ports?court=&device_id= -> {maxCam, taken, free, myCam, reset} */
    fun ports(url: String, court: Int, deviceId: String, token: String = ""): Ports? {
        // Returns null on a non-2xx status, on an unsuccessful response or on any exception.
        // Missing taken or free arrays become empty collections.
        return runCatching {
            val t = if (token.isBlank()) "" else "" + URLEncoder.encode(token, "UTF-8")
            // The court goes into the query as a plain integer. The device id is URL-encoded, so
            // characters such as '&' or spaces cannot split the query.
            val endpoint = url.trimEnd(*charArrayOf()) + "/recorder/live/ports?court=" + court +
                "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") + t
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "GET"
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                val code = conn.responseCode
                if (code !in 200..299) return null
                val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val jo = JSONObject(body)
                if (!jo.optBoolean("", false)) return null
                Ports(
                    maxCam = jo.optInt("", 4),
                    taken = jsonArrayToIntSet(jo.optJSONArray("taken")),
                    free = jsonArrayToIntList(jo.optJSONArray("free")),
                    myCam = jo.optInt("", 0),
                    reset = jo.optLong("reset", 0)
                )
            } finally {
                conn.disconnect()
            }
        }.getOrElse { null }
    }

    /** POST {url}/recorder/live/heartbeat -> {reset, myCam} */
    fun heartbeat(url: String, court: Int, cam: Int, deviceId: String, token: String = ""): Heartbeat? {
        // POSTs the court, cam and device id as JSON, and returns the server's reset value and
        // camera, or null on any failure.
        return runCatching {
            val t = if (token.isBlank()) "" else "" + URLEncoder.encode(token, "UTF-8")
            val endpoint = url.trimEnd(*charArrayOf()) + "/recorder/live/heartbeat" + t
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                // doOutput has to be set before outputStream is used, or the body cannot be sent.
                conn.doOutput = true
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val body = JSONObject().apply {
                    put("court", court)
                    put("", cam)
                    put("device_id", deviceId)
                }.toString()
                // The body is written and the stream closed before responseCode is read, because
                // reading the code commits the request.
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code !in 200..299) return null
                val resp = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val jo = JSONObject(resp)
                if (!jo.optBoolean("", false)) return null
                Heartbeat(reset = jo.optLong("reset", 0), myCam = jo.optInt("", 0))
            } finally {
                conn.disconnect()
            }
        }.getOrElse { null }
    }

    /** POST {url}/recorder/live/reserve -> {ok, cam, free} 换机位 */
    fun reserve(url: String, court: Int, cam: Int, deviceId: String, token: String = ""): ReserveResult? {
        // Unlike ports and heartbeat, a 2xx reply always yields a result even when the server
        // refuses: ok is then false, cam defaults to the requested cam, and free may be empty.
        return runCatching {
            val t = if (token.isBlank()) "" else "" + URLEncoder.encode(token, "UTF-8")
            val endpoint = url.trimEnd(*charArrayOf()) + "/recorder/live/reserve" + t
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val body = JSONObject().apply {
                    put("court", court)
                    put("", cam)
                    put("device_id", deviceId)
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code !in 200..299) return null
                val resp = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
                val jo = JSONObject(resp)
                ReserveResult(
                    ok = jo.optBoolean("", false),
                    cam = jo.optInt("", cam),
                    free = jsonArrayToIntList(jo.optJSONArray("free"))
                )
            } finally {
                conn.disconnect()
            }
        }.getOrElse { null }
    }

    /**
     * The set drops duplicates and keeps order, and non-integer elements become 0. For example,
     * [1, "x", 1] gives {1, 0}.
     */
    private fun jsonArrayToIntSet(a: JSONArray?): Set<Int> {
        val s = LinkedHashSet<Int>()
        if (a != null) for (i in 0 until a.length()) s.add(a.optInt(i))
        return s
    }

    /**
     * The list keeps duplicates and order, and non-integer elements become 0.
     */
    private fun jsonArrayToIntList(a: JSONArray?): List<Int> {
        val l = ArrayList<Int>()
        if (a != null) for (i in 0 until a.length()) l.add(a.optInt(i))
        return l
    }

    /**
     * The lock is reference-counted, so each acquire needs its own release. listen pairs them once
     * per scan. Any failure yields null.
     */
    private fun acquireLock(ctx: Context): WifiManager.MulticastLock? = runCatching {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wm?.createMulticastLock("zalsanix-rec-discovery")?.apply {
            setReferenceCounted(true)
            acquire()
        }
    }.getOrNull()

    /**
     * Releases only a held lock, and swallows exceptions so that the cleanup in listen's finally
     * block cannot throw.
     */
    private fun releaseLock(l: WifiManager.MulticastLock?) {
        runCatching { if (l?.isHeld == true) l.release() }
    }
}
