/*
 * Records from the back camera through OpenGL: each camera frame reaches a SurfaceTexture, is
 * composed with optional overlays, and is drawn into one or two H.264 encoder input surfaces, the
 * preview surface and any pending snapshot. Encoder drain threads feed onVideoSample and
 * onAudioSample, which pass samples to an optional push stream and, for the main encoder only, to
 * a MediaMuxer that is closed and reopened on a key frame once the slice duration or size limit is
 * reached. Public methods post to the rec-gl handler thread, which owns camera, EGL and start/stop
 * state, while muxer state sits under the mux lock and callbacks go to ui. prepare must run first,
 * and release ends the thread.
 */
package com.zalsanix.rec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.view.Display
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.abs

/**
 * Lens focus distance in diopters (1/metres) used when continuous-video autofocus is missing; 0.4
 * focuses at 2.5 m.
 */
private const val FOCUS_DIOPTER_FALLBACK = 0.4f

/**
 * Output format id handed to MediaMuxer in place of MUXER_OUTPUT_MPEG_4 when p.tsOutput is set.
 */
private const val MUXER_OUTPUT_MPEG_2_TS = 2

/**
 * 分片录像引擎：Camera2 后摄 → SurfaceTexture → EGL 合成（比分条 / 网前画面 / 全屏帧）
 * → H.264 编码器输入 Surface（+ 麦克风 AAC）→ MediaMuxer 按时长或体积切成 seg_NNN.mp4。
 * 相机、GL、开停录都在内部 rec-gl 线程上；回调都投到 ui Handler。
 */
class SliceRecorder(private val ui: Handler) {

    /**
     * Every method is called on the ui handler; onTick fires once a second while recording, and
     * onSlice reports each finished file with wall-clock start and end times and its length.
     */
    interface Callback {
        fun onReady()
        fun onStarted()
        fun onTick(slices: Int, bytes: Long, elapsedMs: Long)
        fun onStopped(slices: Int, bytes: Long, elapsedMs: Long)
        fun onError(msg: String)
        fun onSlice(file: File, index: Int, startMs: Long, endMs: Long, bytes: Long)
    }

    private val TAG = "SliceRecorder"
    /**
     * Camera, GL and recording start/stop all run on this one looper, so the fields marked as
     * h-thread need no lock.
     */
    private val th = HandlerThread("rec-gl").apply { start() }
    private val h = Handler(th.looper)
    @Volatile private var cb: Callback? = null
    private var ctx: Context? = null
    private var display: Display? = null
    /**
     * Replaced by prepare and reconfigure and also read by the encoder drain threads through
     * sliceSec and p.sliceMb, hence volatile.
     */
    @Volatile private var p = RecParams()

    // ── 相机（h 线程） ──
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * Used when the camera reports no sensor orientation.
     */
    private var sensorDeg = 90
    private var afVideo = false

    // ── GL（h 线程） ──
    private var egl: EglCore? = null
    private var idle: EGLSurface = EGL14.EGL_NO_SURFACE     // 输出尺寸的 pbuffer：保持 current + 截图
    private var camTex = 0
    private var camSt: SurfaceTexture? = null
    private var camSurface: Surface? = null
    /**
     * Texture transform refreshed from camSt on every frame.
     */
    private val stMtx = FloatArray(16)
    private val mvp = FloatArray(16)
    /**
     * Identity matrix: the preview is drawn without rotation or scaling.
     */
    private val noRot = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var preview: Surface? = null
    private var previewEgl: EGLSurface = EGL14.EGL_NO_SURFACE
    private var foreground = true
    /**
     * Created on the first main encoder that asks for a persistent surface and kept until release,
     * so later recordings reuse it and its EGL window.
     */
    private var persistent: Surface? = null
    private var persistentEgl: EGLSurface = EGL14.EGL_NO_SURFACE

    // ── 叠加层：任意线程设置，h 线程在下一帧上传 ──
    @Volatile private var scoreOn = false
    @Volatile private var score: ScoreBurner.ScoreData? = null
    @Volatile private var nfOn = false
    @Volatile private var nfFrame: Bitmap? = null
    @Volatile private var fullFrame: Bitmap? = null
    private val burner = ScoreBurner()
    private var scoreTex = 0; private var scoreW = 0; private var scoreH = 0
    /**
     * Last score uploaded; compared with score on every frame so the bar is re-rendered only when
     * the data changes.
     */
    private var shownScore: ScoreBurner.ScoreData? = null
    /**
     * Compared by identity, so passing a new Bitmap triggers an upload while drawing into the same
     * Bitmap does not.
     */
    private var nfTex = 0; private var shownNf: Bitmap? = null
    private var fullTex = 0; private var shownFull: Bitmap? = null

