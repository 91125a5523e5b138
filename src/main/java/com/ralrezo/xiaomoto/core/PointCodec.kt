package com.ralrezo.xiaomoto.core

import java.io.StringReader
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.w3c.dom.Element
import org.xml.sax.InputSource

class PointCodecException(message: String) : Exception(message)

/** Instant as ISO-8601 text, e.g. "2024-05-01T08:00:00Z"; an offset such as "+08:00" is read too. */
object IsoInstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.ralrezo.xiaomoto.core.IsoInstant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Instant {
        val text = decoder.decodeString()
        return try {
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(text, Instant::from)
        } catch (e: DateTimeParseException) {
            throw SerializationException("bad time: $text")
        }
    }
}

/** Point files: the JSON backup (PointFile) and GPX 1.1 waypoints, plus merging by id. */
object PointCodec {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // GPX carries every value as text, and its <type> is free text in files from other apps:
    // quoted numbers/booleans are read, and an unknown type falls back to OTHER.
    private val gpxJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private const val GPX_NS = "http://www.topografix.com/GPX/1/1"
    private const val POINT_NS = "urn:com.ralrezo.xiaomoto:point"

    // Fields written as GPX's own wpt parts; the rest go into <extensions> under their SerialNames.
    private val gpxOwnFields = setOf("latitude", "longitude", "name", "notes", "type")

    fun encodeJSON(points: List<EnforcementPoint>): String =
        json.encodeToString(PointFile.serializer(), PointFile(points = points))

    fun decodeJSON(text: String): List<EnforcementPoint> = try {
        json.decodeFromString(PointFile.serializer(), text).points
    } catch (e: IllegalArgumentException) { // SerializationException is one
        throw PointCodecException("not a point file: ${e.message}")
    }

    fun encodeGPX(points: List<EnforcementPoint>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<gpx version=\"1.1\" creator=\"XiaoMoto\" xmlns=\"$GPX_NS\" xmlns:xm=\"$POINT_NS\">\n")
        for (p in points) {
            val fields = gpxJson.encodeToJsonElement(EnforcementPoint.serializer(), p).jsonObject
            append("  <wpt lat=\"${plain(p.latitude)}\" lon=\"${plain(p.longitude)}\">")
            append("<name>").append(escape(p.name)).append("</name>")
            if (p.notes.isNotEmpty()) append("<desc>").append(escape(p.notes)).append("</desc>")
            append("<type>").append(gpxJson.encodeToJsonElement(PointType.serializer(), p.type).jsonPrimitive.content).append("</type>")
            append("<extensions>")
            // Only non-default values are encoded, so nulls never reach here.
            for ((key, value) in fields) {
                if (key in gpxOwnFields) continue
                append("<xm:$key>").append(escape(value.jsonPrimitive.content)).append("</xm:$key>")
            }
            append("</extensions></wpt>\n")
        }
        append("</gpx>\n")
    }

    fun decodeGPX(text: String): List<EnforcementPoint> {
        val doc = try {
            DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(InputSource(StringReader(text)))
        } catch (e: Exception) {
            throw PointCodecException("not a GPX file: ${e.message}")
        }
        val wpts = doc.getElementsByTagNameNS("*", "wpt")
        return (0 until wpts.length).map { i ->
            val wpt = wpts.item(i) as Element
            val fields = mutableMapOf("latitude" to wpt.getAttribute("lat"), "longitude" to wpt.getAttribute("lon"))
            for (child in childElements(wpt)) when (child.localName) {
                "name" -> fields["name"] = child.textContent
                "desc" -> fields["notes"] = child.textContent
                "type" -> fields["type"] = child.textContent
                "extensions" -> childElements(child).forEach { fields[it.localName] = it.textContent }
            }
            val point = try {
                gpxJson.decodeFromJsonElement(EnforcementPoint.serializer(), JsonObject(fields.mapValues { JsonPrimitive(it.value) }))
            } catch (e: IllegalArgumentException) {
                throw PointCodecException("bad waypoint: ${e.message}")
            }
            // Waypoints from other apps carry no id; each becomes its own point.
            if (point.id.isEmpty()) point.copy(id = UUID.randomUUID().toString()) else point
        }
    }

    /**
     * existing with incoming laid over it: a known id is replaced in place unless the incoming
     * point is older (updatedAt), a new id is appended.
     */
    fun merging(existing: List<EnforcementPoint>, incoming: List<EnforcementPoint>): List<EnforcementPoint> {
        val result = existing.toMutableList()
        for (point in incoming) {
            val at = result.indexOfFirst { it.id == point.id }
            when {
                at < 0 -> result.add(point)
                !point.updatedAt.isBefore(result[at].updatedAt) -> result[at] = point
            }
        }
        return result
    }

    private fun childElements(parent: Element): List<Element> {
        val nodes = parent.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
    }

    // GPX wants plain decimals, never "1.0E-5".
    private fun plain(value: Double): String = value.toBigDecimal().toPlainString()

    // A raw \r would be read back as \n, so it is written as a character reference.
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;")
}
