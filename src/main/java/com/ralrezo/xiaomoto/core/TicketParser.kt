/*
 * Turns OCR or SMS text of a traffic ticket into TicketFields holding one or more TicketRecord
 * entries. parse converts the text to half-width, removes spaces between Han characters, splits it
 * into trimmed non-empty lines and collects labelled key values. A 违法地点 value gives a single
 * DETAIL record. Otherwise the lines are grouped into blocks that each start at a violation title,
 * giving LIST records. Only when no block yields a fine or points does it fall back to Recog-based
 * SMS reading. Times are read and formatted in the Asia/Shanghai zone.
 */
package com.ralrezo.xiaomoto.core

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 纯 Kotlin 的交通罚单/短信识别键值（不依赖 Android）。
 */
object TicketParser {

    /**
     * The order here does not decide matching, because matchingLabel sorts these labels by length
     * before it tries them.
     */
    private val labels = listOf(
        "违法地点", "违法时间", "违法行为", "违法车辆",
        "号牌号码", "罚款金额", "记分", "罚款",
    )
    /**
     * Only these labels may take their value from the following line when nothing follows the
     * label on its own line.
     */
    private val valueLabels = setOf("违法地点", "违法时间", "违法行为")

    fun parse(text: String): TicketFields {
        // 去 OCR/短信中汉字间噪声空格：「南 省」→「南省」
        val normalized = collapseHanSpaces(TextNormalize.halfwidth(text))
            .replace("\r\n", "\n")

        val lines = normalized.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        val values = mutableMapOf<String, String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val label = matchingLabel(line)
            if (label != null) {
                val value = inlineValue(label, line)
                if (value.isNotEmpty()) {
                    // A label that appears again overwrites the earlier value, so the last
                    // occurrence wins.
                    values[label] = value
                } else if (label in valueLabels && i + 1 < lines.size) {
                    // The next line is used only if it is not itself a label, and i skips it so it
                    // is not scanned again as a key.
                    val nextLine = lines[i + 1]
                    if (matchingLabel(nextLine) == null) {
                        values[label] = nextLine
                        i += 1
                    }
                }
            }
            i += 1
        }

        // 整段拼成一行，供罚款/记分/时间查找
        val joinedLines = lines.joinToString(" ")
        // 带标签的详单：按键值生成一条记录
        var style: TicketStyle? = null
        // cleaned turns a blank location into null, so a 违法地点 label with no text falls through to
        // the list and SMS paths. Fine and points are searched in the whole joined text, not only
        // in labelled values.
        var records = values["违法地点"]?.cleaned()?.let { location ->
            style = TicketStyle.DETAIL
            listOf(
                TicketRecord(
                    location = location,
                    happenedAt = values["违法时间"]?.let(::parseDate),
                    violation = values["违法行为"]?.cleaned(),
                    fineYuan = parseFine(joinedLines),
                    penaltyPoints = parsePoints(joinedLines),
                    fullText = normalized.trim(),
                )
            )
        }

        // 无详单标签：按列表块拆分，否则按短信识别
        if (records == null) {
            // Blocks with neither a fine nor points are dropped, so a place line on its own
            // produces no record.
            val roadRecords = roadBlocks(lines).filter { it.fineYuan != null || it.penaltyPoints != null }
            val smsRecord = if (roadRecords.isEmpty()) smsRecord(normalized, joinedLines) else null
            if (roadRecords.isNotEmpty()) style = TicketStyle.LIST
            else if (smsRecord != null) style = TicketStyle.DETAIL
            // records can end up empty, and style then stays null.
            records = if (smsRecord != null && roadRecords.isEmpty()) listOf(smsRecord) else roadRecords
        }