    // ── 截图请求（h 线程，下一帧完成） ──
    private var photo: Pair<File, (File?) -> Unit>? = null
    private var wall: Pair<Int, (ByteArray?) -> Unit>? = null

    // ── 录制（h 线程开停） ──
    @Volatile private var recording = false
    private var main: VideoEnc? = null
    private var portrait: VideoEnc? = null
    private var audio: AudioEnc? = null
    /**
     * Volatile because douyinAlive may be called from any thread.
     */
    @Volatile private var douyin: DouyinPusher? = null
    private var recStartMs = 0L
    /**
     * Same clock base as the encoder timestamps, which come from nanoTime divided by 1000, so
     * ptsMs gives milliseconds since start.
     */
    private var recStartUs = 0L

    // ── 切片（mux 锁） ──
    private val mux = Any()
    private var muxer: MediaMuxer? = null
    private var vFmt: MediaFormat? = null
    private var aFmt: MediaFormat? = null
    private var vTrack = -1
    private var aTrack = -1
    @Volatile private var dir: File? = null
    private var sliceDir: File? = null
    private var sliceFile: File? = null
    /**
     * Starts at -1 so the first openSlice increments it to 0.
     */
    private var sliceIdx = -1
    private var sliceStartMs = 0L
    private var sliceStartUs = 0L
    private var sliceBytes = 0L
    /**
     * Ensures only one key-frame request per wait; reset by openSlice.
     */
    private var syncAsked = false
    /**
     * Volatile because the ui tick and callbacks read them.
     */
    @Volatile private var slices = 0
    @Volatile private var bytes = 0L

    fun setCallback(c: Callback?) { cb = c }

    /** 建 GL 环境并打开后摄；相机出图后回调 onReady。 */
    fun prepare(c: Context, params: RecParams) {
        // p is set at once on the caller's thread and the rest runs on h; the camera is opened
        // only if EGL came up, and a failed EGL setup has already reported an error.
        p = params
        h.post {
            safe("相机启动失败") {
                ctx = c.applicationContext
                display = c.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
                setupGl()
                if (egl != null) openCamera()
            }
        }
    }

    /** 预览 Surface（TextureView，缓冲为 params 尺寸）；null 摘掉预览。 */
    fun setPreview(s: Surface?) {
        // idle is made current before the old window surface is released so it is not current when
        // freed; a new surface is created only once EGL exists, otherwise setupGl picks preview up
        // later.
        h.post {
            if (s === preview) return@post
            val e = egl
            if (e != null && previewEgl != EGL14.EGL_NO_SURFACE) { e.makeCurrent(idle); e.releaseSurface(previewEgl) }
            previewEgl = EGL14.EGL_NO_SURFACE
            preview = s
            if (e != null && s != null) previewEgl = e.createWindowSurface(s)
        }
    }

    fun startRecording(d: File) {
        h.post {
            // Any failure inside startRec clears recording, finishes whatever encoders were
            // already created and reports through onError.
            try { startRec(d) } catch (t: Throwable) {
                App.logError(TAG, t)
                recording = false
                teardown()
                error("录制启动失败：${t.message ?: t.javaClass.simpleName}")
            }
        }
    }

    fun stopRecording() { h.post { stopRec() } }

    /** 下一片起写到新目录。 */
    fun switchDir(d: File) { dir = d }

    /** 换参数：重开相机（尺寸/帧率），就绪后再回调 onReady。录制中不动相机。 */
    fun reconfigure(params: RecParams) {
        h.post {
            // Ignored while recording or before EGL exists. idle is resized because the new params
            // can change outSize.
            if (recording || egl == null) return@post
            p = params
            safe("相机重配失败") {
                closeCamera()
                resizeIdle()
                openCamera()
            }
        }
    }

    /**
     * Ignored while recording so the encoder keeps receiving frames.
     */
    fun pauseCamera() { h.post { if (!recording) closeCamera() } }

