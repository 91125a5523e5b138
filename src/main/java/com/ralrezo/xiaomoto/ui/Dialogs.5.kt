/*
 * Shows a Compose alert dialog whose button opens the system content picker for an image. The
 * chosen URI is decoded on the main thread, then OCR and JPEG encoding run on a plain background
 * thread, and the outcome is posted back to the main looper. The busy and error state values are
 * shared by the picker callback, the posted block and the dialog UI.
 */
package com.ralrezo.xiaomoto.ui

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralrezo.xiaomoto.core.TicketParser
import com.ralrezo.xiaomoto.core.TicketRecord
import com.ralrezo.xiaomoto.ocr.ChineseOcr

// Ticket-recognition dialog: picks an image, runs OCR on it off the main thread and
// reports the parsed ticket records together with a JPEG copy of the image.
@Composable
fun TicketDialog(onDismiss: () -> Unit, onRecognized: (List<TicketRecord>, ByteArray?) -> Unit) {
    val ctx = LocalContext.current
    // Set true before decoding and cleared only on a decode failure or in the posted block, so the
    // buttons stay disabled and the dialog cannot be dismissed while recognition runs.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true; error = null
        // A decode failure ends the attempt before any thread starts, and a fixed message is used
        // when the exception has none.
        val bmp = runCatching { ImageTools.decode(ctx, uri) }.getOrElse {
            busy = false; error = it.message ?: "无法读取图片"; return@rememberLauncherForActivityResult
        }
        Thread {
            val text = runCatching { ChineseOcr.recognize(ctx.applicationContext, bmp) }
            // Wrapped apart from OCR, so an encoding failure only yields a null image and keeps
            // the recognized text.
            val jpg = runCatching { ImageTools.jpeg(bmp) }.getOrNull()
            // State and callbacks are touched only on the main looper, and the bitmap is recycled
            // there after both OCR and encoding have used it.
            Handler(Looper.getMainLooper()).post {
                busy = false
                bmp.recycle()
                text.onSuccess { ocr ->
                    val f = TicketParser.parse(ocr)
                    // Valid only if OCR produced some text and the parser found at least one record.
                    if (ocr.isNotBlank() && f.records.isNotEmpty()) onRecognized(f.records, jpg)
                    else error = "不是交警12123违法截图，不予识别。"
                }.onFailure { error = "识别失败，不予识别。" }
            }
        }.start()
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text("识别违法截图") },
        text = {
            Column {
                Text("只识别交警12123违法截图。")
                Button(
                    onClick = { picker.launch("image/*") },
                    modifier = Modifier.padding(top = 8.dp),
                    enabled = !busy,
                ) { Text("选择截图图片") }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                // The last error stays visible until the next pick clears it.
                error?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
    )
}
