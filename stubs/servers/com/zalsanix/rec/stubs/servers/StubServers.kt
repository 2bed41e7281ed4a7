// Starts and stops the server stand-ins (the entry point of stubs/servers; not a stand-in itself):
// the https ones on 127.0.0.1:443 behind the code's fixed *.example names (a hosts file given to the JVM
// with -Djdk.net.hosts.file, and a self-signed certificate made here at each start and trusted by this
// JVM), the judge station on 6007, the PC receiver on 6090, the RTMP relay on 1935, and the UDP
// announcements to 127.0.0.1:6091.
package com.zalsanix.rec.stubs.servers

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zalsanix.rec.Settings
import java.io.File
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder (the first start in a JVM names it, later calls from any Robolectric sandbox reuse it; the start
 * command uses -Dstub.data as it is, tests a fresh folder beside it):
 *   control/state.json   phone control backend state (see [control])
 *   referee/<code>.json  one match per code (RefereeApi)
 *   judge/…              judge station (JudgeStation), announce.json which UDP announcements go out
 *   objects/…            object storage, HLS files; uploads/ whole-recording uploads
 *   logs/<host>.jsonl    log batches; venues.json venue list; update/ update feed files
 *   pc/<rel>/<file>      what the PC receiver got; rtmp/<stream>-<time>.flv what the relay recorded
 * Files of the seed folder (-Dstub.seed, stubs/servers/data) are copied in when missing.
 * -Dstub.control="start:CODE@0,stop@20" sets the control backend's action (and match) at those seconds after a
 * phone first polls it.
 */
object StubServers {
    const val HTTPS_PORT = 443
    const val JUDGE_PORT = 6007
    const val PC_PORT = 6090
    const val ANNOUNCE_PORT = 6091
    const val JUDGE_URL = "http://127.0.0.1:$JUDGE_PORT"
    const val PC_URL = "http://127.0.0.1:$PC_PORT"
    const val RTMP_URL = "rtmp://127.0.0.1:${RtmpRelay.PORT}/live"

    /** The fixed https names of the code; stubs/servers/hosts maps the same names to 127.0.0.1. */
    val HOSTS = listOf("referee.example", "api.example", "venues.example", "logs.example", "upload.example",
        "media.cos.example", "media-bucket.example", "update.example")

    // Kept in the JVM's system properties, so that every Robolectric sandbox sees the one running set.
    private const val KEY_DIR = "stub.servers.dir"
    private const val KEY_STOP = "stub.servers.stop"

    /** The data folder of the running stand-ins. */
    val dataDir: File get() = File(System.getProperty(KEY_DIR) ?: error("stub servers not started"))

    /** The data folder of the start command (-Dstub.data); tests get a fresh one beside it ("-test"). */
    private val appDir: File get() = File(System.getProperty("stub.data") ?: File(System.getProperty("java.io.tmpdir"), "zalsanix-stubs").path)

