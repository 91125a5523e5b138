/*
 * Describes one published build and checks it: isNewer compares integer version codes, the line
 * helpers build Chinese status text from them, and sha256Hex hashes a file or stream to lowercase
 * hex for comparison with the sha256 field.
 */
package com.ralrezo.xiaomoto.core

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

/** 发布版本信息 */
data class AppRelease(
    val versionCode: Int, val versionName: String, val notes: String,
    val url: String, val sha256: String, val size: Long, val force: Boolean,
) {
    companion object {
        /**
         * The comparison is strict, so equal codes are not newer: 12 against 12 gives false.
         */
        fun isNewer(remote: Int, local: Int) = remote > local
        fun currentVersionLine(code: Int) = "当前版本：第 $code 版"
        fun upToDateLine(code: Int) = "已是最新版本（第 $code 版）"
        fun updateAvailableLine(remote: Int, local: Int) = "有新版本：第 $remote 版（当前第 $local 版）"
        /**
         * The stream is closed by use even if hashing throws.
         */
        fun sha256Hex(file: File): String =
            FileInputStream(file).use { sha256Hex(it) }

        fun sha256Hex(input: InputStream): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(65536)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
