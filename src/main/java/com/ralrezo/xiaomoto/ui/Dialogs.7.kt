/*
 * Turns a captured JPEG into a community submission. The handler clears the dialog's blur source,
 * ignores a null capture and hands the bytes to a worker thread, which submits them with the
 * configured base URL and device id. Both outcomes are posted back to the main looper.
 */
package com.ralrezo.xiaomoto.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.net.CommunityClient

// Helpers for the upload dialog's blur source and message state, the handler that takes a
// captured JPEG, and the background submission that reports its result on the main thread.

private fun blurSourceValue(blurSource: MutableState<Bitmap?>) = blurSource.value

private fun blurSourceValue(blurSource: MutableState<Bitmap?>, bitmap: Bitmap?) {
    blurSource.value = bitmap
}

private var MutableState<Bitmap?>.blurSourceValue: Bitmap?
    get() = blurSourceValue(this)
    set(value) { blurSourceValue(this, value) }

private fun messageValue(message: MutableState<String>) = message.value

private fun messageValue(message: MutableState<String>, text: String) {
    message.value = text
}

private var MutableState<String>.messageValue: String
    get() = messageValue(this)
    set(value) { messageValue(this, value) }

private fun handleCapturedJpeg(
    app: XiaoMotoApp,
    point: EnforcementPoint,
    onDone: (String) -> Unit,
    blurSource: MutableState<Bitmap?>,
    message: MutableState<String>,
    jpeg: ByteArray?,
) {
    // Cleared before the null check, so the blur preview goes away even when the capture produced
    // no image.
    blurSource.blurSourceValue = null
    if (jpeg == null) return
    // Failures are written into the dialog message, while success text goes to onDone instead.
    send(app, point, jpeg, onDone) { message.messageValue = it }
}

private fun send(
    app: XiaoMotoApp,
    point: EnforcementPoint,
    jpeg: ByteArray,
    onDone: (String) -> Unit,
    onError: (String) -> Unit,
) {
    Thread {
        try {
            val data = CommunityClient.submit(
                app.settings.communityBaseUrl.value,
                app.settings.deviceId,
                point,
                jpeg,
            )
            val status = data.optString("status")
            // Posting to the main looper keeps the callbacks and Compose state writes off the
            // worker thread.
            Handler(Looper.getMainLooper()).post { notifySubmitted(onDone, status) }
        } catch (error: Exception) {
            Handler(Looper.getMainLooper()).post { notifyFailure(onError, error) }
        }
    }.start()
}

/**
 * A "pending" status gets a fixed text; any other status, such as "ok", is shown inside the
 * parentheses.
 */
private fun notifySubmitted(onDone: (String) -> Unit, status: String) {
    onDone(
        if (status == "pending") "已提交，等待审核。"
        else "已提交（$status）。",
    )
}

private fun notifyFailure(onError: (String) -> Unit, error: Exception) {
    // Falls back to a fixed text when the exception has no message.
    onError(error.message ?: "上传失败")
}
