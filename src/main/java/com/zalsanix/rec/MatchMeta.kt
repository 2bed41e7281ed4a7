package com.zalsanix.rec

// 场地号、比赛编号与局数
internal data class MatchMeta(val court: Int, val matchNo: String, val game: Int)
