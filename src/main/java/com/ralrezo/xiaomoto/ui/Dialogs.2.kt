/*
 * Compose dialog code for enforcement points. The private pairs read and assign the value of
 * caller-owned MutableState holders for the editor's name, type, road, notes, fine, points,
 * violation and menu fields. DetailDialog shows one point read-only. It hands every button click
 * to the caller's lambdas and changes no state itself.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointType

/**
 * Each getter returns the holder's current value, and the matching setter assigns it. In Compose,
 * a write makes any composable that read that state recompose.
 */
private fun pointEditorDialogName(nameState: MutableState<String>): String = nameState.value

private fun setPointEditorDialogName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun pointEditorDialogType(typeState: MutableState<PointType>): PointType = typeState.value

private fun setPointEditorDialogType(typeState: MutableState<PointType>, value: PointType) {
    typeState.value = value
}

private fun pointEditorDialogRoadCode(roadCodeState: MutableState<String>): String = roadCodeState.value

private fun setPointEditorDialogRoadCode(roadCodeState: MutableState<String>, value: String) {
    roadCodeState.value = value
}

private fun pointEditorDialogRoadName(roadNameState: MutableState<String>): String = roadNameState.value

private fun setPointEditorDialogRoadName(roadNameState: MutableState<String>, value: String) {
    roadNameState.value = value
}

private fun pointEditorDialogNotes(notesState: MutableState<String>): String = notesState.value

private fun setPointEditorDialogNotes(notesState: MutableState<String>, value: String) {
    notesState.value = value
}

/**
 * Fine and points are kept as raw Strings here, unlike the nullable numbers DetailDialog reads
 * from EnforcementPoint.
 */
private fun pointEditorDialogFine(fineState: MutableState<String>): String = fineState.value

private fun setPointEditorDialogFine(fineState: MutableState<String>, value: String) {
    fineState.value = value
}

private fun pointEditorDialogPoints(pointsState: MutableState<String>): String = pointsState.value

private fun setPointEditorDialogPoints(pointsState: MutableState<String>, value: String) {
    pointsState.value = value
}

private fun pointEditorDialogViolation(violationState: MutableState<String>): String = violationState.value

private fun setPointEditorDialogViolation(violationState: MutableState<String>, value: String) {
    violationState.value = value
}

/**
 * The Boolean holder follows the same read and assign pattern as the String fields.
 */
private fun pointEditorDialogMenu(menuState: MutableState<Boolean>): Boolean = menuState.value

private fun setPointEditorDialogMenu(menuState: MutableState<Boolean>, value: Boolean) {
    menuState.value = value
}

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
