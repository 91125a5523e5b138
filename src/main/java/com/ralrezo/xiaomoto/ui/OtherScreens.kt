/*
 * Builds the Compose screens for riding and settings. RideScreen reads ride state from RideRuntime
 * and checks permissions again after each permission answer and each resume. It steps the user
 * through location, background location and notification access before starting or stopping
 * RideService. ForegroundAlertOverlay shows AlertPromptScreen over the app while RideRuntime holds
 * an active alert, and sends acknowledge or mute back to RideRuntime. SettingsScreen edits
 * distances and muted points through XiaoMotoApp.instance settings, imports and exports point data
 * with document pickers, and runs account calls on plain threads that post their results back to
 * the main looper.
 */
package com.ralrezo.xiaomoto.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AlertDistance
import com.ralrezo.xiaomoto.core.AppRelease
import com.ralrezo.xiaomoto.net.AppUpdateController
import com.ralrezo.xiaomoto.net.AuthClient
import com.ralrezo.xiaomoto.oem.OemGuides
import com.ralrezo.xiaomoto.ride.ActiveAlert
import com.ralrezo.xiaomoto.ride.RideRuntime
import com.ralrezo.xiaomoto.ride.RideService
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/**
 * Ride control screen. It reads live ride state and refreshes its permission checks, and its
 * single button moves through the permission tiers one tap at a time until riding can start.
 */
