package com.ralrezo.xiaomoto

import com.ralrezo.xiaomoto.net.AuthClient
import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/**
 * stubs/server.py (the app's server and the Amap Web service), started once per test JVM on a free
 * port with a fresh data folder, and stopped when the JVM exits.
 */
object StubServer {
    const val amapKey = "test-amap-key"

    /** The server's state folder: codes.json, release.json, terms.json and the rest. */
    val dataDir: File by lazy { Files.createTempDirectory("xiaomoto-stub").toFile() }

    private val port: Int by lazy { start() }

    val baseUrl: String get() = "http://127.0.0.1:$port"

    private fun start(): Int {
        val process = ProcessBuilder(
            "python3", "stubs/server.py", "--port", "0", "--data", dataDir.path, "--amap-key", amapKey,
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            dataDir.deleteRecursively()
        })
        val output = process.inputStream.bufferedReader()
        val first = output.readLine().orEmpty()
        val port = Regex("^listening on (\\d+)").find(first)?.groupValues?.get(1)?.toInt()
            ?: error("stubs/server.py did not start: $first ${output.readText()}")
        // Keeps reading what it prints (the codes it "sends"), so the pipe never fills.
        Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        return port
    }

    /** The one-time code the server last "sent" to email. */
    fun code(email: String): String =
        JSONObject(File(dataDir, "codes.json").readText()).getJSONObject(email.trim().lowercase()).getString("code")

    /** A new account signed in with its code: terms not accepted, no password. Returns its token. */
    fun signIn(email: String): String {
        AuthClient.requestCode(baseUrl, email)
        return AuthClient.signInWithCode(baseUrl, email, code(email)).token
    }

    /** A new account past both gates (terms accepted, password set). Returns its token. */
    fun readyToken(email: String, password: String = "password-123"): String {
        val token = signIn(email)
        AuthClient.acceptTerms(baseUrl, token, AuthClient.terms(baseUrl).version)
        AuthClient.setPassword(baseUrl, token, password)
        return token
    }

    /** Offers versionCode with the package apk; sha256, when given, replaces the true digest. */
    fun release(
        versionCode: Int,
        apk: ByteArray,
        versionName: String = "1.1",
        notes: String = "修复若干问题",
        force: Boolean = false,
        sha256: String? = null,
    ) {
        val name = "xiaomoto-$versionCode.apk"
        File(dataDir, name).writeBytes(apk)
        val json = JSONObject().put("versionCode", versionCode).put("versionName", versionName)
            .put("notes", notes).put("force", force).put("file", name)
        if (sha256 != null) json.put("sha256", sha256)
        File(dataDir, "release.json").writeText(json.toString())
    }

    /** No release on offer: the server answers "no update". */
    fun noRelease() {
        File(dataDir, "release.json").delete()
    }
}
