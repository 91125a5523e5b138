package com.ralrezo.xiaomoto.net

import com.ralrezo.xiaomoto.core.EnforcementPoint

/** 一次同步拉回来的东西：现存点位 + 已删除点位的 ID + 服务端时间。 */
data class CommunitySync(
    val points: List<EnforcementPoint>,
    val removedIds: List<String>,
    val serverTime: String,
)
