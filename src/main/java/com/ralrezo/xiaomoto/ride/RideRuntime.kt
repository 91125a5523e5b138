/*
 * Holds process-wide StateFlows written by the ride service and observed by the UI. The methods
 * below clear the card in activeAlert and cancel the notification with the same id.
 */
package com.ralrezo.xiaomoto.ride

import android.content.Context
import android.location.Location
import com.ralrezo.xiaomoto.XiaoMotoApp
import kotlinx.coroutines.flow.MutableStateFlow

// 骑行服务和界面之间的共享状态（同一进程内）
object RideRuntime {
    val riding = MutableStateFlow(false)
    val lastError = MutableStateFlow<String?>(null)
    val recent = MutableStateFlow<List<RideNotice>>(emptyList())

    /** 是否检测到中文语音：null=检测中 true=ok false=缺失 */
    val chineseTts = MutableStateFlow<Boolean?>(null)

    val lastLocation = MutableStateFlow<Location?>(null)

    /** 当前正在屏幕上显示的提醒卡片。 */
    val activeAlert = MutableStateFlow<ActiveAlert?>(null)

    /**
     * Clears only while this id is still showing, so a newer card is left in place.
     */
    fun dismiss(id: String) {
        if (activeAlert.value?.id == id) activeAlert.value = null
    }

    fun acknowledge(context: Context, id: String) {
        dismiss(id)
        RideService.cancelAlert(context, id)
    }

    fun mute(context: Context, pointId: String, id: String) {
        if (pointId.isNotEmpty()) runCatching { XiaoMotoApp.instance.settings.mute(pointId) }
        // Clears by either id or pointId, so any card for the muted point goes away.
        if (activeAlert.value?.id == id || activeAlert.value?.pointId == pointId) {
            activeAlert.value = null
        }
        // The notification is cancelled even when no card matched.
        RideService.cancelAlert(context, id)
    }
}
