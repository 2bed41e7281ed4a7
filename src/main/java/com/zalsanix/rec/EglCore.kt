/*
 * Wraps one EGL display, config and OpenGL ES 2 context, and draws into window or pbuffer
 * surfaces. Camera frames come from an external OES texture and bitmaps from 2D textures. The
 * calls must come in order: init chooses the config and context, then a surface is created and
 * made current, then setupGl compiles the two programs before any draw. drawCamera fills the
 * viewport, drawImage blends a bitmap into a pixel rectangle given with a top-left origin,
 * readPixels reads the frame back, and swapBuffers delivers it, optionally preceded by
 * setPresentationTime.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** 极简 EGL 环境：建上下文、建窗口 Surface、eglSwapBuffers 送帧。 */
class EglCore {
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglConfig: EGLConfig? = null

    fun init(): Boolean {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return false
        val version = IntArray(2)
        // The major and minor versions are written into the same array at index 0 and 1, and are
        // not used afterwards.
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) return false

        // Asks for 8-bit RGB usable for both window surfaces and pbuffers, so the same config and
        // context serve window and offscreen surfaces alike.
        val attribs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            0x3142, 1, // EGL_RECORDABLE_ANDROID
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val num = IntArray(1)
        // Only the first matching config is taken, and false is also returned when no config
        // matches.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] <= 0) return false
        eglConfig = configs[0]