@Composable
fun RideScreen() {
    val context = LocalContext.current
    // Each value is collected from a RideRuntime flow, so the screen recomposes when riding starts
    // or stops, an error is set, a notice is added or the voice check finishes.
    val riding by RideRuntime.riding.collectAsStateCompat()
    val error by RideRuntime.lastError.collectAsStateCompat()
    val recent by RideRuntime.recent.collectAsStateCompat()
    val tts by RideRuntime.chineseTts.collectAsStateCompat()

    // These checks are read again after each permission answer and each return to the foreground
    // (both bump `answered`), so returning from a permission dialog or the settings screen shows
    // the current state.
    var answered by remember { mutableIntStateOf(0) }
    // The effect runs on every resume. The empty onPauseOrDispose block is there only because the
    // API requires one.
    LifecycleResumeEffect(Unit) { answered++; onPauseOrDispose {} }
    // Keying on answered throws away the cached result, so the checks run again whenever the
    // counter moves instead of once for the life of the composition.
    val hasFine = remember(answered) { ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED }
    val hasBackground = remember(answered) { ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED }
    val hasNotification = remember(answered) {
        // Below API 33 notifications need no runtime permission, so that case counts as granted.
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }
    // This value only sets the battery button's label. onToggle asks OemGuides again at tap time
    // rather than trusting this cached value.
    val ignoringBattery = remember(answered) { OemGuides.isIgnoringBattery(context) }

    // Each answer makes the checks above read the permissions again; the user then taps the
    // button for the next tier.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { answered++ }
    val background = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { answered++ }
    val notification = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { answered++ }
    // These two flags open the dialogs declared after the Column. onToggle sets at most one of
    // them per tap.
    var popupsOff by remember { mutableStateOf(false) }
    var cannotFullScreen by remember { mutableStateOf(false) }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (riding) "正在用 GPS 监听前方点位" else "骑行提醒未开启", style = MaterialTheme.typography.titleMedium)
        Text("靠近时每个圈提醒一次。离开这段路之后，下次再靠近还会提醒。点「不再提醒」的点位不再出声。")
        // Only an explicit false shows the voice install hint. A null result is treated like true
        // and shows nothing.
        if (tts == false) {
            Card(Modifier.padding(top = 8.dp)) { VoiceInstallHintCard(Modifier.padding(12.dp)) }
        }

        // The checks run in order: stop if riding, otherwise fine location, then background
        // location, then start. Each tap advances only one tier. On a fresh install, the first tap
        // asks for fine and coarse location; after that grant, the second tap asks for background
        // location; the third tap starts the service. Android expects foreground location to be
        // granted before background location is requested on its own.
        fun onToggle() {
            when {
                riding -> RideService.stop(context)
                !hasFine -> location.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
                !hasBackground -> background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else -> {
                    // The notification request is launched, but the service starts on this same
                    // tap without waiting for the answer.
                    if (!hasNotification && Build.VERSION.SDK_INT >= 33) {
                        notification.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    // Both capabilities are read before start. The if-chain below then shows only
                    // one follow-up: the popup dialog first, otherwise the full-screen dialog,
                    // otherwise the battery optimization page. runCatching keeps a missing
                    // settings activity from crashing the tap.
                    RideService.prepareNotifications(context)
                    val canPopup = RideService.alertsAreProminent(context)
                    val canFull = RideService.canUseFullScreenIntent(context)
                    RideService.start(context)
                    if (!canPopup) popupsOff = true
                    else if (!canFull) cannotFullScreen = true
                    else if (!OemGuides.isIgnoringBattery(context)) runCatching { context.startActivity(OemGuides.batteryIntent(context)) }
                }
            }
        }
        // The local function is passed by reference, so it reads the permission values from the
        // current recomposition.
        Button(onClick = ::onToggle, modifier = Modifier.padding(top = 12.dp)) {
            Text(if (riding) "结束骑行" else "开始骑行")
        }
        Text(if (hasFine) "定位：已允许精确定位" else "定位：尚未允许")
        Text(if (hasBackground) "后台定位：已允许（请确认为始终允许）" else "后台定位：未允许。锁屏后需要「始终允许」。")
        Text(OemGuides.locationInstructions, style = MaterialTheme.typography.bodySmall)
        Text("华为和荣耀还要在应用启动管理里允许自启动和后台活动，否则锁屏后提醒会被关掉。", style = MaterialTheme.typography.bodySmall)
        Text(OemGuides.alertChannelInstructions, style = MaterialTheme.typography.bodySmall)
        // The same prepareNotifications call that onToggle makes before starting is run first,
        // then the alert settings page opens.
        Button(onClick = { RideService.prepareNotifications(context); RideService.openAlertSettings(context) }) { Text("打开通知设置") }
        // The full-screen notification hint and its button appear only on API 34 and above.
        if (Build.VERSION.SDK_INT >= 34) {
            Text(OemGuides.fullScreenInstructions, style = MaterialTheme.typography.bodySmall)
            Button(onClick = { RideService.openFullScreenSettings(context) }) { Text("打开全屏通知设置") }
        }
        Button(onClick = { context.startActivity(OemGuides.appDetails(context)) }) { Text("打开应用详情（HyperOS 后台权限）") }
        // If the battery intent fails to start with any exception, the list intent opens instead.
        // A failure of that second intent is not caught.
        Button(onClick = {
            try {
                context.startActivity(OemGuides.batteryIntent(context))
            } catch (e: Exception) {
                context.startActivity(OemGuides.batteryListIntent())
            }
        }) { Text(if (ignoringBattery) "电池优化已忽略" else "请求忽略电池优化") }
        // openStartupManager returns false when it could not open a page; the instructions are
        // then shown as a long toast instead.
        Button(onClick = {
            if (!OemGuides.openStartupManager(context)) {
                Toast.makeText(context, OemGuides.startupInstructions, Toast.LENGTH_LONG).show()
            }
        }) { Text("打开手机管家启动管理") }
        // A null error shows no line.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Text("最近提醒", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall)
        if (recent.isEmpty()) Text("还没有触发提醒")
        // Each notice time is shown in the device's default zone as hours, minutes and seconds.
        // For example, an instant at 02:05:09 UTC shows as 10:05:09 in a UTC+8 zone.
        recent.forEach { notice ->
            val time = notice.at.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
            Text("$time  ${notice.text}")
        }
    }

    // Both dialogs are declared outside the scrolling Column, so they appear above the screen
    // rather than inside the scroll.
    if (popupsOff) AlertDialog(
        onDismissRequest = { popupsOff = false },
        confirmButton = {
            TextButton(onClick = {
                popupsOff = false
                RideService.openAlertSettings(context)
            }) { Text("打开设置") }
        },
        dismissButton = { TextButton(onClick = { popupsOff = false }) { Text("知道了") } },
        title = { Text("没有权限自动打开弹窗") },
        text = { Text("荣耀/华为默认会关闭「锁屏通知」和「横幅通知」。没打开的话，锁屏时手机不会自动弹出提醒。") },
    )
    if (cannotFullScreen) AlertDialog(
        onDismissRequest = { cannotFullScreen = false },
        confirmButton = {
            TextButton(onClick = {
                cannotFullScreen = false
                RideService.openFullScreenSettings(context)
            }) { Text("打开设置") }
        },
        dismissButton = { TextButton(onClick = { cannotFullScreen = false }) { Text("知道了") } },
        title = { Text("锁屏弹窗需要额外授权") },
        text = { Text("先打开「允许全屏通知」，锁屏时才会直接弹出带「我知道了」和「不再提醒」的卡片。") },
    )
}

