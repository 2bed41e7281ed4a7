// Stands in for the judge station (裁判端) on the LAN, http on 127.0.0.1:6007: handshake, the seat table
// of each court (ports / heartbeat / reserve, with the reset number the tester sets), side segments and
// wall shots (stored under judge/seg and judge/shot, a segment answered with the next queued command),
// the director, and the net-front / side frames (JPEG and MJPEG) and side H.264 segments it serves from
// its data folder. Its UDP announcement (role liverec-recv) is sent by StubServers.
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder (judge/):
 *   judge.json     set by the tester: name, court, director, maxCam, reset {"<court>": n}
 *   commands.json  queued commands {"<court>_<cam>": ["rec_start", …]}, taken one per received segment
 *   seats.json     the seat table it keeps: {"<court>": {"reset": n, "seats": {"<cam>": "<device_id>"}}}
 *   seg/court<C>/cam<N>/<seq>_<file> and last.json, shot/court<C>/cam<N>.jpg   what it received
 *   netfront/<i>.jpg, sideframe/<cam>.jpg, sideh264/<cam>/<segment>   what it serves
 */
internal class JudgeStation(private val root: File) {
    private val lock = Any()
    private val stateFile = File(root, "judge.json")
    private val seatsFile = File(root, "seats.json")
    private val commandsFile = File(root, "commands.json")

    val routes: Map<String, Route> = mapOf(
        "/api/handshake" to ::handshake,
        "/recorder/live/ports" to ::ports,
        "/recorder/live/heartbeat" to ::heartbeat,
        "/recorder/live/reserve" to ::reserve,
        "/recorder/live/seg" to ::seg,
        "/recorder/live/shot" to ::shot,
        "/recorder/live/director" to ::director,
        "/netfront/frame" to { ex -> ex.serveFile(File(root, "netfront/${num(ex.query()["i"])}.jpg")) },
        "/netfront/mjpeg" to { ex -> mjpeg(ex, File(root, "netfront/${num(ex.query()["i"])}.jpg")) },
        "/sideframe/frame" to { ex -> ex.serveFile(File(root, "sideframe/${num(ex.query()["cam"])}.jpg")) },
        "/sideframe/mjpeg" to { ex -> mjpeg(ex, File(root, "sideframe/${num(ex.query()["cam"])}.jpg")) },
        "/sideh264/list" to ::sideList,
        "/sideh264/seg" to { ex -> val q = ex.query(); ex.serveFile(safeFile(File(root, "sideh264/${num(q["cam"])}"), q["f"] ?: "")) },
    )

    private fun num(v: String?): Int = v?.trim()?.toIntOrNull() ?: 0
    private fun state() = readJson(stateFile)
    private fun maxCam() = state().optInt("maxCam", 4)
    private fun resetOf(court: Int) = state().optJSONObject("reset")?.optLong("$court", 0) ?: 0L

    private fun handshake(ex: HttpExchange) {
        val s = state()
        ex.json(200, JSONObject().put("name", s.optString("name", "裁判端（stand-in）")).put("court", s.optInt("court", 1)))
    }

    /** The seats of one court; a raised reset number clears them. Call under [lock]. */
    private fun seats(all: JSONObject, court: Int): JSONObject {
        val reset = resetOf(court)
        var c = all.optJSONObject("$court")
        if (c == null || c.optLong("reset", 0) != reset) {
            c = JSONObject().put("reset", reset).put("seats", JSONObject())
            all.put("$court", c)
        }
        return c.getJSONObject("seats")
    }

    private fun freeOf(seats: JSONObject): JSONArray =
        JSONArray((1..maxCam()).filter { !seats.has("$it") })

    private fun ports(ex: HttpExchange) {
        val court = num(ex.query()["court"])
        synchronized(lock) {
            val all = readJson(seatsFile)
            val seats = seats(all, court)
            writeJson(seatsFile, all)
            val taken = seats.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().toList()
            ex.json(200, JSONObject().put("", true).put("taken", JSONArray(taken)).put("free", freeOf(seats))
                .put("reset", resetOf(court)))
        }
    }

