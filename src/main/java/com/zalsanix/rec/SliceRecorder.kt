package com.zalsanix.rec

/**
 * These are private to this file and unreadable elsewhere.
 */
private const val FOCUS_DIOPTER_FALLBACK = 0.4f

private const val MUXER_OUTPUT_MPEG_2_TS = 2
