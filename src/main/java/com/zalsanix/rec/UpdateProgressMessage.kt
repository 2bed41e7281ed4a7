/*
 * Shows each reported percentage, for example 42, as "42%" in the dialog.
 */
package com.zalsanix.rec

import android.app.ProgressDialog

// 下载进度回传 → 更新对话框文字
internal class UpdateProgressMessage(private val pd: ProgressDialog) : (Int) -> Unit {
    override fun invoke(it: Int) {
        pd.setMessage("$it%")
    }
}
