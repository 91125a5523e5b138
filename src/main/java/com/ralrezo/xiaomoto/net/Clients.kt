/*
 * Talks to the app's server over HttpURLConnection. exchange makes one request with ApiAuth's
 * headers and returns the status and body as a Reply. AuthClient and CommunityClient each wrap it
 * in a private call that turns a blank base URL, I/O failures, non-2xx codes and unreadable bodies
 * into their own exception type with a message. Lenient org.json readers turn missing or null
 * fields into empty strings or nulls, and CommunityClient drops point records lacking an id or
 * coordinates.
 */
package com.ralrezo.xiaomoto.net

import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON null and arrays read as empty, while numbers and booleans become their text, so 12 reads as
 * "12" and true as "true".
 */
internal fun Any?.asText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is JSONArray -> ""
    else -> toString()
}

/**
 * optInt coerces numeric strings, so "3" gives 3, while a non-numeric string falls back to 0
 * rather than null.
 */
internal fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * A non-numeric string makes optDouble return NaN, which becomes null here, as does an infinite
 * value.
 */
internal fun JSONObject.optDoubleOrNull(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name).let { if (it.isInfinite() || it.isNaN()) null else it } else null

/** The status and body of one answer from the app's server. */
internal class Reply(val code: Int, val body: String) {
    /** The server's own "error" text, or fallback. */
    fun error(fallback: String): String =
        runCatching { JSONObject(body).optString("error") }.getOrNull()?.ifBlank { null } ?: fallback
}

/**
 * One request to the app's server through ApiAuth; an explicit token replaces the session's. A 401
 * goes to ApiAuth.noteStatus. Network failures are thrown as they are.
 */
internal fun exchange(
    method: String,
    baseUrl: String,
    path: String,
    token: String? = null,
    body: ByteArray? = null,
    contentType: String = "application/json; charset=utf-8",
): Reply {
    // Trailing slashes are stripped from the base, so a base ending in "/" and a path starting
    // with "/" join with a single slash.
    val conn = URL(baseUrl.trim().trimEnd('/') + path).openConnection() as HttpURLConnection
    try {
        conn.requestMethod = method
        conn.connectTimeout = 20_000
        conn.readTimeout = 30_000
        ApiAuth.apply(conn)
        // Set after ApiAuth.apply, so the explicit token replaces any Authorization header apply
        // set.
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            // The body length is known, so it is sent with a Content-Length and no internal
            // buffering.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        val code = conn.responseCode
        // Non-2xx replies are read from errorStream, which can be null; orEmpty then gives an
        // empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Every status is reported after the body is read, including 401.
        ApiAuth.noteStatus(code)
        return Reply(code, text)
    } finally {
        // The connection is released even when a request or read throws.
        conn.disconnect()
    }
}

/** 账号：验证码或密码登录、协议、密码、退出和注销。 */
object AuthClient {
    data class Me(
        val email: String,
        val termsVersion: String,
        val termsCurrent: String,
        val termsAccepted: Boolean,
        val hasPassword: Boolean,
    )

    data class Terms(val version: String, val markdown: String)

    data class Login(val token: String, val me: Me)

    /** 让服务器给这个邮箱发一次性验证码；返回这个账号是否已有密码。 */
    fun requestCode(baseUrl: String, email: String): Boolean =
        call("POST", baseUrl, "/v1/auth/code", null, JSONObject().put("email", email.trim()), "验证码发送失败")
            .optBoolean("hasPassword")

    /**
     * The code is trimmed, but the password below is sent exactly as typed; only the email is
     * trimmed.
     */
    fun signInWithCode(baseUrl: String, email: String, code: String): Login =
        login(baseUrl, JSONObject().put("email", email.trim()).put("code", code.trim()))

    fun signInWithPassword(baseUrl: String, email: String, password: String): Login =
        login(baseUrl, JSONObject().put("email", email.trim()).put("password", password))

    fun me(baseUrl: String, token: String): Me = readMe(call("GET", baseUrl, "/v1/me", token, null, "读取账号失败"))

