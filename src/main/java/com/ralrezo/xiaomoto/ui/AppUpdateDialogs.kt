/*
 * Shows the app update flow as dialogs driven by the shared AppUpdateController.ui state: one
 * AlertDialog per UpdateUi case, and nothing when it is Idle. On first composition the host asks
 * the controller for its daily check. After that, every change of screen comes from ui being
 * replaced, which recomposes this host. Button and dismiss callbacks either call the controller or
 * write ui directly, so whatever value ui takes next decides the following dialog.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrezo.xiaomoto.core.AppRelease
import com.ralrezo.xiaomoto.net.AppUpdateController
import com.ralrezo.xiaomoto.net.UpdateUi

/**
 * Update flow host: renders the blocking dialogs for offer / progress /
 * permission / notice. It also drives the daily check on first composition.
 */
@Composable
fun AppUpdateHost() {
    val ctx = LocalContext.current
    val ui by AppUpdateController.ui.collectAsStateCompat()

    // Keyed on Unit, so maybeDaily runs once each time the host enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppUpdateController.maybeDaily(ctx) }

    // Binding ui to the local u lets each branch smart-cast it, because a delegated property
    // cannot be smart-cast.
    when (val u = ui) {
        UpdateUi.Idle -> Unit

        is UpdateUi.Offer -> {
            val r = u.release
            // Back or an outside tap still calls later() when r.force is set; a forced release
            // only loses the visible dismiss button.
            AlertDialog(
                onDismissRequest = { AppUpdateController.later() },
                title = { Text(AppRelease.updateAvailableLine(r.versionCode, AppUpdateController.installedVersion(ctx))) },
                text = { Text(r.notes.ifBlank { "有一个新版本可以安装。" }) },
                confirmButton = {
                    TextButton(onClick = { AppUpdateController.startDownload(ctx) }) {
                        Text("立即更新")
                    }
                },
                dismissButton = if (!r.force) {
                    { TextButton(onClick = { AppUpdateController.later() }) { Text("稍后再说") } }
                } else null,
            )
        }

        is UpdateUi.Progress -> {
            // The empty onDismissRequest and the lack of buttons mean the user cannot close this
            // dialog; it stays until the controller moves ui off Progress.
            AlertDialog(
                onDismissRequest = {},
                title = { Text("正在更新…") },
                text = {
                    Column {
                        LinearProgressIndicator(
                            progress = { u.fraction.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The clamp matches the bar, and toInt truncates, so a fraction of 0.456
                        // shows 45% and 1.3 shows 100%.
                        Text("${(u.fraction.coerceIn(0f, 1f) * 100).toInt()}%", Modifier.padding(top = 8.dp))
                    }
                },
                confirmButton = {},
            )
        }

        is UpdateUi.AllowInstall -> {
            // When the update is not forced, both dismissal paths set ui straight to Idle instead
            // of calling the controller. When it is forced, outside taps do nothing and only the
            // settings button remains.
            AlertDialog(
                onDismissRequest = {
                    if (!u.force) AppUpdateController.ui.value = UpdateUi.Idle
                },
                title = { Text("需要安装权限") },
                text = {
                    Text(
                        "请允许「小摩托」从应用内安装新版本。" +
                            "打开系统设置 → 安装未知应用 → 小摩托 → 允许。",
                    )
                },
                confirmButton = {
                    TextButton(onClick = { AppUpdateController.openInstallSettings(ctx) }) {
                        Text("去开启")
                    }
                },
                dismissButton = if (!u.force) {
                    { TextButton(onClick = { AppUpdateController.ui.value = UpdateUi.Idle }) { Text("取消") } }
                } else null,
            )
        }

        is UpdateUi.Notice -> {
            // Both ways of closing this dialog go through dismissNotice, so the controller decides
            // what the state becomes next.
            AlertDialog(
                onDismissRequest = { AppUpdateController.dismissNotice() },
                title = { Text("更新") },
                text = { Text(u.text) },
                confirmButton = {
                    TextButton(onClick = { AppUpdateController.dismissNotice() }) { Text("好的") }
                },
            )
        }
    }
}