    /**
     * Starts the stand-ins once per JVM (later calls return the running data folder). By default in the
     * tests' data folder, emptied first.
     */
    @Synchronized
    fun start(dir: File = File(appDir.path + "-test"), fresh: Boolean = true): File {
        System.getProperty(KEY_DIR)?.let { return File(it) }
        machineLock()
        if (fresh) dir.deleteRecursively()
        dir.mkdirs()
        seed(File(System.getProperty("stub.seed") ?: "stubs/servers/data"), dir)
        val ssl = tls(File(dir, ".tls"))
        SSLContext.setDefault(ssl)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        val judge = JudgeStation(File(dir, "judge"))
        val pc = PcReceiver(File(dir, "pc"))
        val referee = RefereeApi(File(dir, "referee"))
        val control = ControlBackend(File(dir, "control"))
        val upload = UploadService(dir)
        val logs = LogCollector(File(dir, "logs"))
        val venues = VenueSearch(File(dir, "venues.json"))
        val update = UpdateFeed(File(dir, "update"))
        val byHost: Map<String, (HttpExchange) -> Unit> = mapOf(
            "referee.example" to { ex -> dispatch(ex, referee.routes) },
            "api.example" to { ex -> dispatch(ex, control.routes) },
            "venues.example" to { ex -> dispatch(ex, venues.routes) },
            "logs.example" to { ex -> dispatch(ex, logs.routes) },
            "upload.example" to { ex -> dispatch(ex, upload.routes) },
            "media.cos.example" to { ex -> dispatch(ex, emptyMap(), upload::objectStore) },
            "media-bucket.example" to { ex -> dispatch(ex, emptyMap(), upload::objectStore) },
            "update.example" to { ex -> dispatch(ex, emptyMap(), update::serve) },
        )
        val servers = listOfNotNull(
            bind("https stand-ins", HTTPS_PORT) {
                HttpsServer.create(it, 64).apply {
                    httpsConfigurator = HttpsConfigurator(ssl)
                    createContext("/") { ex ->
                        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                        (byHost[host] ?: { e -> dispatch(e, emptyMap()) })(ex)
                    }
                }
            },
            bind("judge station", JUDGE_PORT) { HttpServer.create(it, 64).apply { createContext("/") { ex -> dispatch(ex, judge.routes) } } },
            bind("PC receiver", PC_PORT) { HttpServer.create(it, 64).apply { createContext("/") { ex -> dispatch(ex, pc.routes) } } },
        )
        servers.forEach { it.executor = pool; it.start() }
        val relay = RtmpRelay(File(dir, "rtmp"), File(dir, ".relay"))
        relay.start()
        val announcer = Thread({ announce(dir, relay) }, "stub-announce").apply { isDaemon = true; start() }
        schedule(dir, System.getProperty("stub.control").orEmpty(), control.firstPoll)

        val stop = Runnable {
            announcer.interrupt()
            servers.forEach { it.stop(0) }
            relay.stop()
            pool.shutdownNow()
        }
        Runtime.getRuntime().addShutdownHook(Thread(stop))
        System.getProperties()[KEY_STOP] = stop
        System.setProperty(KEY_DIR, dir.absolutePath)
        println("[stubs] stand-ins up, data folder ${dir.absolutePath}")
        return dir
    }

    /** Starts the stand-ins and points the app's PC receiver and stream host settings at this machine (the start command). */
    fun startFor(c: Context): File = start(appDir, fresh = false).also { Settings.setPcUploadUrl(c, PC_URL); Settings.setStreamHost(c, "127.0.0.1") }

    @Synchronized
    fun stop() {
        (System.getProperties()[KEY_STOP] as? Runnable)?.run()
        System.getProperties().remove(KEY_STOP)
        System.clearProperty(KEY_DIR)
        (System.getProperties().remove("stub.servers.lock") as? FileLock)?.let { it.release(); it.channel().close() }
    }

    // ---- state the tester sets ----

    /** The phone control backend's state: action start/stop/idle, the match it hands out, gate, session command. */
    fun control(action: String, match: String = "", gate: String = "ok", sessionCmd: String = "", sessionSeq: Int = 0) =
        writeJson(File(dataDir, "control/state.json"), JSONObject().put("gate", gate).put("action", action).put("match", match)
            .put("session_cmd", sessionCmd).put("session_seq", sessionSeq))

    /** Judge station settings merged into judge/judge.json: name, court, director, maxCam, reset {"<court>": n}. */
    fun judge(vararg fields: Pair<String, Any>) {
        val f = File(dataDir, "judge/judge.json")
        writeJson(f, readJson(f).also { o -> fields.forEach { (k, v) -> o.put(k, v) } })
    }

    /** Queues a command for the side camera [cam] of [court], handed out with its next segment. */
    fun queueJudgeCommand(court: Int, cam: Int, cmd: String) {
        val f = File(dataDir, "judge/commands.json")
        synchronized(this) {
            val all = readJson(f)
            all.put("${court}_$cam", (all.optJSONArray("${court}_$cam") ?: JSONArray()).put(cmd))
            writeJson(f, all)
        }
    }

    /** Which UDP announcements go out (judge: liverec-recv, relay: liverec-stream, pc: no role). */
    fun announce(judge: Boolean = true, relay: Boolean = true, pc: Boolean = true) =
        writeJson(File(dataDir, "announce.json"), JSONObject().put("judge", judge).put("relay", relay).put("pc", pc))

    // ---- inside ----

    /**
     * The ports are fixed, so one JVM of this machine holds the stand-ins at a time: a later one waits here
     * (up to -Dstub.lockWaitSec, 300 s) until the first ends; the lock goes with the JVM.
     */
    private fun machineLock() {
        val ch = FileChannel.open(File(System.getProperty("java.io.tmpdir"), "zalsanix-stubs.lock").toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("stub.lockWaitSec")?.toLongOrNull() ?: 300)
        var said = false
        while (true) {
            val lock = runCatching { ch.tryLock() }.getOrNull()
            if (lock != null) { System.getProperties()["stub.servers.lock"] = lock; return }
            if (System.currentTimeMillis() > end) { System.err.println("[stubs] another JVM still holds the stand-ins; going on"); return }
            if (!said) { said = true; System.err.println("[stubs] another JVM holds the stand-ins; waiting") }
            Thread.sleep(250)
        }
    }

