/*
 * Builds Intents for the system screens that affect whether the app keeps running in the
 * background, and holds the user-facing guide texts for those screens. Most methods return an
 * Intent for the caller to start. openStartupManager instead launches a screen itself and reports
 * whether it succeeded. isIgnoringBattery lets the caller check the battery-optimization state.
 */
package com.ralrezo.xiaomoto.oem

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

// 后台保活相关的系统设置跳转（电池优化、应用详情、华为/荣耀的启动管理），以及配套的引导文字。
object OemGuides {

    /** 请求系统"忽略电池优化"开关 */
    @SuppressLint("BatteryLife")
    fun batteryIntent(context: Context) = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
    ).apply { data = Uri.parse("package:${context.packageName}") }

    /**
     * Opens the system-wide list of battery-optimization exemptions, so unlike batteryIntent it
     * carries no package data.
     */
    fun batteryListIntent() = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    fun appDetails(context: Context) = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }

    /** 是否已在系统的"忽略电池优化"白名单中 */
    fun isIgnoringBattery(context: Context): Boolean {
        // The !! throws if the PowerManager service is unavailable instead of returning false.
        val pm = context.getSystemService(PowerManager::class.java)!!
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** 国产手机的"启动管理/自启动"页：要关掉自动管理 + 允许自启 + 允许关联/后台活动 */
    fun openStartupManager(context: Context): Boolean {
        // Tried in list order; the first component that starts wins, so earlier entries take
        // priority.
        val candidates = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity"),
            ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity"),
        )
        for (cn in candidates) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            val intent = Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity throws when the component is missing or not exported on this device;
            // the exception is swallowed and the next candidate is tried.
            try {
                context.startActivity(intent)
                return true
            } catch (_: Exception) {
                // try next
            }
        }
        // False means none of the candidates could be started.
        return false
    }

    /**
     * Compile-time constant texts shown to the user; each pair is joined into one string.
     */
    const val locationInstructions = "定位请选「始终允许」。路径：设置 → 应用和服务 → 权限 → 位置信息 → 小moto安全驾驶指南 → 始终允许。" +
        "只选「使用期间」时，锁屏后不会再算距离。"

    const val pureModeInstructions = "鸿蒙纯净模式会拦截侧载安装。安装时若提示风险，点开详情后选择仍要安装；" +
        "或到 设置 → 系统和更新 → 纯净模式 关闭后再装。"

    const val alertChannelInstructions = "请给「违法点提醒」打开「横幅通知」和「锁屏通知」。" +
        "没打开的话，锁屏时按钮不会直接出现。"

    const val fullScreenInstructions = "还要允许全屏通知，锁屏时才会直接弹出带「我知道了」和「不再提醒」的卡片。"

    const val startupInstructions = "没有自动打开手机管家。请手动进入：手机管家 → 应用启动管理（或 启动管理）→ 找到「小moto安全驾驶指南」→ 关闭自动管理，打开允许自启动、允许关联启动、允许后台活动。"
}