    /**
     * Reopens only when EGL exists and no camera is open, so repeated calls do not open a second
     * device.
     */
    fun resumeCamera() { h.post { if (egl != null && camera == null) safe("相机启动失败") { openCamera() } } }

    /** 后台时不画预览。 */
    fun setForeground(fg: Boolean) { h.post { foreground = fg } }

    fun release() {
        // Order matters: recording stops first so encoders flush while EGL is alive, then the
        // camera closes, EGL surfaces are freed with idle current, EGL is released, the Java
        // surfaces follow, and the thread quits; work posted after this is not run.
        h.post {
            stopRec()
            closeCamera()
            val e = egl
            if (e != null) {
                e.makeCurrent(idle)
                if (previewEgl != EGL14.EGL_NO_SURFACE) e.releaseSurface(previewEgl)
                if (persistentEgl != EGL14.EGL_NO_SURFACE) e.releaseSurface(persistentEgl)
                e.releaseSurface(idle)
                e.release()
            }
            persistent?.release()
            camSurface?.release()
            camSt?.release()
            egl = null
            th.quitSafely()
        }
    }

    /**
     * These setters may be called from any thread; onFrame picks the values up on the next frame.
     */
    fun setScoreBurnEnabled(on: Boolean) { scoreOn = on }
    fun setScore(d: ScoreBurner.ScoreData) { score = d }
    fun clearScore() { score = null }
    fun setNetfrontBurnEnabled(on: Boolean) { nfOn = on }
    fun setNetfrontFrame(bmp: Bitmap?) { nfFrame = bmp }
    /** 非空时整幅画面换成该帧（场边放大）。 */
    fun setFullscreenFrame(bmp: Bitmap?) { fullFrame = bmp }

    /** 下一帧合成画面存为 JPEG；完成回调文件，失败回调 null（工作线程）。 */
    fun capturePhoto(file: File, done: (File?) -> Unit) {
        // Without a configured session no frames will arrive, so done(null) is called straight
        // away on h.
        h.post { if (session == null) done(null) else photo = file to done }
    }

    /** 上墙截图：长边不超过 maxLongEdge 的 JPEG 字节；相机未就绪回调 null。 */
    fun captureWallJpeg(maxLongEdge: Int, done: (ByteArray?) -> Unit) {
        h.post { if (session == null) done(null) else wall = maxLongEdge to done }
    }

    fun douyinAlive(): Boolean = douyin?.isAlive() == true

    // ──────────────────────────── 相机 ────────────────────────────