        val ctxAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        // The context is created with no shared context, so textures and programs exist only in
        // this context.
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0)
        return eglContext != EGL14.EGL_NO_CONTEXT
    }

    fun createWindowSurface(surface: Surface): EGLSurface {
        val attrs = intArrayOf(EGL14.EGL_NONE)
        // eglConfig stays null until init succeeds, so surfaces can be created only after init.
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attrs, 0)
    }

    fun makeCurrent(surface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    fun swapBuffers(surface: EGLSurface): Boolean =
        EGL14.eglSwapBuffers(eglDisplay, surface)

    fun releaseSurface(surface: EGLSurface) {
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, surface)
    }

    fun release() {
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            eglContext = EGL14.EGL_NO_CONTEXT
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay)
            eglDisplay = EGL14.EGL_NO_DISPLAY
        }
    }

    /** 离屏 pbuffer：无窗口时保持上下文可用，也用来截图。 */
    fun createOffscreenSurface(w: Int, h: Int): EGLSurface {
        val attrs = intArrayOf(EGL14.EGL_WIDTH, w, EGL14.EGL_HEIGHT, h, EGL14.EGL_NONE)
        return EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attrs, 0)
    }

    /** 下一次 swap 送出的帧的时间戳（编码器用它作 PTS）。 */
    fun setPresentationTime(surface: EGLSurface, ns: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, ns)
    }

    // ── 合成：相机外部纹理 + 位图纹理（比分条 / 网前画面 / 全屏帧） ──
    private var progOes = 0
    private var prog2d = 0
    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right); uv holds the matching 0..1 texture coordinates.
     */
    private val quad = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val uv = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    // 位图首行在上，GL 纹理坐标 t=0 在下：上下翻转
    private val flipY = FloatArray(16).also {
        // Translating and then scaling gives t' = 1 - t, so t 0 maps to 1 and t 1 maps to 0, while
        // s is unchanged.
        Matrix.setIdentityM(it, 0); Matrix.translateM(it, 0, 0f, 1f, 0f); Matrix.scaleM(it, 0, 1f, -1f, 1f)
    }

    /** 上下文 current 之后调用一次：编译两套着色器。 */
    fun setupGl() {
        // Both fragment shaders are paired with the same vertex shader in program. Only the
        // sampler type differs: external for camera frames and 2D for bitmaps.
        progOes = program("#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; varying vec2 vTc; uniform samplerExternalOES sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTc); }")
        prog2d = program("precision mediump float; varying vec2 vTc; uniform sampler2D sTex;\n" +
            "void main() { gl_FragColor = texture2D(sTex, vTc); }")
    }

    fun newTexture(oes: Boolean): Int {
        val t = IntArray(1)
        GLES20.glGenTextures(1, t, 0)
        // Linear filtering and clamp-to-edge are set for both targets, and external textures
        // accept only clamp-to-edge wrapping. The new texture is left bound on return.
        val target = if (oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
        GLES20.glBindTexture(target, t[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return t[0]
    }

    fun upload(tex: Int, bmp: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
    }

    /** 相机画面铺满当前视口；mvp 管旋转/裁切，texMtx 来自 SurfaceTexture。 */
    fun drawCamera(tex: Int, texMtx: FloatArray, mvp: FloatArray) =
        draw(progOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex, mvp, texMtx)

    /** 位图纹理画到 (x, y, w, h)（像素，左上为原点），按预乘 alpha 混合；vw×vh 为整个画面。 */
    fun drawImage(tex: Int, x: Int, y: Int, w: Int, h: Int, vw: Int, vh: Int) {
        // GL viewports start at the bottom-left, so the top-left y is flipped. With vh 1080, y 40
        // and h 100, the viewport bottom is at 940.
        GLES20.glViewport(x, vh - y - h, w, h)
        GLES20.glEnable(GLES20.GL_BLEND)
        // ONE with ONE_MINUS_SRC_ALPHA treats the texture colours as already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        draw(prog2d, GLES20.GL_TEXTURE_2D, tex, identity, flipY)
        GLES20.glDisable(GLES20.GL_BLEND)
        // Restores the full-frame viewport so that later draws cover the whole vw by vh surface.
        GLES20.glViewport(0, 0, vw, vh)
    }

    /** 读回当前画面（w×h）为位图，行序已翻正。 */
    fun readPixels(w: Int, h: Int): Bitmap {
        // Each pixel takes four bytes as RGBA. glReadPixels fills rows from the bottom up, which
        // is why the bitmap is flipped afterwards.
        val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        val raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        raw.copyPixelsFromBuffer(buf)
        val flip = android.graphics.Matrix().apply { preScale(1f, -1f) }
        // createBitmap may return the same object, so raw is recycled only when a new bitmap was
        // made.
        return Bitmap.createBitmap(raw, 0, 0, w, h, flip, false).also { if (it !== raw) raw.recycle() }
    }

    private fun draw(prog: Int, target: Int, tex: Int, mvp: FloatArray, texMtx: FloatArray) {
        GLES20.glUseProgram(prog)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, tex)
        // Locations are looked up on every draw. sTex is never set, so it stays at its default of
        // unit 0, which matches the GL_TEXTURE0 activated above.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uMvp"), 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(prog, "uTex"), 1, false, texMtx, 0)
        val aPos = GLES20.glGetAttribLocation(prog, "aPos")
        val aTc = GLES20.glGetAttribLocation(prog, "aTc")
        GLES20.glEnableVertexAttribArray(aPos)
        // A stride of 8 is two floats of four bytes each, and the shader's vec4 attributes get z 0
        // and w 1 by default.
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 8, quad)
        GLES20.glEnableVertexAttribArray(aTc)
        GLES20.glVertexAttribPointer(aTc, 2, GLES20.GL_FLOAT, false, 8, uv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aTc)
    }

    private fun program(fragment: String): Int {
        val vs = shader(GLES20.GL_VERTEX_SHADER,
            "uniform mat4 uMvp; uniform mat4 uTex; attribute vec4 aPos; attribute vec4 aTc; varying vec2 vTc;\n" +
            "void main() { gl_Position = uMvp * aPos; vTc = (uTex * aTc).xy; }")
        val fs = shader(GLES20.GL_FRAGMENT_SHADER, fragment)
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, vs)
        GLES20.glAttachShader(p, fs)
        GLES20.glLinkProgram(p)
        // Each program gets its own freshly compiled copy of the vertex shader, which applies uMvp
        // to positions and uTex to texture coordinates.
        return p
    }

    private fun shader(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        return s
    }

    /**
     * The buffer is direct and in native byte order, and is rewound to position 0 so
     * glVertexAttribPointer reads from the first float.
     */
    private fun floats(vararg v: Float): FloatBuffer =
        ByteBuffer.allocateDirect(v.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }
}