    private fun <S : HttpServer> bind(what: String, port: Int, make: (InetSocketAddress) -> S): S? = try {
        make(InetSocketAddress("127.0.0.1", port))
    } catch (e: BindException) {
        System.err.println("[stubs] $what off: 127.0.0.1:$port is taken (${e.message})")
        null
    }

    private fun seed(from: File, to: File) {
        if (!from.isDirectory) return
        from.walkTopDown().filter { it.isFile }.forEach { f ->
            val dst = File(to, f.relativeTo(from).path)
            if (!dst.exists()) f.copyTo(dst)
        }
    }

    /** A fresh self-signed certificate for all [HOSTS] (keytool of this JDK), served by the https stand-ins and trusted here. */
    private fun tls(work: File): SSLContext {
        work.mkdirs()
        val ks = File(work, "stub.p12").apply { delete() }
        val pass = "stub-${System.nanoTime()}"
        val san = (HOSTS.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "stub",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=zalsanix stand-ins", "-validity", "30", "-ext", "SAN=$san",
            "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass)
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        check(p.waitFor() == 0) { "keytool failed: " + String(out) }
        val keys = KeyStore.getInstance("PKCS12", "SUN").apply { ks.inputStream().use { load(it, pass.toCharArray()) } }
        val trust = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("stub", keys.getCertificate("stub")) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, pass.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }
        ks.delete()
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
    }

    /** Once a second, the announcements announce.json allows, to 127.0.0.1:6091. */
    private fun announce(dir: File, relay: RtmpRelay) {
        val to = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        DatagramSocket().use { sock ->
            while (!Thread.currentThread().isInterrupted) {
                val on = readJson(File(dir, "announce.json"))
                val msgs = ArrayList<JSONObject>()
                if (on.optBoolean("judge", true)) msgs += JSONObject().put("role", "liverec-recv").put("url", JUDGE_URL)
                    .put("name", readJson(File(dir, "judge/judge.json")).optString("name", "裁判端（stand-in）")).put("port", JUDGE_PORT)
                if (on.optBoolean("relay", true) && relay.isRunning) msgs += JSONObject().put("role", "liverec-stream")
                    .put("host", "127.0.0.1").put("url", RTMP_URL).put("", RtmpRelay.PORT).put("name", "RTMP relay (stand-in)")
                if (on.optBoolean("pc", true)) msgs += JSONObject().put("url", PC_URL).put("name", "录制上传PC（stand-in）").put("port", PC_PORT)
                for (m in msgs) {
                    val b = m.toString().toByteArray(Charsets.UTF_8)
                    runCatching { sock.send(DatagramPacket(b, b.size, to, ANNOUNCE_PORT)) }
                }
                try { Thread.sleep(1000) } catch (_: InterruptedException) { return }
            }
        }
    }

    /**
     * -Dstub.control steps "action[:match]@seconds", e.g. "start:DEMO1@0,stop@20": seconds after the first poll of a
     * phone (a step at 0 is set at once); a step without a match keeps the last one.
     */
    private fun schedule(dir: File, spec: String, firstPoll: CountDownLatch) {
        val steps = spec.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { s ->
            val at = s.substringAfter('@', "0").toDouble()
            val body = s.substringBefore('@')
            Triple(at, body.substringBefore(':'), body.substringAfter(':', ""))
        }.sortedBy { it.first }
        if (steps.isEmpty()) return
        val f = File(dir, "control/state.json")
        Thread({
            var t0 = System.currentTimeMillis()
            for ((at, action, match) in steps) {
                if (at > 0 && firstPoll.count > 0) { firstPoll.await(); t0 = System.currentTimeMillis() }
                val wait = (at * 1000).toLong() - (System.currentTimeMillis() - t0)
                if (wait > 0) Thread.sleep(wait)
                val s = readJson(f).put("gate", "ok").put("action", action)
                if (match.isNotEmpty()) s.put("match", match)
                writeJson(f, s)
                println("[stubs] control backend: action=$action match=${s.optString("match")}")
            }
        }, "stub-control").apply { isDaemon = true; start() }
    }
}
