/*
 * Runs in-app updates as a small state machine published through ui, which the screen only reads.
 * A check fetches the latest release on the IO dispatcher and moves ui to Offer when its version
 * code is newer than the installed one. startDownload then goes from Offer through Progress either
 * straight to an install or to AllowInstall, which onHostResume finishes once the system
 * permission is on. Manual checks also write settingsStatus, while maybeDaily runs a silent check
 * only a day after the last recorded one. The running flag, guarded by gate, drops triggers while
 * a check is in flight.
 */
package com.ralrezo.xiaomoto.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AppRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 应用内更新的协调器。只在设置了社区服务器地址之后联网检查；静默检查最多每天一次，
 * 手动检查无条件执行。界面只读 [ui]，所有动作在这里推进状态机。
 */
object AppUpdateController {
    private const val PREFS = "xiaomoto"
    private const val KEY_LAST = "lastUpdateCheck"
    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Work resumes on the main thread after each withContext, so ui and settingsStatus are written
     * there; SupervisorJob keeps one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val gate = Any() // 检查在飞时合并重复触发
    private var running = false

    val ui = MutableStateFlow<UpdateUi>(UpdateUi.Idle)

    /** 手动检查给设置页用的内联状态行。 */
    val settingsStatus = MutableStateFlow<String?>(null)

    fun maybeDaily(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no stored time the default 0 makes the gap huge and the check runs; if the clock is
        // behind the stored time the gap is negative and the check is skipped.
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST, 0L) < DAY_MS) return
        check(context, manual = false)
    }

    fun check(context: Context, manual: Boolean) {
        // A second trigger during a check returns silently, so a manual check made while a silent
        // one is running shows no status line.
        synchronized(gate) {
            if (running) return
            running = true
        }
        val base = XiaoMotoApp.instance.settings.communityBaseUrl.value.trim().trimEnd('/')
        if (base.isEmpty()) {
            // The flag must be released on this early exit too, or every later check would be
            // dropped.
            synchronized(gate) { running = false }
            if (manual) settingsStatus.value = "还没有服务器地址"
            return
        }
        if (manual) settingsStatus.value = "正在检查更新…"
        val app = context.applicationContext
        scope.launch {
            try {
                // 网络请求离开主线程。
                val release = withContext(Dispatchers.IO) { AppUpdateClient.latest(base) }
                // The time is recorded only when latest returns without throwing, so a failed
                // fetch lets maybeDaily try again next time.
                rememberCheck(app)
                val current = installedVersion(app)
                // A null release and a release that is not newer end the same way; only a manual
                // check reports that the app is up to date.
                if (release != null && AppRelease.isNewer(release.versionCode, current)) {
                    if (manual) settingsStatus.value = AppRelease.updateAvailableLine(release.versionCode, current)
                    ui.value = UpdateUi.Offer(release)
                } else if (manual) {
                    settingsStatus.value = AppRelease.upToDateLine(current)
                }
            } catch (_: Exception) {
                // Silent checks swallow failures with no trace in the UI.
                if (manual) settingsStatus.value = "检查更新失败"
            } finally {
                // Runs on success, failure and cancellation alike.
                synchronized(gate) { running = false }
            }
        }
    }

    /** The running build's version code, as its package reports it. */
    fun installedVersion(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()

    /** 强制更新的弹窗不可关闭；其余情况收起弹窗。 */
    fun later() {
        val offer = ui.value as? UpdateUi.Offer ?: return
        // A forced offer stays on screen.
        if (offer.release.force) return
        ui.value = UpdateUi.Idle
    }

    fun dismissNotice() {
        // Only a notice is cleared, so calling this during a download or an offer does nothing.
        if (ui.value is UpdateUi.Notice) ui.value = UpdateUi.Idle
    }

    fun startDownload(context: Context) {
        val offer = ui.value as? UpdateUi.Offer ?: return
        val app = context.applicationContext
        val release = offer.release
        // Leaving Offer at once also makes a second tap return early at the cast above, so only
        // one download starts.
        ui.value = UpdateUi.Progress(0f)
        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    // The callback runs inside the IO block, and MutableStateFlow's value may be
                    // set from any thread.
                    AppUpdateClient.download(release, app.cacheDir) { p ->
                        ui.value = UpdateUi.Progress(p)
                    }
                }
                // Without permission the file and the force flag are kept in AllowInstall so
                // onHostResume can install after the user grants it.
                if (app.packageManager.canRequestPackageInstalls()) {
                    ui.value = UpdateUi.Idle
                    AppUpdateClient.install(app, file)
                } else {
                    ui.value = UpdateUi.AllowInstall(file, release.force)
                }
            } catch (e: Exception) {
                // The exception's own message is shown when it has one.
                ui.value = UpdateUi.Notice(e.message ?: "下载失败")
            }
        }
    }

    fun openInstallSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        // The caller may pass a non-activity context, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** 从系统「允许安装未知应用」页返回：刚好打开了允许开关就接着安装刚下好的包。 */
    fun onHostResume(context: Context) {
        val pending = ui.value as? UpdateUi.AllowInstall ?: return
        // If the user came back without enabling the switch, the state stays AllowInstall and the
        // next resume checks again.
        if (!context.packageManager.canRequestPackageInstalls()) return
        ui.value = UpdateUi.Idle
        AppUpdateClient.install(context, pending.file)
    }

    private fun rememberCheck(context: Context) {
        // apply writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST, System.currentTimeMillis()).apply()
    }
}
