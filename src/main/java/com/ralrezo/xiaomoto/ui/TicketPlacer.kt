/*
 * Geocodes each ticket record's location with the Amap key. Hits become points on the map; misses
 * are submitted or queued for review together with the image. A single notice is then chosen from
 * the placed count, the queued count and the last error.
 */
package com.ralrezo.xiaomoto.ui

import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PlacementStatus
import com.ralrezo.xiaomoto.core.QueryCleaner
import com.ralrezo.xiaomoto.core.Recog
import com.ralrezo.xiaomoto.core.TicketPoint
import com.ralrezo.xiaomoto.core.TicketRecord

/**
 * 罚单入图：高德定位命中即上图，未命中则送后台核对。
 *
 * 定位报 Key / 白名单 / 次数 相关错误时中止整批并返回已上图的罚点，
 * 其余单条失败不影响整批。
 */
object TicketPlacer {

    fun place(
        app: XiaoMotoApp,
        records: List<TicketRecord>,
        imageJpeg: ByteArray?,
    ): PlaceBatch {
        val key = app.settings.effectiveAmapKey()
        // A blank key returns before any lookup, so no uploads happen either.
        if (key.isBlank()) {
            return PlaceBatch(emptyList(), "还没有高德 Web 服务 Key。")
        }
        val placed = mutableListOf<EnforcementPoint>()
        var queued = 0
        var failure: String? = null
        for (rec in records) {
            val location = rec.location?.trim().orEmpty()
            // Records with a null or whitespace-only location are skipped and counted nowhere.
            if (location.isEmpty()) continue
            val hit = try {
                val fallback = rec.fullText.ifBlank { location }
                Recog.locate(location, fallback, key)
            } catch (e: Exception) {
                val msg = e.message.orEmpty()
                // The match is by substring of the message. The points placed so far are returned
                // with the raw message, and later records are never tried.
                if (msg.contains("Key") || msg.contains("白名单") || msg.contains("次数")) {
                    return PlaceBatch(placed, msg)
                }
                // Only the last such message is kept, and it shows only when nothing was queued.
                failure = msg.ifBlank { "搜索失败" }
                continue
            }
            // An infinite or NaN latitude is handled like a missing hit.
            if (hit == null || hit.latitude.isInfinite() || hit.latitude.isNaN()) {
                val query = QueryCleaner.parse(location)
                val point = TicketPoint.unmatched(location, query, rec.violation ?: "", rec.fineYuan, rec.penaltyPoints)
                    .copy(confidence = "none", ocrText = rec.fullText)
                app.uploads.submitOrQueue(point, imageJpeg)
                queued++
                continue
            }
            val point = TicketPoint.fromLocated(hit, rec)
            // 只有精确命中的结果才写进本地图库。
            if (hit.exact) app.points.upsert(point)
            // Inexact hits are still returned for display.
            placed += point
        }
        // For example, 3 placed and 1 queued gives the review prompt for 3 plus the not-found
        // text, while 0 placed, 0 queued and no failure gives the nothing-to-mark notice.
        val notice = when {
            placed.isNotEmpty() && queued > 0 ->
                PlacementStatus.reviewPrompt(placed.size) + "。" + PlacementStatus.notFound
            queued > 0 -> PlacementStatus.notFound
            failure != null -> failure
            placed.isEmpty() -> "没有可标注的地点"
            else -> PlacementStatus.reviewPrompt(placed.size)
        }
        return PlaceBatch(placed, notice)
    }
}
