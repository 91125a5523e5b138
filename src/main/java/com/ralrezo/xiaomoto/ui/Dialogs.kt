/*
 * Shows a dialog for creating or editing an enforcement point. It starts from a given
 * EnforcementPoint and hands a finished copy to onSave. Each editable field is copied into its own
 * remembered state, edited through text fields and a type dropdown, and combined back into a point
 * only when the save button is pressed. Cancelling or dismissing calls onDismiss and drops the
 * edits. Coordinates are shown but never edited.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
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
                    Text("类型：${type.label}")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // Lists every PointType in declaration order. Picking one sets type and closes
                    // the menu in the same click.
                    PointType.entries.forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.label) },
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