        // The flat fields copy the first record and are all null when there are no records.
        val first = records.firstOrNull()
        return TicketFields(
            location = first?.location,
            happenedAt = first?.happenedAt,
            violation = first?.violation,
            fineYuan = first?.fineYuan,
            penaltyPoints = first?.penaltyPoints,
            rawText = normalized.trim(),
            records = records,
            style = style,
        )
    }

    private fun roadBlocks(lines: List<String>): List<TicketRecord> {
        val blocks = mutableListOf<MutableList<String>>()
        for (line in lines) {
            // Lines before the first violation title form a block of their own, because the first
            // line always opens a block.
            if (blocks.isEmpty() || isViolationTitle(line)) {
                blocks.add(mutableListOf(line))
            } else {
                blocks.last().add(line)
            }
        }
        val out = mutableListOf<TicketRecord>()
        for (block in blocks) {
            // 一块内可能有多个地点行，每个地点各出一条记录；去重后按原序输出。
            val places = block.mapNotNull(::placeLine).distinct()
            if (places.isEmpty()) continue
            val blockText = block.joinToString("\n")
            for (place in places) {
                out += TicketRecord(
                    location = place,
                    happenedAt = block.firstNotNullOfOrNull { parseDate(it) },
                    violation = block.firstNotNullOfOrNull { line ->
                        if (isViolationTitle(line)) line else null
                    },
                    fineYuan = parseFine(blockText),
                    penaltyPoints = parsePoints(blockText),
                    fullText = lines.joinToString("\n"),
                )
            }
        }
        return out
    }

    private fun smsRecord(normalized: String, joinedLines: String): TicketRecord? {
        // SMS parsing is attempted only when the text mentions 交警 or 12123.
        if (!normalized.contains("交警") && !normalized.contains("12123")) return null
        val recog = Recog.parse(normalized)
        // A location is accepted only when Recog found a stake, a glued item or a facility.
        if (recog.stakes.isEmpty() && recog.glued.isEmpty() && recog.facility == null) return null
        return TicketRecord(
            location = recog.norm,
            happenedAt = parseDate(joinedLines),
            violation = null,
            fineYuan = parseFine(joinedLines),
            penaltyPoints = parsePoints(joinedLines),
            fullText = normalized.trim(),
        )
    }

    /**
     * 桩号行，或含隧道/收费站/服务区等设施名的行，作为一条 location。
     */
    private fun placeLine(line: String): String? {
        stakeLine(line)?.let { return it }
        val s = line.trim()
        // Facility lines must be 4 to 40 characters long. Label lines are rejected even if they
        // name a facility.
        if (s.length !in 4..40) return null
        if (Regex("隧道|收费站|服务区|停车区|大桥|枢纽|互通").containsMatchIn(s).not()) return null
        if (matchingLabel(s) != null) return null
        return s
    }

    private fun stakeLine(line: String): String? {
        val s = line.trim()
        // A stake line starts with G or S plus 1 to 4 digits, in either case, and must also
        // contain 高速, 公里, 千米 or KM. For example, "G15高速K100" is accepted.
        if (Regex("""(?i)^[GS]\d{1,4}""").containsMatchIn(s).not()) return null
        if (Regex("""(?i)高速|公里|千米|KM""").containsMatchIn(s).not()) return null
        return s
    }

    private fun isViolationTitle(line: String): Boolean {
        // Label lines are never titles, even when they contain 驾驶 or 超速.
        if (matchingLabel(line) != null) return false
        return line.contains("禁令") || line.contains("驾驶") || line.contains("超速")
    }

    fun chinaZone(): ZoneId = ZoneId.of("Asia/Shanghai")

    fun formatWhen(instant: Instant): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(chinaZone()).format(instant)

    /** OCR 常见：汉字之间多打空格（「南 省」「分 析」）；不删英文词间空格 */
    private fun collapseHanSpaces(s: String): String =
        s.replace(Regex("(?<=[\\u4e00-\\u9fff])[ \\t]+(?=[\\u4e00-\\u9fff])"), "")

    private fun matchingLabel(line: String): String? {
        val s = line.trim()
        // 长标签优先匹配，避免「罚款」抢走「罚款金额：」的标签
        for (label in labels.sortedByDescending { it.length }) {
            if (s == label || s.startsWith(label)) {
                val rest = s.drop(label.length)
                // "罚款金额:200" matches through the colon. "罚款200元" matches 罚款 because a short label
                // is directly followed by a digit. "罚款通知" matches nothing.
                if (rest.isEmpty() || rest.startsWith(":") || rest.startsWith(" ") || rest.startsWith("\t")) {
                    return label
                }
                // 无分隔符时，短标签须紧跟数字才算键
                val next = rest.firstOrNull()
                val short = label == "罚款" || label == "记分" || label == "罚款金额"
                if (short && next != null && next.isDigit()) return label
            }
        }
        return null
    }

    private fun inlineValue(label: String, line: String): String {
        // The value starts after the first occurrence of the label, and leading ASCII colons and
        // whitespace are removed.
        val idx = line.indexOf(label)
        if (idx < 0) return ""
        var value = line.substring(idx + label.length)
        while (value.isNotEmpty() && (value[0] == ':' || value[0].isWhitespace())) {
            value = value.drop(1)
        }
        return value.trim()
    }

    private fun String?.cleaned(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * 罚款金额 N is tried first and needs no unit. Otherwise 罚款 N must be followed by 元, so "罚款200元"
     * gives 200.
     */
    private fun parseFine(text: String): Int? =
        firstInt(Regex("""罚款金额\s*:?\s*(\d+)"""), text)
            ?: firstInt(Regex("""罚款\s*:?\s*(\d+)\s*元"""), text)

    /** 记分：依次匹配「记分 N」「记 N 分」「扣 N 分」 */
    private fun parsePoints(text: String): Int? =
        firstInt(Regex("""记分\s*:?\s*(\d+)"""), text)
            ?: firstInt(Regex("""记\s*(\d+)\s*分"""), text)
            ?: firstInt(Regex("""扣\s*(\d+)\s*分"""), text)

    /** 兼容：yyyy-MM-dd HH:mm、yyyy 年 M 月 d 日 HH:mm，秒可选 */
    private fun parseDate(text: String): Instant? {
        // Year, month and day may be split by "-", "/", "." or 年/月 with an optional 日; seconds are
        // optional. An out-of-range month, day or hour is a misread and leaves the time null.
        val re = Regex("""(\d{4})[-/.年](\d{1,2})[-/.月](\d{1,2})日?\s*(\d{1,2}):(\d{2})(?::(\d{2}))?""")
        val m = re.find(text) ?: return null
        val (y, mo, d, h, mi) = m.destructured
        // When seconds are absent, group 6 is an empty string, toIntOrNull returns null and the
        // seconds become 0.
        val s = m.groupValues.getOrElse(6) { "0" }.toIntOrNull() ?: 0
        return try {
            ZonedDateTime.of(
                y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s, 0, chinaZone(),
            ).toInstant()
        } catch (_: DateTimeException) {
            // For example, a month of 13 makes ZonedDateTime.of throw, and the result is null.
            null
        }
    }

    /**
     * Only the first match is read. Digits too large for an Int give null, which lets the caller's
     * elvis chain try the next pattern.
     */
    private fun firstInt(re: Regex, text: String): Int? =
        re.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
}
