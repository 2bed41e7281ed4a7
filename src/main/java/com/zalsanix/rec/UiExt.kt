/*
 * Two window helpers: enterFullscreen makes the activity draw edge to edge, hides the system bars
 * with swipe-to-reveal and, on API 28 and above, extends into short-edge cutouts. fitSystemBars
 * then keeps a view clear of those areas by adding the bar or cutout insets to its padding.
 */
package com.zalsanix.rec

import android.graphics.Rect
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** 沉浸式：隐藏状态栏/导航栏（滑动唤起），铺满刘海屏 */
fun AppCompatActivity.enterFullscreen() {
    androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
    val c = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
    c.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
    c.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    if (android.os.Build.VERSION.SDK_INT >= 28) {
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
}

/**
 * 收到 WindowInsets 后把 padding 抬到系统栏 + 刘海之上.
 */
fun View.fitSystemBars() {
    // Padding captured once so each inset dispatch adds to the original values and does not build
    // up.
    val base = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
    androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
        val sb = ins.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        val cut = ins.getInsets(androidx.core.view.WindowInsetsCompat.Type.displayCutout())
        // Each side takes the larger of bar and cutout inset, e.g. a 24 px top bar and an 80 px
        // cutout add 80.
        v.setPadding(
            base.left + maxOf(sb.left, cut.left),
            base.top + maxOf(sb.top, cut.top),
            base.right + maxOf(sb.right, cut.right),
            base.bottom + maxOf(sb.bottom, cut.bottom)
        )
        ins
    }
    // Asks for an inset pass now so padding applies even if insets were already dispatched.
    androidx.core.view.ViewCompat.requestApplyInsets(this)
}