/**
 * Covers the whole window while RideRuntime has an active alert. With no alert it returns before
 * calling LocalContext or remember and draws nothing.
 */
@Composable
fun ForegroundAlertOverlay() {
    val alert by RideRuntime.activeAlert.collectAsStateCompat()
    val current = alert ?: return
    val context = LocalContext.current
    val source = remember { MutableInteractionSource() }
    // The translucent scrim has an empty clickable with no indication, so taps on it are used up
    // and never reach the screen beneath.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(
            interactionSource = source,
            indication = null,
        ) {},
        contentAlignment = Alignment.Center,
    ) {
        // Acknowledge passes only the alert id. Mute also passes the point id, so later alerts for
        // that point are silenced as well as this one.
        AlertPromptScreen(
            alert = current,
            onAck = { RideRuntime.acknowledge(context, current.id) },
            onMute = { RideRuntime.mute(context, current.pointId, current.id) },
        )
    }
}

/**
 * Stateless alert card: title, text and two buttons, with the actions supplied by the caller. Its
 * colors are fixed rather than taken from the theme, and its width is capped at 420dp on wide
 * screens.
 */
@Composable
fun AlertPromptScreen(alert: ActiveAlert, onAck: () -> Unit, onMute: () -> Unit) {
    Card(
        Modifier.padding(24.dp).widthIn(max = 420.dp).fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F4EE), contentColor = Color(0xFF1A1814)),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(alert.title, color = Color(0xFF1A1814), style = MaterialTheme.typography.headlineSmall)
            Text(alert.text, color = Color(0xFF1A1814), style = MaterialTheme.typography.bodyLarge)
            Button(onClick = onAck, modifier = Modifier.fillMaxWidth()) { Text("我知道了") }
            Button(
                onClick = onMute,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF8C2F2F), contentColor = Color.White),
            ) { Text("不再提醒") }
        }
    }
}

/**
 * Settings screen. It writes alert distances, muted points and the server address to app.settings,
 * moves point data through document pickers, and runs account calls that end by clearing
 * app.session or writing a message to feedback.
 */
