/*
 * Shows a dialog for creating or editing an enforcement point. It starts from a given
 * EnforcementPoint and hands a finished copy to onSave. Each editable field is copied into its own
 * remembered state, edited through text fields and a type dropdown, and combined back into a point
 * only when the save button is pressed. Cancelling or dismissing calls onDismiss and drops the
 * edits. Coordinates are shown but never edited.
 */
package com.ralrezo.xiaomoto.ui

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AmapRequest
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.ParsedQuery
import com.ralrezo.xiaomoto.core.PlaceRanker
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
import com.ralrezo.xiaomoto.core.QueryCleaner
import com.ralrezo.xiaomoto.core.RankedPlace
import com.ralrezo.xiaomoto.core.TicketParser
import com.ralrezo.xiaomoto.core.TicketRecord
import com.ralrezo.xiaomoto.net.AmapClient
import com.ralrezo.xiaomoto.net.CommunityClient
import com.ralrezo.xiaomoto.ocr.ChineseOcr
import java.time.Instant
import java.util.UUID

private const val unrecognized = "不是交警12123违法截图，不予识别。"

@Composable
fun PointEditorDialog(
    initial: EnforcementPoint,
    onDismiss: () -> Unit,
    onSave: (EnforcementPoint) -> Unit,
) {
    // remember has no key here, so these values are read from initial only when the dialog enters
    // composition. If a different initial arrives while the dialog stays shown, the fields keep
    // their earlier values.
    var name by remember { mutableStateOf(initial.name) }
    var type by remember { mutableStateOf(initial.type) }
    var roadCode by remember { mutableStateOf(initial.roadCode) }
    var roadName by remember { mutableStateOf(initial.roadName) }
    var notes by remember { mutableStateOf(initial.notes) }
    // Fine and penalty points are held as text so the user can type freely. A null value becomes
    // an empty field, and fineYuan 200 shows as "200".
    var fine by remember { mutableStateOf(initial.fineYuan?.toString().orEmpty()) }
    var points by remember { mutableStateOf(initial.penaltyPoints?.toString().orEmpty()) }
    var violation by remember { mutableStateOf(initial.violation) }
    // Tracks whether the type dropdown is open. The type button opens it, and picking an entry or
    // dismissing the menu closes it.
    var menu by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.name.isBlank() && initial.id.isBlank()) "添加点位" else "编辑点位") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("名称 *") },
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { menu = true }) {
                    Text("类型：${type.title}")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Lists every PointType in declaration order. Picking one sets type and closes
                    // the menu in the same click.
                    PointType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.title) },
                            onClick = { type = t; menu = false },
                        )
                    }
                }
                OutlinedTextField(roadCode, { roadCode = it }, label = { Text("路线 / 路段编号") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(roadName, { roadName = it }, label = { Text("道路名称") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(notes, { notes = it }, label = { Text("备注") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(violation, { violation = it }, label = { Text("违法类型 (如闯红灯)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(fine, { fine = it }, label = { Text("罚款金额 (元)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(points, { points = it }, label = { Text("罚分") }, modifier = Modifier.fillMaxWidth())
                // Latitude and longitude come straight from initial and are shown to five
                // decimals, so 31.2 appears as "31.20000". Save copies them unchanged.
                Text("%.5f, %.5f".format(initial.latitude, initial.longitude))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (name.isBlank()) return@TextButton
                    val now = Instant.now()
                    onSave(
                        initial.copy(
                            id = initial.id.ifBlank { UUID.randomUUID().toString() },
                            name = name.trim(),
                            type = type,
                            roadCode = roadCode.trim(),
                            roadName = roadName.trim(),
                            notes = notes.trim(),
                            violation = violation.trim(),
                            fineYuan = fine.toIntOrNull(),
                            penaltyPoints = points.toIntOrNull(),
                            source = if (initial.id.isBlank()) PointSource.MANUAL else initial.source,
                            createdAt = if (initial.createdAt == Instant.EPOCH) now else initial.createdAt,
                            updatedAt = now,
                        ),
                    )
                },
            ) {
                // Pressing this does nothing while the name is blank. Otherwise the text fields
                // are trimmed, and a fine or points entry that does not parse, such as "12a",
                // becomes null. createdAt is set to now only when it still equals Instant.EPOCH,
                // while updatedAt is always set to now.
                Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/*
 * DetailDialog shows one point read-only. It hands every button click to the caller's lambdas and
 * changes no state itself.
 */
/**
 * The dialog takes its data only from point and its callbacks. Closing it, through outside taps,
 * back or the close button, always goes to onDismiss.
 */
@Composable
fun DetailDialog(
    point: EnforcementPoint,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onUpload: () -> Unit,
    onSaveLocal: () -> Unit
) {
    // The body drops null and blank entries before joining them with newlines. For example,
    // roadCode "G4" with a blank roadName gives "G4", and a null fineYuan leaves out the fine
    // line. An uploadSource of exactly "user_upload" adds the user-upload line.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row {
                // Community points can only be copied back to local storage
                if (!point.isCommunity) {
                    // Edit, upload and delete appear only for local points.
                    TextButton(onEdit) { Text("编辑") }
                    TextButton(onUpload) { Text("上报") }
                    TextButton(onDelete) { Text("删除") }
                } else {
                    // This is the only action offered for a community point.
                    TextButton(onSaveLocal) { Text("保存回本地") }
                }
            }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("关闭") }
        },
        title = { Text(point.name) },
        text = {
            Text(
                listOf(
                    point.type.title,
                    listOf(point.roadCode, point.roadName).filter { it.isNotBlank() }.joinToString(" "),
                    point.violation,
                    point.fineYuan?.let { "罚款 $it 元" },
                    point.penaltyPoints?.let { "记 $it 分" },
                    "来源 ${point.source.title}",
                    if (point.uploadSource == "user_upload") "用户上传" else null,
                    point.notes
                ).filter { !it.isNullOrBlank() }.joinToString("\n")
            )
        }
    )
}

/*
 * Shows a dialog where the user enters a place and an optional city, then looks it up off the main
 * thread. QueryCleaner parses the input, AmapClient.search is called with a type filter from
 * AmapRequest, geocode hits may be added in front, and PlaceRanker orders everything. The worker
 * thread and the UI share the busy, message and results state, and the worker only writes them
 * through posts to the main looper. Tapping a row turns the place into an EnforcementPoint for
 * onPick.
 */
// Searches AMap places on a background thread and lists the ranked results.
@Composable
fun SearchDialog(seed: String, onDismiss: () -> Unit, onPick: (EnforcementPoint) -> Unit) {
    val app = XiaoMotoApp.instance
    var keywords by remember { mutableStateOf(seed) }
    var city by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<RankedPlace>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var parsed by remember { mutableStateOf(QueryCleaner.parse(seed)) }
    // The lambda is remembered once per app, but keywords and city are delegated state, so each
    // call reads the current text rather than the values from the first composition.
    val search = remember(app) {
        {
            // Parsing happens on the calling thread before the worker starts, and busy is set here
            // so the progress bar appears at once.
            val query = QueryCleaner.parse(keywords)
            parsed = query
            busy = true
            message = null
            Thread {
                try {
                    val key = app.settings.effectiveAmapKey()
                    var found = AmapClient.search(
                        key,
                        query.keywords,
                        city,
                        AmapRequest.types(query)
                    )
                    // Geocode hits go before the search hits. If geocoding throws, the search list
                    // alone is kept, so a geocode failure never aborts the search.
                    if (QueryCleaner.needsRoadGeocode(query)) {
                        found = try {
                            AmapClient.geocode(key, QueryCleaner.locatePlan(query).geocodeAddress) + found
                        } catch (ignored: Throwable) {
                            found
                        }
                    }
                    // A blank or whitespace-only city is passed to the ranker as null instead of
                    // an empty string.
                    val ranked = PlaceRanker.rank(found, query, city.ifBlank { null })
                    // Compose state is written only inside this main-looper post, never from the
                    // worker thread directly.
                    Handler(Looper.getMainLooper()).post {
                        results = ranked
                        busy = false
                        if (ranked.isEmpty()) {
                            message = "没有结果"
                        } else if (ranked.first().score < 20) {
                            message = "匹配分偏低，请核对公路编号。"
                        }
                    }
                } catch (error: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        busy = false
                        message = error.message
                    }
                }
            }.start()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = search) { Text("搜索") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("高德地点") },
        text = {
            Column {
                OutlinedTextField(
                    value = keywords,
                    onValueChange = { keywords = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("地点") }
                )
                OutlinedTextField(
                    value = city,
                    onValueChange = { city = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("城市") }
                )
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                message?.let { Text(it) }
                LazyColumn(modifier = Modifier.height(240.dp)) {
                    // Rows are keyed by place.id, so each keeps its identity when a new result
                    // list arrives.
                    items(results, key = { it.place.id }) { ranked ->
                        val place = ranked.place
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The point comes from the query the list was searched
                                    // with. The dialog is not closed here; the field just takes
                                    // the picked name.
                                    onPick(ranked.toPoint(parsed))
                                    keywords = place.name
                                }
                                .padding(9.dp)
                        ) {
                            Text("${place.name} ${place.city}${place.district}${place.address}")
                            Text("${ranked.score}分 ${ranked.reasons.joinToString("；")}", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    )
}

/*
 * Converts a ranked search result into a new search-sourced enforcement point, deriving its type,
 * road code and road name by matching the parsed query against the place's own text.
 */
private fun RankedPlace.toPoint(query: ParsedQuery): EnforcementPoint {
    // Road codes come from the name, address and province, and the query's road code is kept only
    // if it is among them; otherwise the first found code is used, or an empty string.
    val codes = QueryCleaner.roadCodes("${place.name} ${place.address} ${place.province}")
    // One instant is shared, so updatedAt equals createdAt.
    val now = Instant.now()
    // Each call draws a random UUID, so converting the same place twice gives two distinct points.
    return EnforcementPoint(
        id = UUID.randomUUID().toString(),
        name = place.name,
        type = if (query.wantsToll || place.typeCode.startsWith("1802")) PointType.BANNED_TOLL else PointType.OTHER,
        roadCode = query.roadCode?.takeIf(codes::contains) ?: codes.firstOrNull() ?: "",
        roadName = query.roadName?.takeIf { (place.name + place.address).contains(it) } ?: "",
        notes = reasons.joinToString("；"),
        latitude = place.wgs84.latitude,
        longitude = place.wgs84.longitude,
        source = PointSource.SEARCH,
        province = place.province,
        city = place.city,
        updatedAt = now,
        createdAt = now,
    )
}

/*
 * Shows a Compose alert dialog whose button opens the system content picker for an image. The
 * chosen URI is decoded on the main thread, then OCR and JPEG encoding run on a plain background
 * thread, and the outcome is posted back to the main looper. The busy and error state values are
 * shared by the picker callback, the posted block and the dialog UI.
 */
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
                    val fields = TicketParser.parse(ocr)
                    // Valid only if OCR produced some text and the parser found at least one record.
                    if (ocr.isNotBlank() && fields.records.isNotEmpty()) onRecognized(fields.records, jpg)
                    else error = unrecognized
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

/*
 * Composes the upload flow for one enforcement point: a dialog that offers a location-only upload
 * or an image pick, and, once a picked image decodes, the blur editor in its place. The decoded
 * bitmap and the last error message are remembered Compose state. Both upload paths go through
 * send, whose error callback writes into that state so the dialog can show the message.
 */
// Upload dialog: either sends the point's location alone, or picks an image,
// lets the user blur it in an editor, and sends the result.
@Composable
fun UploadDialog(point: EnforcementPoint, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val app = XiaoMotoApp.instance
    val blurSource = remember { mutableStateOf<Bitmap?>(null) }
    var source by blurSource
    val message = remember { mutableStateOf("") }
    var error by message
    // A cancelled picker yields a null uri and changes nothing. A decode failure stores its
    // message and leaves source null, so the dialog stays up and shows the error.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        source = runCatching { ImageTools.decode(context, uri) }
            .onFailure { error = it.message.orEmpty() }
            .getOrNull()
    }
    // Copied into a local so the smart cast to non-null holds for the editor call.
    val selected = source
    if (selected != null) {
        BlurEditor(bitmap = selected) { jpeg ->
            handleCapturedJpeg(app, point, onDone, blurSource, message, jpeg)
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
                if (error.isNotEmpty()) Text(error)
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

/*
 * Turns a captured JPEG into a community submission. The handler clears the dialog's blur source,
 * ignores a null capture and hands the bytes to a worker thread, which submits them with the
 * configured base URL and device id. Both outcomes are posted back to the main looper.
 */
// The handler that takes a captured JPEG, and the background submission that reports its result
// on the main thread.

private fun handleCapturedJpeg(
    app: XiaoMotoApp,
    point: EnforcementPoint,
    onDone: (String) -> Unit,
    blurSource: MutableState<Bitmap?>,
    message: MutableState<String>,
    jpeg: ByteArray?,
) {
    // Cleared before the null check, so the blur preview goes away even when the capture produced
    // no image.
    blurSource.value = null
    if (jpeg == null) return
    // Failures are written into the dialog message, while success text goes to onDone instead.
    send(app, point, jpeg, onDone) { message.value = it }
}

private fun send(
    app: XiaoMotoApp,
    point: EnforcementPoint,
    jpeg: ByteArray?,
    onDone: (String) -> Unit,
    onError: (String) -> Unit,
) {
    Thread {
        try {
            val data = CommunityClient.submit(
                app.settings.communityBaseUrl.value,
                app.settings.deviceId,
                point,
                jpeg,
            )
            val status = data.optString("status")
            // Posting to the main looper keeps the callbacks and Compose state writes off the
            // worker thread.
            Handler(Looper.getMainLooper()).post { notifySubmitted(onDone, status) }
        } catch (error: Exception) {
            Handler(Looper.getMainLooper()).post { notifyFailure(onError, error) }
        }
    }.start()
}

/**
 * A "pending" status gets a fixed text; any other status, such as "ok", is shown inside the
 * parentheses.
 */
private fun notifySubmitted(onDone: (String) -> Unit, status: String) {
    onDone(
        if (status == "pending") "已提交，等待审核。"
        else "已提交（$status）。",
    )
}

private fun notifyFailure(onError: (String) -> Unit, error: Exception) {
    // Falls back to a fixed text when the exception has no message.
    onError(error.message ?: "上传失败")
}

/*
 * Shows a full-screen dialog where the user drags a rectangle over a photo, then hands that
 * rectangle to ImageTools to pixelate the region and encode JPEG bytes. The drag rectangle and the
 * laid-out image size live in remembered state: the gesture handler writes them, and the save
 * button reads both. Tapping save, cancel or dismiss reports exactly one result through onDone.
 */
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
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).padding(12.dp)) {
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
