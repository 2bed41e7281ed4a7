package com.zalsanix.rec

import android.content.Intent
import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalsanix.rec.databinding.ActivityMainBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private var rec: SliceRecorder? = null
    private var recording = false
    private val ui = Handler(Looper.getMainLooper())
    private var params = RecParams()
    private var shutterLock = false
    /**
     * Volatile so that writes from other threads are seen by applyTransform.
     */
    @Volatile private var judgeZoom = false

    /**
     * 预览取景框按设置的宽高比在可用区内完整显示、居中；比例 <= 0 时铺满可用区。
     * 尺寸确定后再刷新预览矩阵。
     */
    private fun applyPreviewFrame() {
        val row = b.mainRow
        // Before layout the row is 0x0, so this re-posts itself until it has been measured.
        if (row.width <= 0 || row.height <= 0) { row.post { applyPreviewFrame() }; return }
        // 可用取景区：宽取整行的 8/10，高取整行高度
        val availW = row.width * 8f / 10f          // preview 占 8/10
        val availH = row.height.toFloat()
        val ratio = Settings.aspect(this)          // 宽 ÷ 高
        var fw: Float
        var fh: Float
        if (ratio <= 0f) { fw = availW; fh = availH }  // 铺满可用区
        else if (availW / availH > ratio) { fh = availH; fw = availH * ratio }   // 受高限制 → 窄
        else { fw = availW; fh = availW / ratio }                                // 受宽限制 → 矮
        val bp = b.previewFrame.layoutParams as LinearLayout.LayoutParams
        // Weight must be 0 or the LinearLayout would override the explicit size.
        bp.weight = 0f
        bp.width = fw.toInt(); bp.height = fh.toInt()
        bp.gravity = Gravity.CENTER
        b.previewFrame.layoutParams = bp

        // 取景区尺寸生效后再换矩阵。
        b.preview.post { applyTransform() }
        App.log("preview", "frame ratio=${if (ratio<=0f) "全屏" else ratio} -> ${fw.toInt()}x${fh.toInt()} (avail ${availW.toInt()}x${availH.toInt()})")
    }

    // Apply both rotation and aspect-fill in one matrix.
    private fun applyTransform() {
        val stx = b.preview.surfaceTexture ?: return
        val vw = b.preview.width.toFloat(); val vh = b.preview.height.toFloat()
        if (vw <= 0 || vh <= 0) return
        // 预览缓冲 = 采集分辨率(params.width/height)
        stx.setDefaultBufferSize(params.width, params.height)
        // Normalizes to 0..359 even for a negative offset. For example, an offset of -300 gives
        // -30, and adding 360 makes it 330.
        val deg = (((Settings.load(this).rotationOffset + 270) % 360) + 360) % 360
        val sw = params.width.toFloat(); val sh = params.height.toFloat()
        val sxF = vw / sw; val syF = vh / sh
        // fill 时画面占满控件、裁掉超出；否则整幅画面完全显示。
        val fill = judgeZoom
        var k = if (fill) maxOf(sxF, syF) else minOf(sxF, syF)
        // If the two axis scales are within 20% of each other, fill zooms a further 15% past
        // cover. For example, a 1920x1080 buffer in a 1000x600 view gives 0.521 and 0.556, so k
        // becomes 0.639.
        if (fill && k < 1.2f * minOf(sxF, syF)) k = 1.15f * maxOf(sxF, syF)  // 两向比例接近时再额外放大15%
        // At 90 or 270 degrees the buffer's width and height swap on screen, so the scaled size is
        // computed from the swapped sides.
        val rw = if (deg != 90 && deg != 270) sw * k else sh * k
        val rh = if (deg != 90 && deg != 270) sh * k else sw * k
        val m = Matrix()
        // pre* calls apply in reverse order: move the centre to the origin, scale, rotate, then
        // move back.
        m.setTranslate(vw / 2f, vh / 2f)
        m.preRotate(deg.toFloat())
        // TextureView already stretches the buffer to the view, so the scale is relative to the
        // view size and not the buffer size.
        m.preScale(rw / vw, rh / vh)
        m.preTranslate(-vw / 2f, -vh / 2f)
        b.preview.setTransform(m)
        App.log("preview", "transform rot=$deg fill=$fill k=${"%.4f".format(k)} view=${vw.toInt()}x${vh.toInt()} buf=${params.width}x${params.height}")
    }

    private fun setupButtons() {
        b.btnRec.setOnClickListener {
            if (rec == null) { Toast.makeText(this, "录制器还没就绪", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // The poller is only told about the action in mode 0.
            if (recording) { stopRec(); if (Settings.mode(this) == 0) RecCtrlPoller.setAction(this, "stop") }
            else { startRec(); if (Settings.mode(this) == 0) RecCtrlPoller.setAction(this, "start") }
        }
        b.btnPhoto.setOnClickListener { takePhoto() }
        b.btnGallery.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java)) }
        b.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("recording", recording)) }
        b.btnQr.setOnClickListener { showLiveQr() }
        b.btnWatch.setOnClickListener { startActivity(Intent(this, LiveWatchActivity::class.java)) }
    }

    // ---- 拍照：在当前分辨率下截一张 jpg ----
    private fun takePhoto() {
        val r = rec ?: run { Toast.makeText(this, "录制器还没就绪", Toast.LENGTH_SHORT).show(); return }
        // Repeated taps are ignored until the capture callback clears the lock.
        if (shutterLock) return
        shutterLock = true
        shutterFx()
        val dir = Storage.todayPhotoDir(this)
        val name = "photo_" + SimpleDateFormat("HHmmss", Locale.US).format(Date()) + ".jpg"
        r.capturePhoto(File(dir, name)) { f ->
            // 拍照回调到来后释放快门锁
            shutterLock = false
            // Publishing runs off the UI thread, and the toast and thumbnail go back via
            // runOnUiThread.
            if (f != null) Thread { try { Gallery.publishImage(this, f)
                runOnUiThread { Toast.makeText(this, "已拍照：${f.name}", Toast.LENGTH_LONG).show(); refreshThumb() } } catch (e: Exception) { App.logError("takePhoto-publish", e) } }.start()
            else runOnUiThread { Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show() }
        }
    }
    // 快门特效：按钮按压动画 + 闪光 + 震动 + 快门音
    private fun shutterFx() {
        // 按钮：先换按下 drawable + 缩放回弹，再恢复默认
        b.btnPhoto.setBackgroundResource(R.drawable.btn_photo_press_bg)
        ui.postDelayed({ try { b.btnPhoto.setBackgroundResource(R.drawable.btn_photo_bg) } catch (_: Throwable) {} }, 160)
        b.btnPhoto.animate().scaleX(0.84f).scaleY(0.84f).setDuration(70).withEndAction {
            b.btnPhoto.animate().scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(OvershootInterpolator()).start()
        }.start()
        // 闪光层：先显出再渐隐
        b.flash.alpha = 0.55f
        b.flash.animate().alpha(0f).setDuration(180).setStartDelay(30).start()
        vibrate(60)
        shutterSound()
    }
    private fun vibrate(ms: Long) {
        try {
            val vib = getSystemService(Vibrator::class.java) ?: return
            if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vib.vibrate(ms)
        } catch (e: Throwable) { App.logError("vibrate", e) }
    }
    // 快门合成音：两段衰减正弦拼成的短音，无需音频文件
    private fun shutterSound() {
        try {
            val sr = 16000
            // At 16000 Hz, 0.045 s is 720 samples. The two tones are stored back to back in a mono
            // buffer, so they play one after the other, 90 ms in total.
            val len = (sr * 0.045).toInt()
            val buf = ShortArray(len * 2)
            for (ch in 0..1) {
                val freq = if (ch == 0) 1180.0 else 1560.0
                val off = ch * len
                for (i in 0 until len) {
                    val t = i / sr.toDouble()
                    // At the end of each tone exp(-70*0.045) is about 0.04. The peak of
                    // 0.75*0.8*32767 is about 19660, which stays within the Short range.
                    val env = Math.exp(-t * 70.0) * (if (ch == 0) 0.75 else 0.5)
                    buf[off + i] = (sin(2.0 * Math.PI * freq * t) * env * 0.8 * 32767).toInt().toShort()
                }
            }
            val tr = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sr).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(len * 4).setTransferMode(AudioTrack.MODE_STATIC).build()
            tr.write(buf, 0, buf.size); tr.play()
            // Release comes well after the 90 ms sound has finished.
            ui.postDelayed({ try { tr.release() } catch (_: Throwable) {} }, 900)
        } catch (e: Throwable) { App.logError("shutter-sound", e) }
    }
    private fun newSessionDir(): File {
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        val t = SimpleDateFormat("HHmmss", Locale.US).format(Date()) +
                "_" + (1000..9999).random()
        return File(File(Storage.root(this), day), t).also { it.mkdirs() }
    }

    private fun refreshInfo() {
        params = Settings.load(this)
    }

    companion object

}
