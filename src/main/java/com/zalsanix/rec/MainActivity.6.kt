package com.zalsanix.rec

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    lateinit var b: ActivityMainBinding

    var rec: SliceRecorder? = null
    private var recording = false
    private var params = RecParams()
    private var sessionStartMs = 0L
    private var lastDir: File? = null
    private var liveUploader: LiveTsUploader? = null   // 主摄 live_seg 直传
    private var pushActive = false

    companion object {
    }

    /** 60s 心跳：刷新 reset_seq；裁判重置则把本机号清零并停录停推，否则按服务器给的 myCam 纠正本机号。 */
    fun heartbeatOnce() {
        val dt = hbTarget60s()
        val url = dt.first
        if (url.isBlank()) return
        val ch = Settings.courtNo(this)
        val dev = Settings.deviceId(this)
        val hb = LanDiscovery.heartbeat(url, ch, Settings.camNo(this), dev, dt.second) ?: return
        // 裁判重置：记下新的 reset_seq，本机有号则清零
        if (hb.reset > Settings.resetSeq(this)) {
            Settings.setResetSeq(this, hb.reset)
            val old = Settings.camNo(this)
            if (old > 0) {
                Settings.setCamNo(this, 0)
                App.log("Main", "heartbeat: judge reset, cam $old -> 0")
                runOnUiThread {
                    updateCamBadge()
                    Toast.makeText(this, "", Toast.LENGTH_LONG).show()
                    stopRec()
                    stopPush()
                }
            }
            return
        }
        val cur = Settings.camNo(this)
        // 刚换过号（20s 内）的心跳不据服务器纠偏
        val recentPick = System.currentTimeMillis() - Settings.lastCamPickAtMs < 20_000L
        val mc = hb.myCam
        if (mc > 0 && mc != cur && !recentPick) {
            Settings.setCamNo(this, mc)
            App.log("Main", "heartbeat: adopt myCam=$mc (was $cur)")
            runOnUiThread { updateCamBadge() }
        }
        // 服务器没有本机号而本机有号：重新占位
        if (hb.myCam == 0 && cur > 0 && !recentPick) {
            LanDiscovery.reserve(url, ch, cur, dev, dt.second)
        }
        if (Settings.camNo(this) > 0 && recording && !pushActive)
            runOnUiThread { startPush() }
    }

    private fun updateCamBadge() {
        val n = Settings.camNo(this)
        if (n in 1..4) { b.tvCamBadge.text = n.toString(); b.tvCamBadge.visibility = View.VISIBLE }
        else b.tvCamBadge.visibility = View.GONE
    }

    /** 停止推流并清除推流相关回调 */
    private fun stopPush() {
        pushActive = false
        LivePush.stop(); CosPush.uninstall(); ShotPush.uninstall()
        LivePush.onState = null; LivePush.onCommand = null; CosPush.onDirectorChange = null
    }

    // ==== 录制状态 ====
    private fun onRecTick(slices: Int, bytes: Long, elapsedMs: Long) {
        b.timer.text = Storage.elapsed(elapsedMs)
    }

    private fun onRecStopped(slices: Int, bytes: Long, elapsedMs: Long) {
        recording = false
        if (CosBackup.isActive) CosBackup.stop()
        stopNetfrontMjpeg()
        stopSideFullscreenSwitch()
        b.state.setText(R.string.idle)
        b.dot.setBackgroundResource(R.drawable.dot_gray); b.dot.alpha = 1f
        b.btnRec.setBackgroundResource(R.drawable.btn_rec_bg)
        val dir = lastDir
        if (dir != null) Storage.writeInfo(dir, params, slices, bytes, sessionStartMs, System.currentTimeMillis())
        // 把本场视频发布到相册
        if (slices > 0 && dir != null && !pushActive) {
            Thread {
                Storage.videos(dir).forEach { Gallery.publish(this, it) }
            }.start()
        }
        stopPush()
        liveUploader?.stop(); liveUploader = null   // 停录：收尾直传
        if (SessionLog.active) stopSession()
        // 主摄：停录即自动上传
        if (slices > 0 && dir != null && Settings.mode(this) == 0)
            Thread { uploadMainRecording(dir) }.start()
        if (slices > 0) refreshThumb()
    }

    /** 分片就绪即上传到 /live_seg；有 liveUploader 时交给它。无上传地址或房间码则跳过。 */
    private fun liveUploadSlice(ts: File, idx: Int, dur: Long, startMs: Long) {
        liveUploader?.let { it.submit(ts, idx, dur, startMs); return }
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        if (base.isBlank()) { App.log("Main", "live_seg skip: 未配置主录制上传地址"); return }
        val room = Settings.liveRoomId(this); if (room.isBlank()) { App.log("Main", "live_seg skip: 直播房间码为空"); return }
        val dev = Settings.deviceId(this)
        val role = if (Settings.mode(this) == 0) "main" else "side"
        val cam = "" + Settings.camNo(this)
        val game = lastDir?.name ?: return
        val date = SimpleDateFormat("", Locale.US).format(Date(sessionStartMs))
        val url = "$base/live_seg?token=${enc("<upload-token>")}&room=${enc(room)}&dev=${enc(dev)}&role=${enc(role)}" +
                  "${enc(cam)}${enc(game)}&date=${enc(date)}&idx=$idx"
        val ok = postRaw(url, ts); App.log("Main", "$room/$cam idx=$idx$ok")
    }

    /** 主录制结束：先 finalize；失败则逐个上传本地分片后再 finalize。随后停直播层；
     *  成功则把观看链接放进剪贴板并弹出二维码。 */
    private fun uploadMainRecording(dir: File) {
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        val cam = "" + Settings.camNo(this)
        val room = Settings.liveRoomId(this).ifBlank { dir.name }
        SimpleDateFormat("", Locale.US).format(Date(sessionStartMs))
        val game = dir.name
        val finUrl = "$base/finalize?token=${enc("<upload-token>")}&room=${enc(room)}${enc(cam)}${enc(game)}&game=1"
        val stopUrl = base + "/live_stop?token=" + enc("<upload-token>") + "&room=" + enc(room)

        var result = postText(finUrl, "")
        if (result == null) {
            // finalize 失败：逐个上传本地分片再重试；上传失败则保留本地原片
            val files = Storage.videos(dir)
            if (files.isEmpty()) { runOnUiThread { Toast.makeText(this, "主录制：没有可上传的分片", Toast.LENGTH_LONG).show() }; return }
            runOnUiThread { Toast.makeText(this, "主录制：回退整传 0/${files.size}", Toast.LENGTH_SHORT).show() }
            files.forEachIndexed { i, f ->
                val ff = if (f.name.endsWith("")) "" else ""
                val ok = postRaw("$base/upload?token=${enc("<upload-token>")}${enc(game)}&idx=${i + 1}$ff", f)
                if (!ok) { runOnUiThread { Toast.makeText(this, "主录制上传失败：${f.name}（本地原片保留）", Toast.LENGTH_LONG).show() }; return }
            }
            result = postText(finUrl, "")
        }
        postText(stopUrl, "")
        val link = watchUrl()
        if (result != null) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
            runOnUiThread { showWatchQr(link, "主录制已归档 · 扫码看回放", "用手机相机/微信扫码，即可在浏览器观看本场回放。") }
        } else runOnUiThread { Toast.makeText(this, "主录制转码/归档失败（本地原片保留）", Toast.LENGTH_LONG).show() }
    }

    /** 观看页地址：上传地址去掉 /rec 后接 recwatch.html，dev 为直播房间码。 */
    private fun watchUrl(): String {
        val base = Settings.mainUploadBase(this).trimEnd(*charArrayOf())
        val room = Settings.liveRoomId(this)
        return base.removeSuffix("/rec") + "/recwatch.html?dev=" + enc(room)
    }

    /** 直播二维码：房间码为空时提示，否则弹出观看页二维码。 */
    private fun showLiveQr() {
        val room = Settings.liveRoomId(this)
        if (room.isBlank()) {
            Toast.makeText(this, "直播房间码为空（主摄自动用本机ID；场边请先在设置填主摄二维码里的 dev）", Toast.LENGTH_LONG).show(); return
        }
        showWatchQr(watchUrl(), "直播中 · 扫码看实时画面",
            "用手机相机/微信扫码，即可在浏览器实时观看本机直播（无比赛也能看）。停止后自动变回放。")
    }

    private fun showWatchQr(link: String, title: String, msg: String) {
        val px = (220 * resources.displayMetrics.density).toInt().coerceAtLeast(200)
        val bmp = try {
            val mx = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, px, px)
            Bitmap.createBitmap(px, px, Bitmap.Config.RGB_565).apply {
                for (x in 0 until px) for (y in 0 until px) setPixel(x, y, if (mx.get(x, y)) Color.BLACK else Color.WHITE)
            }
        } catch (e: WriterException) { App.log("Main", "qr encode err ${e.message}"); null }

        val img = ImageView(this).apply { if (bmp != null) setImageBitmap(bmp); scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(0, 4, 0, 4) }
        val urlTv = TextView(this).apply { text = link; setTextIsSelectable(true); textSize = 13f; setTextColor(0xFF9AA3B2.toInt()); setPadding(20, 12, 20, 4) }
        val copyBtn = Button(this).apply { text = ""; setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
            Toast.makeText(this@MainActivity, "", Toast.LENGTH_SHORT).show() } }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(20, 4, 20, 12)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL }
            addView(img, lp); addView(urlTv); addView(copyBtn)
        }
        MaterialAlertDialogBuilder(this).setTitle(title).setMessage(msg).setView(box)
            .setPositiveButton("", null).show()
    }

    /** 以 application/octet-stream 原样 POST 单个文件，2xx 为成功。 */
    private fun postRaw(url: String, file: File): Boolean = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.connectTimeout = 30000; c.readTimeout = 120000
        file.inputStream().use { input -> c.outputStream.use { input.copyTo(it) } }
        val ok = c.responseCode in 200..299; c.disconnect(); ok
    } catch (e: Exception) { App.log("Main", "upload raw err $url ${e.message}"); false }

}
