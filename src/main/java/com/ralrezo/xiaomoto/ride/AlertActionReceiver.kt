/*
 * Handles broadcasts from notification buttons. It cancels the notification by tag and mutes the
 * point when the action is mute. It then clears the matching on-screen card in RideRuntime.
 */
package com.ralrezo.xiaomoto.ride

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralrezo.xiaomoto.XiaoMotoApp

// 通知里的按钮。锁屏可见的情况下，不点下面卡片、也能直接消掉或静音该点。
class AlertActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val pointId = intent.getStringExtra("pointId").orEmpty()
        val tag = intent.getStringExtra("tag").orEmpty()
        // An empty tag skips cancelling the notification.
        if (tag.isNotEmpty()) RideService.cancelAlert(context, tag)
        if (intent.action == RideService.ACTION_MUTE && pointId.isNotEmpty()) {
            // runCatching keeps a failing mute from stopping the card clearing below.
            runCatching { XiaoMotoApp.instance.settings.mute(pointId) }
        }
        // 同时清掉页面上已挂着的卡片。
        RideRuntime.activeAlert.value.let { current ->
            if (current != null && (current.id == tag ||
                    (intent.action == RideService.ACTION_MUTE && current.pointId == pointId))
            ) {
                // Any action clears the card whose id equals the tag; only mute also clears a card
                // for the same point under another id.
                RideRuntime.activeAlert.value = null
            }
        }
    }
}
