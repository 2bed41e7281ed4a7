// Stands in for the RTMP relay / streaming PC (rtmp://127.0.0.1:1935/live/<stream>): Debian's nginx with
// libnginx-mod-rtmp (apt: nginx-light libnginx-mod-rtmp), started as a child process with a config
// written to a work folder, recording every published stream to rtmp/<stream>-<time>.flv in the data
// folder. Its UDP announcement (role liverec-stream) is sent by StubServers.
package com.zalsanix.rec.stubs.servers

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

internal class RtmpRelay(private val recordDir: File, private val work: File) {
    private var process: Process? = null

    val isRunning: Boolean get() = process?.isAlive == true

    /** Starts nginx and waits until it listens; false (with the reason on stderr) when it cannot. */
    fun start(): Boolean {
        if (!File(NGINX).canExecute() || !File(MODULE).isFile) {
            System.err.println("[stubs] RTMP relay off: install nginx-light and libnginx-mod-rtmp ($NGINX, $MODULE)")
            return false
        }
        if (listening()) {
            System.err.println("[stubs] RTMP relay off: 127.0.0.1:$PORT is already taken by another process")
            return false
        }
        recordDir.mkdirs(); work.mkdirs()
        val conf = File(work, "nginx.conf")
        conf.writeText("""
            load_module $MODULE;
            daemon off;
            master_process off;
            worker_processes 1;
            pid ${File(work, "nginx.pid").absolutePath};
            error_log ${File(work, "error.log").absolutePath} info;
            events { worker_connections 64; }
            rtmp {
              server {
                listen 127.0.0.1:$PORT;
                application live {
                  live on;
                  record all;
                  record_path ${recordDir.absolutePath};
                  record_unique on;
                }
              }
            }
        """.trimIndent() + "\n")
        val p = ProcessBuilder(NGINX, "-p", work.absolutePath, "-c", conf.absolutePath, "-e", File(work, "error.log").absolutePath)
            .redirectErrorStream(true).redirectOutput(File(work, "nginx.out")).start()
        process = p
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline && p.isAlive) {
            if (listening()) return true
            Thread.sleep(50)
        }
        System.err.println("[stubs] RTMP relay did not start, see ${work.absolutePath}/error.log")
        stop()
        return false
    }

    fun stop() {
        val p = process ?: return
        process = null
        p.destroy()
        if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
    }

    private fun listening(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 300) }; true }.getOrDefault(false)

    companion object {
        const val PORT = 1935
        const val NGINX = "/usr/sbin/nginx"
        const val MODULE = "/usr/lib/nginx/modules/ngx_rtmp_module.so"
    }
}
