/*
 * Queries the Amap web service by HTTP GET and turns its JSON replies into PlaceCandidate lists.
 * search and geocode each build a URL, fetch it through httpGet, read it with parse, then map each
 * row through candidate or geocodeCandidate, which drop rows lacking a usable location or name.
 * Network, HTTP-status and parse failures surface as AmapException. search also throws when the
 * body's status is not "1", while geocode returns an empty list instead. The object keeps no state
 * between calls.
 */
package com.ralrezo.xiaomoto.net

import com.ralrezo.xiaomoto.core.AmapRequest
import com.ralrezo.xiaomoto.core.PlaceCandidate

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AmapClient {
    fun search(
        key: String,
        keywords: String,
        city: String?,
        types: String?,
        limitToCity: Boolean = false,
    ): List<PlaceCandidate> {
        val trimmed = key.trim()
        // A blank key fails before any network call, and only the trimmed key is sent.
        if (trimmed.isEmpty()) throw AmapException("还没有高德 Web 服务 Key。")
        val url = AmapRequest.placeTextURL(trimmed, keywords, city, types, limitToCity)
        val body = httpGet(url)
        val json = parse(body)

        // HTTP success alone is not enough: the body's status must be "1", otherwise info and
        // infocode become a message through explain.
        if (json.optString("status") != "1") {
            throw AmapException(explain(json.optString("info"), json.optString("infocode")))
        }

        // A missing pois array counts as zero results, and rows that candidate rejects are
        // skipped, so the list can be shorter than the reply.
        val pois = json.optJSONArray("pois") ?: JSONArray()
        return (0 until pois.length()).mapNotNull { candidate(pois.getJSONObject(it)) }
    }

    /** 按地址做地理编码，结果按坐标去重。 */
    fun geocode(key: String, address: String, city: String? = null): List<PlaceCandidate> {
        val trimmed = key.trim()
        // Unlike search, a blank key or address gives no results instead of throwing.
        if (trimmed.isEmpty() || address.isBlank()) return emptyList()
        // The city parameter is added only for a non-blank city, so " 上海 " becomes "&city=" plus
        // the encoded "上海", while null or blank adds nothing.
        val cityPart = city?.trim().orEmpty().let { if (it.isEmpty()) "" else "&city=${encode(it)}" }
        val url = "${AmapRequest.host}/v3/geocode/geo?key=${encode(trimmed)}&address=${encode(address)}$cityPart"
        val json = parse(httpGet(url))
        if (json.optString("status") != "1") return emptyList()
        val arr = json.optJSONArray("geocodes") ?: return emptyList()
        // Results at the same GCJ point, for example 31.2,121.4 twice, collapse to the first one.
        return (0 until arr.length()).mapNotNull { geocodeCandidate(arr.getJSONObject(it)) }
            .distinctBy { "${it.gcjLatitude},${it.gcjLongitude}" }
    }

    private fun candidate(poi: JSONObject): PlaceCandidate? {
        val location = poi.optString("location")
        // location reads "longitude,latitude", so "121.4,31.2" gives lon 121.4 and lat 31.2. A
        // value without exactly one comma, or with a non-numeric part, drops the row.
        val parts = location.split(",")
        if (parts.size != 2) return null
        val lon = parts[0].toDoubleOrNull() ?: return null
        val lat = parts[1].toDoubleOrNull() ?: return null
        val name = poi.opt("name").asText().trim()
        if (name.isEmpty()) return null
        // A POI without an id gets a random UUID, so its id differs on every search. Coordinates
        // stay in GCJ-02 as returned.
        return PlaceCandidate(
            id = poi.opt("id").asText().ifBlank { UUID.randomUUID().toString() },
            name = name,
            address = poi.opt("address").asText(),
            province = poi.opt("pname").asText(),
            city = poi.opt("cityname").asText(),
            district = poi.opt("adname").asText(),
            typeCode = poi.opt("typecode").asText(),
            typeName = poi.opt("type").asText(),
            gcjLatitude = lat,
            gcjLongitude = lon,
        )
    }

    private fun geocodeCandidate(row: JSONObject): PlaceCandidate? {
        val location = row.optString("location")
        val parts = location.split(",")
        if (parts.size != 2) return null
        val lon = parts[0].toDoubleOrNull() ?: return null
        val lat = parts[1].toDoubleOrNull() ?: return null
        // The formatted address serves as both name and address, and rows without one are dropped.
        val name = row.opt("formatted_address").asText().trim()
        if (name.isEmpty()) return null
        // The id comes from the coordinates, so equal points get equal ids. Every geocode row gets
        // typeCode 190301, and level or "道路" as its type name.
        return PlaceCandidate(
            id = "geo-$lon,$lat",
            name = name,
            address = name,
            province = row.opt("province").asText(),
            city = row.opt("city").asText(),
            district = row.opt("district").asText(),
            typeCode = "190301",
            typeName = row.opt("level").asText().ifBlank { "道路" },
            gcjLatitude = lat,
            gcjLongitude = lon,
        )
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun httpGet(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // A connect or read that takes longer than 20 seconds ends up as an AmapException in the
        // catch below.
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("User-Agent", "XiaoMoto/1.0")
        return try {
            // errorStream may be null, which orEmpty turns into an empty body before the status
            // check throws.
            val stream = if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (connection.responseCode !in 200..299) {
                throw AmapException("搜索失败：HTTP ${connection.responseCode}")
            }
            body
        } catch (e: AmapException) {
            // Rethrown unchanged so the HTTP-status message is not rewrapped by the generic
            // handler.
            throw e
        } catch (e: Exception) {
            throw AmapException("搜索失败：${e.message ?: "网络错误"}")
        } finally {
            connection.disconnect()
        }
    }

    /** A body that is not JSON, such as a network's login page, fails like any other search error. */
    private fun parse(body: String): JSONObject = try {
        JSONObject(body)
    } catch (e: JSONException) {
        throw AmapException("搜索失败：返回内容无法解析")
    }

    /** 把高德返回的错误码转成提示文字。 */
    private fun explain(info: String, code: String): String = when (info) {
        "INVALID_USER_KEY" -> "高德 Key 无效。"
        "DAILY_QUERY_OVER_LIMIT" -> "高德 Key 今日调用次数已用完。"
        "USERKEY_PLAT_NOMATCH" -> "这个 Key 不是 Web 服务类型。请使用 Web 服务 Key，不要用 Android 或 iOS SDK Key。"
        "INVALID_USER_IP", "INVALID_USER_IP_ACCESS" ->
            "当前网络 IP 不在 Key 白名单。手机直连时要放行出口 IP，或暂时关闭 IP 限制。"
        else -> "高德没有返回结果（${info.ifBlank { code.ifBlank { "未知错误" } }}）。"
    }
}
