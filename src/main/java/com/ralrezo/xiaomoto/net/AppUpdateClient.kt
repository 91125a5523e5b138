/*
 * Checks a control-plane endpoint for the newest Android release, downloads that package into the
 * cache with progress reporting and a SHA-256 check, and opens the system installer on the result.
 * download takes the AppRelease that latest returns, and install takes the File that download
 * returns. Both network calls build their connection through open, and a 401 is reported to
 * ApiAuth before the call fails.
 */
package com.ralrezo.xiaomoto.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.ralrezo.xiaomoto.core.AppRelease
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 控制面 App 更新下载客户端。 */
object AppUpdateClient {
    /** 查询控制面最新版本；无可用版本时返回 null。 */
    fun latest(baseUrl: String): AppRelease? {
        val url = baseUrl.trimEnd('/') + "/v1/app/latest?platform=android"
        val conn = open(url)
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // The body is read before any status check; if the chosen stream is null, orEmpty
            // turns the body into "".
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code == 401) {
                ApiAuth.noteStatus(401)
                throw AppUpdateException("未登录")
            }
            // && binds tighter than ||, so this means a 404, or a 2xx with a blank body, and
            // either one counts as no release.
            if (code == 404 || code in 200..299 && body.isBlank()) return null
            if (code !in 200..299) throw AppUpdateException("检查更新失败")
            val json = JSONObject(body)
            // An object without versionCode also counts as no release; the other fields fall back
            // to the opt* defaults of "", 0 and false.
            if (!json.has("versionCode")) return null
            return AppRelease(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName"),
                notes = json.optString("notes"),
                url = json.optString("url"),
                sha256 = json.optString("sha256"),
                size = json.optLong("size"),
                force = json.optBoolean("force"),
            )
        } finally {
            conn.disconnect()
        }
    }

    /** 下载安装包到 cacheDir/updates/，校验 SHA-256，返回文件。onProgress 0..1。 */
    fun download(release: AppRelease, cacheDir: File, onProgress: (Float) -> Unit): File {
        // A hash is required because the integrity check below cannot run without one.
        if (release.url.isBlank() || release.sha256.isBlank()) throw AppUpdateException("下载失败")
        val dir = File(cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "xiaomoto-update.apk")
        // Bytes go to this .part file first, so out only ever receives a package whose hash has
        // passed.
        val tmp = File(dir, "xiaomoto-update.apk.part")
        val conn = open(release.url)
        try {
            val code = conn.responseCode
            if (code == 401) {
                ApiAuth.noteStatus(401)
                throw AppUpdateException("未登录")
            }
            if (code !in 200..299) throw AppUpdateException("下载失败")
            // Content-Length is preferred over release.size. If neither is positive, no progress
            // is reported until the final 1f. For example, 32768 bytes done of 65536 reports 0.5.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: release.size
            conn.inputStream.use { input ->
                tmp.outputStream().use { fos ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        fos.write(buf, 0, n)
                        done += n
                        // coerceIn caps progress at 1 when more bytes arrive than announced.
                        if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                    }
                }
            }
        } catch (e: AppUpdateException) {
            tmp.delete()
            throw e
        } catch (_: Exception) {
            // Any other failure, such as an I/O error or a timeout, loses its detail and becomes
            // the generic download error, after the partial file is removed.
            tmp.delete()
            throw AppUpdateException("下载失败")
        } finally {
            conn.disconnect()
        }
        // 完整性校验。
        val sum = AppRelease.sha256Hex(tmp)
        // Case is ignored, so uppercase hex in the release still matches.
        if (!sum.equals(release.sha256, ignoreCase = true)) {
            tmp.delete()
            throw AppUpdateException("安装包校验失败")
        }
        if (out.exists() && !out.delete()) throw AppUpdateException("下载失败")
        if (!tmp.renameTo(out)) {
            // If renaming fails, the code falls back to copying the file and then deleting the
            // .part file.
            tmp.copyTo(out, overwrite = true)
            tmp.delete()
        }
        onProgress(1f)
        return out
    }

    /** 以 FileProvider URI 拉起系统安装器。 */
    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets startActivity work when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // 显式授予给所有可解析安装意图的系统安装器包。
        val resInfos = context.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        // Read access is granted to each package that resolves the install intent.
        for (info in resInfos) {
            context.grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        context.startActivity(intent)
    }

    private fun open(url: String): HttpURLConnection {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is 20 s and the read timeout is 120 s.
            connectTimeout = 20_000
            readTimeout = 120_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "XiaoMoto/1.0")
        }
        // ApiAuth decorates the request here; the connection itself only opens when a caller reads
        // responseCode.
        ApiAuth.apply(conn)
        return conn
    }
}
