package com.zalsanix.rec

/** 录制参数 */
data class RecParams(
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 30,
    val bitrate: Int = 8_000_000,     // 目标码率 8Mbps
    val withAudio: Boolean = true,    // 默认录音
    val sliceSec: Int = DEFAULT_SLICE_SEC,            // 每段时长（秒）
    val sliceMb: Int = 100,           // 每段体积上限（MB）
    val rotationOffset: Int = 0,      // 录制旋转偏移
    val tsOutput: Boolean = false,    // 是否输出 .ts
    val autoRotate: Boolean = false,  // 按设备方向自动旋转
    val persistentRecorderSurface: Boolean = false,  // 重配时保留编码器输入 Surface（推流用）
)
