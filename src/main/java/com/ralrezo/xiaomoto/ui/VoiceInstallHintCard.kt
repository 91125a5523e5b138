/*
 * Explains that reminders can't be spoken without Chinese speech data and opens the system's TTS
 * data install screen.
 */
package com.ralrezo.xiaomoto.ui

import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 没有中文语音时的提示：说明原因，并打开系统的语音数据安装。 */
@Composable
fun VoiceInstallHintCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("没有检测到中文语音", style = MaterialTheme.typography.titleSmall)
        Text("手机的语音引擎缺少中文语音包，提醒只会弹通知、不会出声。安装中文语音数据后重新开始骑行。")
        Button(onClick = {
            runCatching {
                // runCatching swallows the exception startActivity throws when nothing handles the
                // install intent; NEW_TASK lets the start work from a non-Activity context.
                context.startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }) { Text("安装中文语音") }
    }
}
