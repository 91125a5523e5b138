/*
 * Composes the upload flow for one enforcement point: a dialog that offers a location-only upload
 * or an image pick, and, once a picked image decodes, the blur editor in its place. The decoded
 * bitmap and the last error message are remembered Compose state. Both upload paths go through
 * send, whose error callback writes into that state so the dialog can show the message.
 */
package com.ralrezo.xiaomoto.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.EnforcementPoint

// Upload dialog: either sends the point's location alone, or picks an image,
// lets the user blur it in an editor, and sends the result.
@Composable
fun UploadDialog(point: EnforcementPoint, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val app = XiaoMotoApp.instance
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // A cancelled picker yields a null uri and changes nothing. A decode failure stores its
    // message and leaves source null, so the dialog stays up and shows the error.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        source = runCatching { ImageTools.decode(context, uri) }
            .onFailure { error = it.message }
            .getOrNull()
    }
    // Copied into a local so the smart cast to non-null holds for the editor call.
    val selected = source
    if (selected != null) {
        BlurEditor(bitmap = selected) { jpeg ->
            send(app, point, jpeg, onDone) { error = it }
        }
        // Returning here skips the dialog for as long as source holds a bitmap.
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("上传记录") },
        text = {
            Column {
                Text(point.name)
                Text("可以只上传位置，或先框住号牌再传照片。照片会重新压成 JPEG，不保留拍摄位置。上传后会公开。")
                error?.let { Text(it) }
            }
        },
        confirmButton = {
            Column(horizontalAlignment = Alignment.Start) {
                // Null in place of the JPEG bytes is the location-only path.
                TextButton(onClick = { send(app, point, null, onDone) { error = it } }) {
                    Text("只提交位置")
                }
                TextButton(onClick = { picker.launch("image/*") }) {
                    Text("选照片并框住号牌")
                }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } }
    )
}