    private fun openCamera() {
        // Uses the first back-facing camera, else the first camera listed, else reports an error.
        val c = ctx ?: return
        val mgr = c.getSystemService(CameraManager::class.java)
        val ids = mgr.cameraIdList
        val id = ids.firstOrNull {
            mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull() ?: return error("没有可用的相机")
        val cc = mgr.getCameraCharacteristics(id)
        sensorDeg = cc.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
        afVideo = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            ?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
        // 采集尺寸：相机不支持 params 尺寸时取面积最接近的一档，合成时缩放到输出尺寸
        val caps = CameraCaps.get(c)
        // Unsupported size example: asking 1920x1080 with only 1280x720 and 3840x2160 available
        // compares area gaps 1152000 and 6220800, so 1280x720 is captured and scaled in compose.
        val size = if (caps.videoSizes.isEmpty() || caps.resSupported(p.width, p.height)) p.width to p.height
            else caps.videoSizes.minBy { abs(it.first * it.second - p.width * p.height) }
        // Among ranges containing p.fps the narrowest wins, e.g. for 30 both [15,30] and [30,30]
        // qualify and [30,30] is used; with none containing it, the range with the highest upper
        // bound is used, and null when there are no ranges.
        val fps = caps.fpsRanges.filter { it.contains(p.fps) }.minByOrNull { it.upper - it.lower }
            ?: caps.fpsRanges.maxByOrNull { it.upper }
        camSt?.setDefaultBufferSize(size.first, size.second)
        mgr.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) { camera = d; startSession(d, fps) }
            // The camera === d check stops a stale callback from clearing a newer device.
            override fun onDisconnected(d: CameraDevice) { d.close(); if (camera === d) { camera = null; session = null } }
            override fun onError(d: CameraDevice, err: Int) {
                d.close(); if (camera === d) { camera = null; session = null }
                error("相机出错（$err）")
            }
        }, h)
    }

    private fun startSession(d: CameraDevice, fps: Range<Int>?) {
        val target = camSurface ?: return
        @Suppress("DEPRECATION")
        d.createCaptureSession(listOf(target), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // A session that finishes configuring after its device was closed or replaced is
                // closed at once.
                if (camera !== d) { s.close(); return }
                session = s
                val rb = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                rb.addTarget(target)
                if (fps != null) rb.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps)
                if (afVideo) rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                else {
                    // 无连续对焦：固定对焦到球场距离
                    rb.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                    rb.set(CaptureRequest.LENS_FOCUS_DISTANCE, FOCUS_DIOPTER_FALLBACK)
                }
                s.setRepeatingRequest(rb.build(), null, h)
                App.log(TAG, "camera ready ${p.width}x${p.height}@${p.fps} fps=$fps af=$afVideo")
                // Posted each time a session comes up, including after reconfigure and
                // resumeCamera.
                ui.post { cb?.onReady() }
            }
            override fun onConfigureFailed(s: CameraCaptureSession) { error("相机会话配置失败") }
        }, h)
    }

    private fun closeCamera() {
        session?.close(); session = null
        camera?.close(); camera = null
    }

    // ──────────────────────────── GL ────────────────────────────

    private fun setupGl() {
        // Runs once; if EGL setup fails egl stays null and prepare skips the camera.
        if (egl != null) return
        val e = EglCore()
        if (!e.init()) return error("EGL 初始化失败")
        egl = e
        resizeIdle()
        e.setupGl()
        camTex = e.newTexture(true)
        val st = SurfaceTexture(camTex)
        // Frame-available callbacks are delivered on h, so onFrame runs on the GL thread.
        st.setOnFrameAvailableListener({ onFrame() }, h)
        camSt = st
        camSurface = Surface(st)
        preview?.let { previewEgl = e.createWindowSurface(it) }
    }

    private fun resizeIdle() {
        val e = egl ?: return
        val (w, hh) = outSize()
        // The old pbuffer is made current before release because EGL can refuse to free it
        // otherwise.
        if (idle != EGL14.EGL_NO_SURFACE) { e.makeCurrent(idle); e.releaseSurface(idle) }
        idle = e.createOffscreenSurface(w, hh)
        e.makeCurrent(idle)
    }

    /** 录制输出尺寸：旋转 90/270 时宽高互换。 */
    private fun outSize(): Pair<Int, Int> =
        if (norm(p.rotationOffset) % 180 == 90) p.height to p.width else p.width to p.height

    /**
     * Maps any degrees to 0..359, e.g. -90 becomes 270 and 450 becomes 90.
     */
    private fun norm(deg: Int) = ((deg % 360) + 360) % 360

    /** 画面旋转：偏移 + 传感器朝向；autoRotate 时反向横握再转 180°。 */
    private fun rotation(): Int {
        // Example: offset 0 and sensor 90 with the device at ROTATION_270 and autoRotate gives
        // 0+90-270 = -180, normalised to 180; the usual landscape gives 0.
        val land = if (p.autoRotate && display?.rotation == Surface.ROTATION_270) 270 else 90
        return norm(p.rotationOffset + sensorDeg - land)
    }

    private fun onFrame() {
        // updateTexImage needs a current context, so idle is made current first. Each encoder
        // surface then gets the composed frame with a nanoTime presentation time, which becomes
        // that encoder's PTS; the preview is drawn only in the foreground, and a pending snapshot
        // is taken last.
        val e = egl ?: return
        val st = camSt ?: return
        e.makeCurrent(idle)
        st.updateTexImage()
        st.getTransformMatrix(stMtx)
        syncOverlays(e)
        val rot = rotation()
        for (enc in listOfNotNull(main, portrait)) {
            e.makeCurrent(enc.eglSurface)
            compose(e, enc.w, enc.h, rot)
            e.setPresentationTime(enc.eglSurface, System.nanoTime())
            e.swapBuffers(enc.eglSurface)
        }
        if (previewEgl != EGL14.EGL_NO_SURFACE && foreground) {
            e.makeCurrent(previewEgl)
            // The viewport uses params size, matching the preview buffer size expected by
            // setPreview.
            GLES20.glViewport(0, 0, p.width, p.height)
            e.drawCamera(camTex, stMtx, noRot)
            e.swapBuffers(previewEgl)
        }
        if (photo != null || wall != null) capture(e, rot)
    }

    private fun syncOverlays(e: EglCore) {
        // The score bar is rendered at the output width, uploaded, and its Bitmap recycled; scoreW
        // and scoreH keep its size for compose.
        val s = if (scoreOn) score else null
        if (s != shownScore) {
            shownScore = s
            if (s != null) {
                val b = burner.render(s, outSize().first)
                if (scoreTex == 0) scoreTex = e.newTexture(false)
                e.upload(scoreTex, b); scoreW = b.width; scoreH = b.height
                b.recycle()
            }
        }
        val n = if (nfOn) nfFrame else null
        if (n !== shownNf) {
            shownNf = n
            if (n != null) { if (nfTex == 0) nfTex = e.newTexture(false); e.upload(nfTex, n) }
        }
        val f = fullFrame
        if (f !== shownFull) {
            shownFull = f
            if (f != null) { if (fullTex == 0) fullTex = e.newTexture(false); e.upload(fullTex, f) }
        }
    }

    /** 一帧录制画面：相机（或全屏帧）+ 右上网前画面 + 左上比分条。竖屏推流按中间裁切。 */
    private fun compose(e: EglCore, w: Int, hh: Int, rot: Int) {
        // Sizes scale with the target width: for w=1920 the margin m is 38 and the net-front inset
        // is 576 wide at the top-right, with height kept in proportion; the score bar is shrunk to
        // at most 90% of w.
        GLES20.glViewport(0, 0, w, hh)
        val full = shownFull
        if (full != null) e.drawImage(fullTex, 0, 0, w, hh, w, hh)
        else {
            val (ow, oh) = outSize()
            Matrix.setIdentityM(mvp, 0)
            // Stretching by (ow/oh)/(w/hh) shows only the middle of the output on a narrower
            // target: the main encoder gets factor 1, while a 592x1080 portrait target from
            // 1920x1080 gets about 3.24. The quad is rotated before this scale.
            Matrix.scaleM(mvp, 0, ow.toFloat() * hh / (oh.toFloat() * w), 1f, 1f)
            Matrix.rotateM(mvp, 0, rot.toFloat(), 0f, 0f, 1f)
            e.drawCamera(camTex, stMtx, mvp)
        }
        val m = w / 50
        val nf = shownNf
        if (nf != null && nf.width > 0) {
            val nw = w * 3 / 10
            e.drawImage(nfTex, w - nw - m, m, nw, nw * nf.height / nf.width, w, hh)
        }
        if (shownScore != null) {
            val k = minOf(1f, w * 0.9f / scoreW)
            e.drawImage(scoreTex, m, m, (scoreW * k).toInt(), (scoreH * k).toInt(), w, hh)
        }
    }

    private fun capture(e: EglCore, rot: Int) {
        // The frame is composed again into the idle pbuffer at output size and read back once;
        // both requests share that bitmap and are compressed on new threads so h is not blocked.
        val (w, hh) = outSize()
        e.makeCurrent(idle)
        compose(e, w, hh, rot)
        val bmp = e.readPixels(w, hh)
        photo?.let { (f, done) ->
            photo = null
            Thread {
                val ok = runCatching {
                    f.parentFile?.mkdirs()
                    FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                }.onFailure { App.logError(TAG, it) }.isSuccess
                done(if (ok) f else null)
            }.start()
        }
        wall?.let { (max, done) ->
            wall = null
            Thread {
                // Example: a limit of 640 on 1920x1080 gives k=1/3 and a 640x360 JPEG; a limit
                // above the long edge keeps the full bitmap.
                val k = minOf(1f, max.toFloat() / maxOf(w, hh))
                val small = if (k < 1f) Bitmap.createScaledBitmap(bmp, (w * k).toInt(), (hh * k).toInt(), true) else bmp
                val out = ByteArrayOutputStream()
                small.compress(Bitmap.CompressFormat.JPEG, 80, out)
                done(out.toByteArray())
            }.start()
        }
    }

    // ──────────────────────────── 录制 ────────────────────────────

    private fun startRec(d: File) {
        // Refused while recording or before prepare has set ctx.
        if (recording) return
        val c = ctx ?: return
        dir = d
        // Clearing sliceDir restarts numbering checks, and clearing formats makes the first slice
        // wait for formats from the new encoders.
        synchronized(mux) { sliceDir = null; vFmt = null; aFmt = null }
        slices = 0; bytes = 0
        recStartMs = System.currentTimeMillis()
        recStartUs = System.nanoTime() / 1000
        val (w, hh) = outSize()
        if (Settings.douyinPushEffective(c)) {
            douyin = DouyinPusher().apply { connect(Settings.douyinRtmpUrl(c)) }
            // 竖屏推流：另开一路编码，取横画面中间 9:16
            if (Settings.douyinPortrait(c) && w > hh) {
                // For 1920x1080: 1080*1080/1920 = 607, rounded down to a multiple of 16 gives 592;
                // bitrate is scaled by 592/1920.
                val pw = hh * hh / w / 16 * 16
                portrait = VideoEnc(pw, hh, (p.bitrate.toLong() * pw / w).toInt(), false)
            }
        }
        // Created after the portrait encoder, which, when present, carries the push stream instead
        // of main.
        main = VideoEnc(w, hh, p.bitrate, true)
        if (p.withAudio) audio = AudioEnc()
        recording = true
        App.log(TAG, "start ${w}x$hh@${p.fps} ${p.bitrate}bps slice=${sliceSec()}s/${p.sliceMb}MB audio=${p.withAudio} -> $d")
        ui.post { cb?.onStarted() }
        // First tick one second after start, then every second until recording clears.
        ui.postDelayed(tick, 1000)
    }

    private fun stopRec() {
        // A stop with nothing recording does not report onStopped.
        if (!recording) return
        recording = false
        teardown()
        val n = slices; val b = bytes; val el = System.currentTimeMillis() - recStartMs
        App.log(TAG, "stop slices=$n bytes=$b ms=$el")
        ui.post { cb?.onStopped(n, b, el) }
    }

    /** 收尾：编码器冲出剩余帧，关最后一片，停推流。 */
    private fun teardown() {
        // idle is made current so encoder EGL surfaces can be released. Encoders finish before the
        // slice closes so the samples they flush reach the muxer.
        ui.removeCallbacks(tick)
        egl?.makeCurrent(idle)
        listOfNotNull(main, portrait).forEach { it.finish() }
        audio?.finish()
        main = null; portrait = null; audio = null
        synchronized(mux) { closeSlice() }
        douyin?.close(); douyin = null
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!recording) return
            cb?.onTick(slices, bytes, System.currentTimeMillis() - recStartMs)
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * A non-positive p.sliceSec falls back to DEFAULT_SLICE_SEC.
     */
    private fun sliceSec() = if (p.sliceSec > 0) p.sliceSec else DEFAULT_SLICE_SEC

    /**
     * The portrait encoder when one exists, otherwise main.
     */
    private fun pushEnc() = portrait ?: main

    /**
     * Clamped at 0 because audio timestamps are backdated and can fall before recStartUs.
     */
    private fun ptsMs(info: MediaCodec.BufferInfo) = ((info.presentationTimeUs - recStartUs) / 1000).coerceAtLeast(0)

    /**
     * Works on a duplicate so the codec buffer's position and limit stay untouched; with info only
     * offset..offset+size is copied.
     */
    private fun bytesOf(buf: ByteBuffer?, info: MediaCodec.BufferInfo? = null): ByteArray {
        if (buf == null) return ByteArray(0)
        val b = buf.duplicate()
        if (info != null) { b.position(info.offset); b.limit(info.offset + info.size) }
        return ByteArray(b.remaining()).also { b.get(it) }
    }

    private fun onVideoFormat(enc: VideoEnc, f: MediaFormat) {
        // Only the main encoder's format feeds the muxer, while the push encoder's codec data goes
        // to the pusher.
        if (enc.isMain) synchronized(mux) { vFmt = f }
        if (enc === pushEnc()) douyin?.sendVideoHeader(bytesOf(f.getByteBuffer("csd-0")), bytesOf(f.getByteBuffer("csd-1")))
    }

    private fun onVideoSample(enc: VideoEnc, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Runs on each encoder's drain thread.
        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        if (enc === pushEnc()) douyin?.sendVideoSample(ptsMs(info), key, bytesOf(buf, info))
        if (!enc.isMain) return
        synchronized(mux) {
            // Example: sliceSec 60 and sliceMb 100 make a slice due at 60000000 µs past
            // sliceStartUs or after 104857600 bytes.
            val due = muxer != null && (info.presentationTimeUs - sliceStartUs >= sliceSec() * 1_000_000L ||
                (p.sliceMb > 0 && sliceBytes >= p.sliceMb * 1024L * 1024L))
            // A due slice keeps taking frames until the requested key frame arrives, so every
            // slice begins on a key frame.
            if (due && !key && !syncAsked) { syncAsked = true; enc.requestSync() }
            if (due && key) closeSlice()
            if (muxer == null) {
                // 片从关键帧开始；要录音时等音频格式到了再开
                if (!key || vFmt == null || (p.withAudio && aFmt == null)) { if (!syncAsked) { syncAsked = true; enc.requestSync() }; return }
                openSlice(info.presentationTimeUs)
            }
            write(vTrack, buf, info)
        }
    }

    private fun onAudioFormat(f: MediaFormat) {
        // Codec-specific data, when present, is passed to the pusher as the audio header.
        synchronized(mux) { aFmt = f }
        f.getByteBuffer("csd-0")?.let { douyin?.sendAudioHeader(bytesOf(it)) }
    }

    private fun onAudioSample(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        douyin?.sendAudioSample(ptsMs(info), bytesOf(buf, info))
        // Audio is written only while a slice is open, so audio before the first video key frame
        // is dropped.
        synchronized(mux) { if (muxer != null) write(aTrack, buf, info) }
    }

    private fun write(track: Int, buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // A track of -1 means the slice opened without audio, so the sample is skipped.
        if (track < 0) return
        muxer?.writeSampleData(track, buf, info)
        sliceBytes += info.size
        bytes += info.size
    }

    private fun openSlice(ptsUs: Long) {
        // Nothing opens while dir is null, so samples keep being dropped. Numbering restarts for a
        // new directory and skips existing names: with seg_000 and seg_001 present the next is
        // seg_002.
        val d = dir ?: return
        d.mkdirs()
        if (d != sliceDir) { sliceDir = d; sliceIdx = -1 }
        val ext = if (p.tsOutput) "ts" else "mp4"
        var f: File
        do { sliceIdx++; f = File(d, String.format(Locale.US, "seg_%03d.%s", sliceIdx, ext)) } while (f.exists())
        val m = MediaMuxer(f.path, if (p.tsOutput) MUXER_OUTPUT_MPEG_2_TS else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // vFmt is non-null here because onVideoSample opens a slice only after checking it.
        vTrack = m.addTrack(vFmt!!)
        aTrack = aFmt?.let { m.addTrack(it) } ?: -1
        m.start()
        muxer = m; sliceFile = f
        // Slice duration is measured from this key frame's PTS and size from zero.
        sliceStartUs = ptsUs; sliceStartMs = System.currentTimeMillis(); sliceBytes = 0; syncAsked = false
    }

    private fun closeSlice() {
        // muxer is cleared first so later writes are skipped; the slice is counted and reported
        // only after stop has finalised the file.
        val m = muxer ?: return
        muxer = null
        m.stop(); m.release()
        val f = sliceFile ?: return
        val idx = sliceIdx; val start = sliceStartMs; val end = System.currentTimeMillis(); val len = f.length()
        slices++
        ui.post { cb?.onSlice(f, idx, start, end, len) }
    }

    /** 一路 H.264：输入 Surface（主路可用持久 Surface）+ 其 EGL 窗口 + 取流线程。 */
    private inner class VideoEnc(val w: Int, val h: Int, bitrate: Int, val isMain: Boolean) {
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        private var input: Surface? = null
        val eglSurface: EGLSurface
        @Volatile private var alive = true
        private val thread: Thread

        /**
         * Surface input, one key frame per second, at p.fps; the drain thread starts right after
         * codec.start.
         */
        init {
            val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, p.fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val e = egl!!
            // The persistent surface and its EGL window are created once and reused; the encoder
            // is simply pointed at it.
            eglSurface = if (isMain && p.persistentRecorderSurface) {
                // 持久 Surface：EGL 窗口建一次，之后每次开录只换编码器
                val ps = persistent ?: MediaCodec.createPersistentInputSurface().also {
                    persistent = it; persistentEgl = e.createWindowSurface(it)
                }
                codec.setInputSurface(ps)
                persistentEgl
            } else {
                val s = codec.createInputSurface()
                input = s
                e.createWindowSurface(s)
            }
            codec.start()
            thread = Thread({ drain() }, "rec-venc").apply { start() }
        }

        /**
         * Asks the encoder for a key frame as soon as possible.
         */
        fun requestSync() = codec.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })

        /**
         * Codec-config buffers are skipped because the format change already carries that data;
         * the loop ends on the end-of-stream buffer or when alive clears.
         */
        private fun drain() {
            val info = MediaCodec.BufferInfo()
            while (alive) {
                val i = codec.dequeueOutputBuffer(info, 10_000)
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) onVideoFormat(this, codec.outputFormat)
                else if (i >= 0) {
                    val buf = codec.getOutputBuffer(i)
                    if (buf != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) onVideoSample(this, buf, info)
                    codec.releaseOutputBuffer(i, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        }

        /** 送 EOS、等取流线程写完，再释放。 */
        fun finish() {
            // Up to 3 s for the drain thread to reach end-of-stream; if it does not, alive is
            // cleared and a further 100 ms is allowed before the codec stops.
            codec.signalEndOfInputStream()
            thread.join(3000)
            alive = false
            thread.join(100)
            codec.stop(); codec.release()
            // The persistent EGL surface is kept for the next recording.
            if (eglSurface != persistentEgl) egl?.releaseSurface(eglSurface)
            input?.release()
        }
    }

    /** 麦克风 → AAC：单线程读 PCM 喂编码器并取流。 */
    private inner class AudioEnc {
        /**
         * 44.1 kHz mono 16-bit PCM feeding AAC-LC at 96 kbps.
         */
        private val rate = 44100
        private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        private val mic: AudioRecord
        @Volatile private var stop = false
        @Volatile private var alive = true
        private val thread: Thread

        init {
            val f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 96_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            }
            codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            mic = AudioRecord(MediaRecorder.AudioSource.CAMCORDER, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192) * 2)
            mic.startRecording()
            thread = Thread({ loop() }, "rec-aenc").apply { start() }
        }

        private fun loop() {
            val info = MediaCodec.BufferInfo()
            var eos = false
            while (alive) {
                if (!eos) {
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        // Reads at most min(capacity, 4096) bytes; a negative error code becomes 0
                        // bytes.
                        val n = maxOf(mic.read(buf, minOf(buf.capacity(), 4096)), 0)
                        // stop is read after the read so the final chunk carries the end-of-stream
                        // flag. PTS goes back by the chunk length: 4096 bytes is 2048 samples,
                        // 46439 µs at 44100 Hz.
                        eos = stop
                        // PTS 取这段 PCM 的开头
                        codec.queueInputBuffer(ii, 0, n, System.nanoTime() / 1000 - n / 2 * 1_000_000L / rate,
                            if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                while (alive) {
                    // No wait while recording so input keeps flowing; 10 ms waits after
                    // end-of-stream collect the last buffers, and the loop returns on the
                    // end-of-stream buffer.
                    val oi = codec.dequeueOutputBuffer(info, if (eos) 10_000 else 0)
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { onAudioFormat(codec.outputFormat); continue }
                    if (oi < 0) break
                    val buf = codec.getOutputBuffer(oi)
                    if (buf != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) onAudioSample(buf, info)
                    codec.releaseOutputBuffer(oi, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }

        fun finish() {
            // Same shutdown as VideoEnc: signal stop, wait up to 3 s for the end-of-stream buffer,
            // then force the loop off before releasing.
            stop = true
            thread.join(3000)
            alive = false
            thread.join(100)
            mic.stop(); mic.release()
            codec.stop(); codec.release()
        }
    }

    // ──────────────────────────── 工具 ────────────────────────────

    private fun error(msg: String) {
        // Logs, then reports through onError on ui.
        App.log(TAG, msg)
        ui.post { cb?.onError(msg) }
    }

    private inline fun safe(what: String, block: () -> Unit) {
        // Catches every throwable and reports it with its message, or the class name when there is
        // no message.
        try { block() } catch (t: Throwable) {
            App.logError(TAG, t)
            error("$what：${t.message ?: t.javaClass.simpleName}")
        }
    }
}
