package com.zalsanix.rec

/** 直播切片秒数。
 *  改小 = 延迟小、碎文件多；改大 = 反之。 */
internal const val DEFAULT_SLICE_SEC: Int = 2