    /** Seat [cam] of [court] for [device] (0 gives the device's seat up); false when another holds it. */
    private fun claim(court: Int, cam: Int, device: String): Pair<Boolean, JSONArray> = synchronized(lock) {
        val all = readJson(seatsFile)
        val seats = seats(all, court)
        val holder = seats.optString("$cam", "")
        val ok = cam == 0 || (cam in 1..maxCam() && (holder.isEmpty() || holder == device))
        if (ok) {
            seats.keys().asSequence().toList().filter { seats.optString(it) == device }.forEach { seats.remove(it) }
            if (cam > 0) seats.put("$cam", device)
        }
        writeJson(seatsFile, all)
        ok to freeOf(seats)
    }

    private fun heartbeat(ex: HttpExchange) {
        val b = ex.jsonBody()
        val court = b.optInt("court", 0)
        val (ok, _) = claim(court, b.optInt("", 0), b.optString("device_id", ""))
        ex.json(200, JSONObject().put("", ok).put("reset", resetOf(court)))
    }

    private fun reserve(ex: HttpExchange) {
        val b = ex.jsonBody()
        val (ok, free) = claim(b.optInt("court", 0), b.optInt("", 0), b.optString("device_id", ""))
        ex.json(200, JSONObject().put("", ok).put("free", free))
    }

    private fun seg(ex: HttpExchange) {
        val p = ex.multipart()
        val court = num(p["court"]?.text); val cam = num(p[""]?.text)
        val file = p["file"] ?: return ex.json(400, JSONObject().put("", false).put("error", "no file"))
        val dir = File(root, "seg/court$court/cam$cam").apply { mkdirs() }
        val seq = p["seq"]?.text ?: "0"
        File(dir, "${seq}_" + File(file.filename ?: "seg.mp4").name).writeBytes(file.bytes)
        val meta = JSONObject().put("bytes", file.bytes.size)
        p.values.filter { it.name != "file" }.forEach { meta.put(it.name, it.text) }
        writeJson(File(dir, "last.json"), meta)
        ex.json(200, JSONObject().put("", true).put("cmd", nextCommand(court, cam)))
    }

    private fun nextCommand(court: Int, cam: Int): String = synchronized(lock) {
        val all = readJson(commandsFile)
        val q = all.optJSONArray("${court}_$cam") ?: return ""
        if (q.length() == 0) return ""
        val cmd = q.optString(0)
        q.remove(0)
        writeJson(commandsFile, all)
        cmd
    }

    private fun shot(ex: HttpExchange) {
        val p = ex.multipart()
        val file = p["file"] ?: return ex.json(400, JSONObject().put("", false).put("error", "no file"))
        val f = File(root, "shot/court${num(p["court"]?.text)}/cam${num(p[""]?.text)}.jpg")
        f.parentFile.mkdirs()
        f.writeBytes(file.bytes)
        ex.json(200, JSONObject().put("", true))
    }

    private fun director(ex: HttpExchange) =
        ex.json(200, JSONObject().put("main", state().optString("director", "main")))

    private fun sideList(ex: HttpExchange) {
        val latest = File(root, "sideh264/${num(ex.query()["cam"])}").listFiles { f -> f.isFile }
            ?.map { it.name }?.maxOrNull()
        if (latest == null) ex.json(200, JSONObject().put("ok", false))
        else ex.json(200, JSONObject().put("ok", true).put("latest", latest))
    }

    /** The JPEG file as an MJPEG stream, re-read for every frame (5 a second) until the client leaves. */
    private fun mjpeg(ex: HttpExchange, f: File) {
        if (!f.isFile) return ex.serveFile(null)
        ex.responseHeaders.set("Content-Type", "multipart/x-mixed-replace; boundary=frame")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            while (true) {
                val jpeg = f.readBytes()
                out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray())
                out.write(jpeg)
                out.write("\r\n".toByteArray())
                out.flush()
                Thread.sleep(200)
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }
}
