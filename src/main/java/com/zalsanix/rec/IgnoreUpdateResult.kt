/*
 * Singleton UpdateChecker callback whose body discards both the info and the error.
 */
package com.zalsanix.rec

// 更新检查的回调：不做任何处理
internal object IgnoreUpdateResult : (UpdateChecker.UpdateInfo?, String?) -> Unit {
    override fun invoke(info: UpdateChecker.UpdateInfo?, error: String?) {}
}
