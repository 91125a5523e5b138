package com.ralrezo.xiaomoto.core

import java.time.Instant

/** 罚单识别出的字段。 */
data class TicketFields(
    val location: String?,
    val happenedAt: Instant?,
    val violation: String?,
    val fineYuan: Int?,
    val penaltyPoints: Int?,
    val rawText: String,
    val records: List<TicketRecord> = emptyList(),
    val style: TicketStyle? = null
)
