/*
 * Builds the Chinese status texts shown after a sync succeeds or fails.
 */
package com.ralrezo.xiaomoto.core

object SyncNotice {
    const val noServer = "还没有服务器地址"
    const val noneNearby = "附近 15 公里内暂时没有点位，缩小地图可以看到其他地方的点。"

    fun nearbyLine(kilometers: Int): String = "附近 $kilometers 公里内暂时没有点位，缩小地图可以看到其他地方的点。"

    fun success(
        count: Int,
        nearbyCount: Int?,
        nearbyKilometers: Int = 15
    ): String {
        val base = "已更新，共 $count 个点位"
        // Only an explicit zero adds the nearby note; null or positive counts return the base text
        // alone.
        if (nearbyCount == 0) {
            val nearby = if (nearbyKilometers == 15) noneNearby else nearbyLine(nearbyKilometers)
            return "$base。$nearby"
        }
        return base
    }

    /**
     * A blank reason falls back to a default phrase.
     */
    fun failure(reason: String): String = "更新失败：${reason.trim().ifEmpty { "网络不通" }}"
}
