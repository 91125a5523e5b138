/*
 * Stamps outgoing connections with build number, user agent and, when a non-blank session token
 * can be read, a bearer token. Call apply before connecting; noteStatus clears the session on 401.
 */
package com.ralrezo.xiaomoto.net

import com.ralrezo.xiaomoto.XiaoMotoApp

import java.net.HttpURLConnection

/** 请求共用的身份头。 */
object ApiAuth {
    fun apply(connection: HttpURLConnection) {
        connection.setRequestProperty("X-App-Build", AppUpdateController.installedVersion(XiaoMotoApp.instance).toString())
        connection.setRequestProperty("User-Agent", "XiaoMoto/1.0")
        val token = runCatching { XiaoMotoApp.instance.session.token.value }.getOrNull()
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
    }

    /** 收到 401 时清掉本地会话。 */
    fun noteStatus(code: Int) {
        if (code == 401) runCatching { XiaoMotoApp.instance.session.clear() }
    }
}
