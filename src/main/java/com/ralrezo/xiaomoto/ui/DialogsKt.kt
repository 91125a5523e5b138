/*
 * Shows a full-screen dialog where the user drags a rectangle over a photo, then hands that
 * rectangle to ImageTools to pixelate the region and encode JPEG bytes. The drag rectangle and the
 * laid-out image size live in remembered state: the gesture handler writes them, and the save
 * button reads both. Tapping save, cancel or dismiss reports exactly one result through onDone.
 */
package com.ralrezo.xiaomoto.ui

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Dialog where the user frames a region of the photo; the framed area is pixelated
// and the result is returned as JPEG bytes (null when cancelled).
@Composable
private fun BlurEditor(bitmap: Bitmap, onDone: (ByteArray?) -> Unit) {
    // Holds the frame in the Image composable's own coordinates; it stays null until the first
    // drag starts.
    var drag by remember { mutableStateOf<RectF?>(null) }
    var start by remember { mutableStateOf(Offset.Zero) }
    // Holds the whole Image box size, including any letterbox area left by ContentScale.Fit, which
    // the save button passes into the mapping.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Dismissing with back or an outside tap reports null, the same as cancel.
    Dialog(onDismissRequest = { onDone(null) }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Text("用手指框住号牌。完成后照片会打码，并去掉位置信息。")
            Image(bitmap.asImageBitmap(), "待打码照片", Modifier.weight(1f).fillMaxWidth()
                .onSizeChanged { size = it }
                .pointerInput(bitmap) {
                    // Min/max keeps the rectangle's width positive for a drag in any direction,
                    // e.g. start (100,80) to finger (40,120) gives (40,80,100,120), 60 × 40.
                    detectDragGestures(
                        onDragStart = { start = it; drag = RectF(it.x, it.y, it.x, it.y) },
                        onDrag = { change, _ ->
                            val pos = change.position
                            drag = RectF(minOf(start.x, pos.x), minOf(start.y, pos.y), maxOf(start.x, pos.x), maxOf(start.y, pos.y))
                            change.consume()
                        }
                    )
                }, contentScale = ContentScale.Fit)
            Canvas(Modifier.fillMaxWidth().height(0.dp)) { }
            // These figures are in display pixels, not bitmap pixels.
            drag?.let { Text("已框选 ${it.width().toInt()} × ${it.height().toInt()}") }
            Row {
                Button({ onDone(null) }) { Text("取消") }
                Button({
                    val r = drag ?: return@Button
                    // Map the frame from the displayed image's coordinates to the bitmap's pixels
                    val mapped = ImageTools.mapRect(size.width, size.height, bitmap.width, bitmap.height, r)
                    // A mapped frame under 4 pixels wide or tall does nothing, and the dialog
                    // stays open.
                    if (mapped.width() >= 4 && mapped.height() >= 4) onDone(ImageTools.jpeg(ImageTools.pixelate(bitmap, mapped)))
                }, enabled = drag != null) { Text("打码保存") }
            }
        }
    }
}
