package com.ralrezo.xiaomoto.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.ralrezo.xiaomoto.XiaoMotoApp

internal suspend fun AwaitPointerEventScope.settingsGesture(
    app: XiaoMotoApp,
    serverField: MutableState<String>,
    showServer: MutableState<Boolean>,
) {
    // Already-consumed downs still count, so the gesture also fires over controls that handle
    // taps.
    awaitFirstDown(requireUnconsumed = false)
    // Only the 3-second timeout yields null, which opens the server dialog prefilled with the
    // current community URL; a lift or a cancellation (a drag, a consumed release) ends the wait.
    val ended = withTimeoutOrNull(3_000) { waitForUpOrCancellation(); true }
    if (ended == null) {
        serverField.value = app.settings.communityBaseUrl.value
        showServer.value = true
    }
}