    fun terms(baseUrl: String): Terms {
        val json = call("GET", baseUrl, "/v1/terms", null, null, "读取协议失败")
        val markdown = json.optString("markdown")
        /**
         * A 2xx reply without markdown still counts as a failure, tagged with code 200.
         */
        if (markdown.isBlank()) throw AuthException("读取协议失败", 200)
        return Terms(json.optString("version"), markdown)
    }

    fun acceptTerms(baseUrl: String, token: String, version: String): Me =
        readMe(call("POST", baseUrl, "/v1/me/terms", token, JSONObject().put("version", version), "确认协议失败"))

    fun setPassword(baseUrl: String, token: String, password: String) {
        call("POST", baseUrl, "/v1/me/password", token, JSONObject().put("password", password), "密码保存失败")
    }

    fun logout(baseUrl: String, token: String) {
        call("POST", baseUrl, "/v1/auth/logout", token, JSONObject(), "退出登录失败")
    }

    fun deleteAccount(baseUrl: String, token: String) {
        call("DELETE", baseUrl, "/v1/me", token, null, "注销失败")
    }

    private fun login(baseUrl: String, body: JSONObject): Login {
        val json = call("POST", baseUrl, "/v1/auth/login", null, body, "登录失败")
        val token = json.optString("token")
        // A 2xx reply without a token is a failure tagged 200.
        if (token.isBlank()) throw AuthException("登录失败", 200)
        return Login(token, readMe(json))
    }

    /**
     * Missing fields read as empty strings and false.
     */
    private fun readMe(json: JSONObject) = Me(
        email = json.opt("email").asText(),
        termsVersion = json.opt("termsVersion").asText(),
        termsCurrent = json.opt("termsCurrent").asText(),
        termsAccepted = json.optBoolean("termsAccepted"),
        hasPassword = json.optBoolean("hasPassword"),
    )

    private fun call(method: String, baseUrl: String, path: String, token: String?, body: JSONObject?, failure: String): JSONObject {
        // Code 0 here and for I/O failures marks a failure where no HTTP reply arrived.
        if (baseUrl.isBlank()) throw AuthException("还没有服务器地址", 0)
        val reply = try {
            exchange(method, baseUrl, path, token, body?.toString()?.toByteArray(Charsets.UTF_8))
        } catch (_: IOException) {
            throw AuthException("连不上服务器", 0)
        }
        // The server's error text is preferred over the per-call failure message.
        if (reply.code !in 200..299) throw AuthException(reply.error(failure), reply.code)
        // A blank body reads as "{}", so an empty 2xx reply such as one to logout counts as
        // success; unparsable JSON fails with the reply's code.
        return runCatching { JSONObject(reply.body.ifBlank { "{}" }) }.getOrElse { throw AuthException(failure, reply.code) }
    }
}

/** 社区点位：同步和上传。 */
object CommunityClient {
    /**
     * Fields still at their default values are written into the uploaded point JSON.
     */
    private val json = Json { encodeDefaults = true }

    fun sync(baseUrl: String): CommunitySync {
        val body = call(baseUrl) { exchange("GET", it, "/v1/community/points") }
        // Missing arrays read as empty, so a sparse reply yields no points and no removals.
        val points = body.optJSONArray("points") ?: JSONArray()
        val removed = body.optJSONArray("removed_ids") ?: JSONArray()
        return CommunitySync(
            points = (0 until points.length()).mapNotNull { points.optJSONObject(it)?.let(::point) },
            removedIds = (0 until removed.length()).map { removed.opt(it).asText() }.filter { it.isNotBlank() },
            serverTime = body.opt("server_time").asText(),
        )
    }

