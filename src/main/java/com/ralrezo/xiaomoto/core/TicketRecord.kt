/*
 * Holds the fields recognised from one ticket; each field is null when it was not recognised.
 */
package com.ralrezo.xiaomoto.core

import java.time.Instant

data class TicketRecord(
    val location: String?,
    val happenedAt: Instant?,
    val violation: String?,
    val fineYuan: Int?,
    val penaltyPoints: Int?,
    /** 违法信息全文。 */
    val fullText: String = ""
) {
    /**
     * Each null part gets its own "not recognised" label, so the result always has two parts
     * joined by " · ".
     */
    fun penaltyLabel(): String =
        (fineYuan?.let { "罚款 $it 元" } ?: "未识别到罚款") +
            " · " +
            (penaltyPoints?.let { "记 $it 分" } ?: "未识别到记分")
}