@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val app = XiaoMotoApp.instance
    val outer by app.settings.outerMeters.collectAsStateCompat()
    val inner by app.settings.innerMeters.collectAsStateCompat()
    val updateStatus by AppUpdateController.settingsStatus.collectAsStateCompat()
    val muted by app.settings.mutedIds.collectAsStateCompat()
    val accountEmail by app.session.email.collectAsStateCompat()
    var showAddress by remember { mutableStateOf(false) }
    var addressDraft by remember { mutableStateOf("") }
    // feedback is the one status line that shows the result of import, export, address save,
    // password save and account deletion.
    var feedback by remember { mutableStateOf<String?>(null) }
    var showTerms by remember { mutableStateOf(false) }
    var termsText by remember { mutableStateOf("") }
    var pendingRemove by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    val hasPassword by app.session.hasPassword.collectAsStateCompat()
    var exportGpx by remember { mutableStateOf(false) }
    var exportCommunity by remember { mutableStateOf(false) }
    // The picked file's decoded point count, or the error, goes to the feedback line.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) feedback = runCatching {
            // A null stream from openInputStream throws at the non-null assertion, and runCatching
            // turns that into the failure message.
            val text = context.contentResolver.openInputStream(uri)!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
            "已导入 ${app.points.importText(text)} 个点位。"
        }.getOrElse { "导入失败：${it.message}" }
    }
    // The format and the community flag are read when the picker returns. The export buttons set
    // exportGpx just before launch so the callback writes the matching format.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        if (uri != null) feedback = runCatching {
            val text = if (exportGpx) app.points.exportGPX(exportCommunity) else app.points.exportJSON(exportCommunity)
            context.contentResolver.openOutputStream(uri)!!.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            "已导出。"
        }.getOrElse { "导出失败：${it.message}" }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "设置",
                // Long-pressing the title opens the server address dialog.
                Modifier.pointerInput(Unit) {
                    awaitEachGesture {
                        // requireUnconsumed = false lets the long press start even when another
                        // handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The result is null when the finger lifts or the gesture is cancelled
                        // before the long-press timeout, so a short tap leaves the dialog closed.
                        if (awaitLongPressOrCancellation(down.id) != null) {
                            // The draft starts from the current stored address each time the
                            // dialog opens.
                            addressDraft = app.settings.communityBaseUrl.value
                            showAddress = true
                        }
                    }
                },
                style = MaterialTheme.typography.titleLarge,
            )
            Text("提醒距离", style = MaterialTheme.typography.titleMedium)
            // The outer slider moves over positions in stops rather than over metres. With 5 stops
            // the range is 0 to 4 and steps is 3, because Slider counts only the positions between
            // the two ends. A drag value of 2.6 rounds to 3 and selects stops[3]. A setting is
            // written only when the selected stop differs from the current one.
            val stops = AlertDistance.outerStops
            Text("外圈 ${AlertDistance.format(outer)}")
            Slider(
                value = AlertDistance.indexOf(outer).toFloat(),
                onValueChange = { value ->
                    val selected = stops[value.roundToInt().coerceIn(0, stops.lastIndex)]
                    if (selected != outer) app.settings.outer = selected
                },
                valueRange = 0f..stops.lastIndex.toFloat(),
                steps = stops.size - 2,
            )
            Text("内圈 ${inner.toInt()} 米")
            // The inner slider is continuous from INNER_MIN to 2000 and writes on every change.
            // Its label shows the value truncated to whole metres.
            Slider(
                value = inner.toFloat(),
                onValueChange = { app.settings.inner = it },
                valueRange = AlertDistance.INNER_MIN.toFloat()..2000f,
            )
            Text("靠近时每个圈提醒一次。离开这段路之后，下次再靠近还会提醒。点「不再提醒」的点位不再出声。")
            // The count comes from the collected muted set, so it drops to zero after clearMuted
            // emits.
            TextButton(onClick = { app.settings.clearMuted() }) { Text("已关闭提醒的点位（${muted.size}个）· 全部恢复") }

            Text("点位数据", style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { importer.launch(arrayOf("*/*")) }) { Text("导入 JSON 备份或 GPX") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(exportCommunity, { exportCommunity = it })
                Text("导出时包含社区点位")
            }
            Row {
                TextButton(onClick = { exportGpx = false; exporter.launch("xiaomoto.json") }) { Text("导出 JSON") }
                TextButton(onClick = { exportGpx = true; exporter.launch("xiaomoto.gpx") }) { Text("导出 GPX") }
            }

            Text("账号", style = MaterialTheme.typography.titleMedium)
            // A blank email shows the logged-in text in its place.
            Text(accountEmail.ifBlank { "已登录" })
            TextButton(onClick = { showPassword = true }) { Text(if (hasPassword) "修改密码" else "设置密码") }
            // The terms are fetched on a plain thread. Any failure falls back to the bundled
            // asset. The text is posted to the main looper, so both state values change on the UI
            // thread.
            TextButton(onClick = {
                Thread {
                    val fetched = runCatching { AuthClient.terms(app.settings.communityBaseUrl.value).markdown }
                        .getOrElse { context.assets.open("legal/terms.md").bufferedReader(Charsets.UTF_8).use { it.readText() } }
                    Handler(Looper.getMainLooper()).post { termsText = fetched; showTerms = true }
                }.start()
            }) { Text("用户协议") }
            // The token and server are captured on the main thread before the thread starts. The
            // logout result is ignored, and the session is cleared afterwards either way. With no
            // token, it clears at once.
            TextButton(onClick = {
                val existing = app.session.token.value
                val server = app.settings.communityBaseUrl.value
                if (!existing.isNullOrBlank()) Thread {
                    runCatching { AuthClient.logout(server, existing) }
                    Handler(Looper.getMainLooper()).post { app.session.clear() }
                }.start() else app.session.clear()
            }) { Text("退出登录") }
            TextButton(onClick = { pendingRemove = true }) { Text("注销账号") }
            Button(onClick = { AppUpdateController.check(context, true) }) { Text("检查更新") }
            updateStatus?.let { Text(it) }
            feedback?.let { Text(it) }
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The version line is built from the installed version. It sits below the weighted
            // scrolling column, so it stays pinned at the bottom.
            Text(AppRelease.currentVersionLine(AppUpdateController.installedVersion(context)), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text("1.0", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }

    // Saving stores the address, then flushes pending uploads on a background thread and confirms
    // in the feedback line.
    if (showAddress) AlertDialog(
        onDismissRequest = { showAddress = false },
        confirmButton = {
            TextButton(onClick = {
                app.settings.setCommunityBaseUrl(addressDraft)
                Thread { app.uploads.flush() }.start()
                feedback = "地址已保存。"
                showAddress = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showAddress = false }) { Text("取消") } },
        title = { Text("服务器地址") },
        text = {
            OutlinedTextField(addressDraft, { addressDraft = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") })
        },
    )
    // The dialog has an empty confirm slot because PasswordForm submits itself. Its callback
    // closes the dialog, and only a true result writes the confirmation.
    if (showPassword) AlertDialog(
        onDismissRequest = { showPassword = false },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { showPassword = false }) { Text("关闭") } },
        title = { Text(if (hasPassword) "修改密码" else "设置密码") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                PasswordForm(false) { done -> showPassword = false; if (done) feedback = "密码已保存。" }
            }
        },
    )
    // Blank terms text shows a loading placeholder instead of an empty dialog.
    if (showTerms) TermsDialog(termsText.ifBlank { "正在加载协议…" }) { showTerms = false }
    // When there is a token, the session is cleared only after deleteAccount succeeds. A failure
    // puts the error message, or a default one, in the feedback line and keeps the user logged in.
    // With no token, it clears locally at once.
    if (pendingRemove) AlertDialog(
        onDismissRequest = { pendingRemove = false },
        confirmButton = {
            TextButton(onClick = {
                pendingRemove = false
                val existing = app.session.token.value
                val server = app.settings.communityBaseUrl.value
                if (existing.isNullOrBlank()) app.session.clear() else Thread {
                    runCatching { AuthClient.deleteAccount(server, existing) }.onSuccess {
                        Handler(Looper.getMainLooper()).post { app.session.clear() }
                    }.onFailure { error -> Handler(Looper.getMainLooper()).post { feedback = error.message ?: "注销失败" } }
                }.start()
            }) { Text("确认注销") }
        },
        dismissButton = { TextButton(onClick = { pendingRemove = false }) { Text("取消") } },
        title = { Text("注销账号") },
        text = { Text("账号、登录设备和协议确认记录会被删除。") },
    )
}