    /** 上传一个点位；jpeg 为 null 时只传位置。 */
    fun submit(baseUrl: String, deviceId: String, point: EnforcementPoint, jpeg: ByteArray?): JSONObject {
        // A fresh random boundary per request keeps the delimiter unlikely to appear inside the
        // JSON or the photo bytes.
        val boundary = "xiaomoto-" + UUID.randomUUID()
        val out = ByteArrayOutputStream()
        // Each part is "--boundary", its Content-Disposition, an optional Content-Type, a blank
        // line, the raw data and a closing CRLF.
        fun part(name: String, type: String?, filename: String?, data: ByteArray) {
            val head = StringBuilder("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"")
            if (filename != null) head.append("; filename=\"$filename\"")
            head.append("\r\n")
            if (type != null) head.append("Content-Type: $type\r\n")
            out.write(head.append("\r\n").toString().toByteArray(Charsets.UTF_8))
            out.write(data)
            out.write("\r\n".toByteArray())
        }
        part("device_id", null, null, deviceId.toByteArray(Charsets.UTF_8))
        part("point", "application/json; charset=utf-8", null, json.encodeToString(EnforcementPoint.serializer(), point).toByteArray(Charsets.UTF_8))
        if (jpeg != null) part("photo", "image/jpeg", "photo.jpg", jpeg)
        // The final delimiter carries a trailing "--" to end the multipart body.
        out.write("--$boundary--\r\n".toByteArray())
        return call(baseUrl) {
            exchange("POST", it, "/v1/community/submissions", body = out.toByteArray(), contentType = "multipart/form-data; boundary=$boundary")
        }
    }

    private fun call(baseUrl: String, send: (String) -> Reply): JSONObject {
        if (baseUrl.isBlank()) throw CommunityException("还没有服务器地址")
        val reply = try {
            send(baseUrl)
        } catch (_: UnknownHostException) {
            throw CommunityException("连不上服务器")
        } catch (_: SocketTimeoutException) {
            throw CommunityException("连接超时")
        } catch (_: IOException) {
            throw CommunityException("网络不通")
        }
        // A 401 gets a fixed sign-in message and ignores any server text.
        if (reply.code == 401) throw CommunityException("登录已失效，请重新登录")
        if (reply.code !in 200..299) throw CommunityException(reply.error("服务器出错（HTTP ${reply.code}）"))
        // Unlike AuthClient, a blank body fails here, because the reply must parse as a JSON
        // object.
        return runCatching { JSONObject(reply.body) }.getOrElse { throw CommunityException("服务器返回的数据看不懂") }
    }

    private fun point(o: JSONObject): EnforcementPoint? {
        // return null inside ifBlank leaves point itself, so a record with a blank id is dropped.
        val id = o.opt("id").asText().ifBlank { return null }
        val latitude = o.optDoubleOrNull("latitude") ?: return null
        val longitude = o.optDoubleOrNull("longitude") ?: return null
        fun text(name: String) = o.opt(name).asText()
        // A missing or unparsable time becomes the epoch instead of failing the record.
        fun time(name: String) = runCatching { Instant.parse(text(name)) }.getOrDefault(Instant.EPOCH)
        // Enums are matched by serial name, taking each constant's name from the descriptor at its
        // ordinal; unknown names fall back to OTHER and COMMUNITY, and is_community and located
        // default to true.
        return EnforcementPoint(
            id = id,
            name = text("name"),
            type = serialEnum(PointType.serializer().descriptor, PointType.entries, text("type")) ?: PointType.OTHER,
            roadCode = text("road_code"),
            roadName = text("road_name"),
            notes = text("notes"),
            latitude = latitude,
            longitude = longitude,
            fineYuan = o.optIntOrNull("fine_yuan"),
            penaltyPoints = o.optIntOrNull("penalty_points"),
            violation = text("violation"),
            source = serialEnum(PointSource.serializer().descriptor, PointSource.entries, text("source")) ?: PointSource.COMMUNITY,
            province = text("province"),
            city = text("city"),
            createdAt = time("created_at"),
            updatedAt = time("updated_at"),
            isCommunity = o.optBoolean("is_community", true),
            communitySourceCount = o.optIntOrNull("community_source_count"),
            ocrLocation = text("ocr_location"),
            amapName = text("amap_name"),
            located = o.optBoolean("located", true),
            endLatitude = o.optDoubleOrNull("end_latitude"),
            endLongitude = o.optDoubleOrNull("end_longitude"),
            stake = text("stake"),
            direction = text("direction"),
            confidence = text("confidence"),
            uploadSource = text("upload_source"),
            ocrText = text("ocr_text"),
            parsed = text("parsed"),
        )
    }

    /** The enum constant whose SerialName is name. */
    private fun <T : Enum<T>> serialEnum(descriptor: SerialDescriptor, entries: List<T>, name: String): T? =
        entries.firstOrNull { descriptor.getElementName(it.ordinal) == name }
}
