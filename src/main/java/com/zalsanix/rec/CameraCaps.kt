/*
 * Queries the camera service once and caches what the first back-facing camera, or else the first
 * camera, can output. That covers video sizes that the first AVC encoder also accepts, JPEG sizes
 * and AE target frame-rate ranges. Callers check settings through the tolerant tests in Caps, and
 * dump formats the same cached data as one line. Any failure yields empty capabilities.
 */
package com.zalsanix.rec

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaCodecList
import android.util.Range
import kotlin.math.abs

/**
 * 相机能力查询：第一颗后置相机的视频输出尺寸（{@code getOutputSizes(MediaCodec)}，且硬件 avc 编码器支持）、
 * JPEG 输出尺寸与 AE 帧率区间。
 */
object CameraCaps {
    /**
     * A request of 1922x1080 matches a listed 1920x1080, and fps 30 fits a [15,30] range because
     * Range bounds are inclusive.
     */
    data class Caps(
        val videoSizes: Set<Pair<Int, Int>>,
        val jpegSizes: Set<Pair<Int, Int>>,
        val fpsRanges: List<Range<Int>>
    ) {
        /** 容差匹配：宽高各差 ≤2px */
        fun resSupported(w: Int, h: Int) = videoSizes.any { abs(it.first - w) <= 2 && abs(it.second - h) <= 2 }
        /** 帧率落在 AE 任一区间内 */
        fun fpsSupported(fps: Int) = fpsRanges.any { it.contains(fps) }
    }

    /**
     * Volatile so a cached result is seen across threads; if two first calls race, both query and
     * the later write wins.
     */
    @Volatile
    private var cache: Caps? = null

    /** 首次查询后缓存 */
    fun get(ctx: Context): Caps {
        cache?.let { return it }
        val mgr = ctx.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        val caps = if (mgr == null) Caps(emptySet(), emptySet(), emptyList()) else try {
            val ids = mgr.cameraIdList
            // 第一颗后置，无则第一颗任意
            val id = ids.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull()
            if (id == null) {
                Caps(emptySet(), emptySet(), emptyList())
            } else {
                val cc = mgr.getCameraCharacteristics(id)
                val smap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                // 视频档候选 ∩ 硬件编码器实支持
                val video = (smap?.getOutputSizes(MediaCodec::class.java)?.map { it.width to it.height }?.toSet() ?: emptySet())
                    .filter { encoderSupports(it.first, it.second) }.toSet()
                val jpeg = smap?.getOutputSizes(ImageFormat.JPEG)?.map { it.width to it.height }?.toSet() ?: emptySet()
                val fps = cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList() ?: emptyList()
                Caps(video, jpeg, fps)
            }
        } catch (t: Throwable) {
            App.logError("CameraCaps", t)
            Caps(emptySet(), emptySet(), emptyList())   // 查询失败=空能力
        }
        // Empty results from a missing service, no camera or an exception are cached too, so later
        // calls never retry.
        cache = caps
        return caps
    }

    /** 一行能力摘要 */
    fun dump(ctx: Context): String {
        val c = get(ctx)
        return "video=[${c.videoSizes.sortedByDescending { it.first * it.second }.joinToString(", ") { "${it.first}x${it.second}" }}] " +
            "fps=[${c.fpsRanges.joinToString(", ") { "${it.lower}-${it.upper}" }}]"
    }

    /** 首颗 avc 编码器是否支持该尺寸（查不到按支持） */
    private fun encoderSupports(w: Int, h: Int): Boolean = try {
        // Flag 0 lists regular codecs, and the first encoder that declares AVC is used. If there
        // is none, or its capabilities can't be read, every size counts as supported.
        val info = MediaCodecList(0).codecInfos.firstOrNull { ci ->
            ci.isEncoder && ci.supportedTypes.any { it.equals(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, true) }
        } ?: return true
        info.getCapabilitiesForType(android.media.MediaFormat.MIMETYPE_VIDEO_AVC)
            .videoCapabilities?.isSizeSupported(w, h) ?: true
    } catch (t: Throwable) { true }
}
