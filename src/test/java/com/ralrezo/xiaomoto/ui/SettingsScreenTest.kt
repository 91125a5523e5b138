/*
 * Checks that the settings screen stores its choices: alert ring distances, muted points, the
 * long-press server address editor, and import and export of points as JSON or GPX. Storage is
 * verified by building a fresh SettingsStore over the same app, which reads what the screen saved
 * rather than its live state. pick answers file pickers and creators by handing the activity a
 * file URI for the intent it just started.
 */
package com.ralrezo.xiaomoto.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AlertDistance
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointCodec
import com.ralrezo.xiaomoto.data.SettingsStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance

    private fun openSettings(): ActivityScenario<MainActivity> =
        StartApp.launchSignedIn().also { compose.onNodeWithText("设置").performClick() }

    /** Answers the file picker or file creator the screen just started. */
    private fun pick(scenario: ActivityScenario<MainActivity>, file: File) = scenario.onActivity {
        val shadow = shadowOf(it)
        // nextStartedActivityForResult takes the latest picker launch. Answering with that same
        // intent routes the result to the screen's handler.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun distanceSlidersAreKeptAcrossRestarts() = openSettings().use {
        // Sliders are found by their SetProgress action; index 0 is the outer ring and index 1 the
        // inner.
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // The outer slider moves over stop indexes: 5 km is a stop.
        val fiveKm = AlertDistance.indexOf(5000.0).toFloat()
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(fiveKm) }
        // The inner slider takes metres directly.
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(800f) }
        compose.onNodeWithText("内圈 800 米").assertExists()
        // A new SettingsStore reads stored values, so these asserts check what was saved, not the
        // live flows.
        val reopened = SettingsStore(app)
        assertEquals(5000.0, reopened.outerMeters.value, 0.0)
        // The inner value gets 0.5 m of tolerance; the outer one must land exactly on the stop.
        assertEquals(800.0, reopened.innerMeters.value, 0.5)
        // The inner ring stays inside the outer one.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        // With the outer slider at its first stop, the stored inner distance must drop from 800 to
        // 250 m.
        assertEquals(250.0, SettingsStore(app).innerMeters.value, 0.0)
    }

    @Test
    fun mutedPointsAreCountedAndRestored() = openSettings().use {
        app.settings.mute("a")
        app.settings.mute("b")
        // The row text carries the muted count. Clicking it clears them all, and both the shown
        // count and the stored set drop to zero.
        compose.onNodeWithText("已关闭提醒的点位（2个）· 全部恢复").performScrollTo().performClick()
        compose.onNodeWithText("已关闭提醒的点位（0个）· 全部恢复").assertExists()
        assertTrue(SettingsStore(app).mutedIds.value.isEmpty())
    }

    @Test
    fun longPressOnTitleSavesTheServerAddress() = openSettings().use {
        // Long-pressing the title, the first 设置 node, opens the address editor; the second 服务器地址
        // match is the field edited.
        compose.onAllNodesWithText("设置")[0].performTouchInput { longClick() }
        compose.onAllNodesWithText("服务器地址")[1].performTextReplacement("http://127.0.0.1:9")
        compose.onNodeWithText("保存").performClick()
        compose.onNodeWithText("地址已保存。").performScrollTo().assertExists()
        assertEquals("http://127.0.0.1:9", SettingsStore(app).communityBaseUrl.value)
    }

    @Test
    fun importAndExportRoundTrip() = openSettings().use { scenario ->
        val dir = Files.createTempDirectory("io").toFile()
        val json = File(dir, "backup.json").apply {
            // The backup is written with the app's own encoder, so import reads the same format
            // the app writes.
            writeText(PointCodec.encodeJSON(listOf(EnforcementPoint(id = "j1", name = "甲收费站", latitude = 30.1, longitude = 120.1))))
        }
        compose.onNodeWithText("导入 JSON 备份或 GPX").performScrollTo().performClick()
        pick(scenario, json)
        compose.onNodeWithText("已导入 1 个点位。").performScrollTo().assertExists()

        val gpx = File(dir, "track.gpx").apply {
            writeText(PointCodec.encodeGPX(listOf(EnforcementPoint(id = "g1", name = "乙路段", latitude = 31.2, longitude = 121.3))))
        }
        compose.onNodeWithText("导入 JSON 备份或 GPX").performScrollTo().performClick()
        pick(scenario, gpx)
        // The GPX import adds to the JSON import rather than replacing it, keeping import order.
        assertEquals(listOf("j1", "g1"), app.points.local.value.map { it.id })

        val bad = File(dir, "bad.txt").apply { writeText("not a point file") }
        compose.onNodeWithText("导入 JSON 备份或 GPX").performScrollTo().performClick()
        // A file that is neither JSON nor GPX shows a failure message; the export below still
        // holds only the two earlier points.
        pick(scenario, bad)
        compose.onNodeWithText("导入失败", substring = true).performScrollTo().assertExists()

        val out = File(dir, "out.gpx")
        compose.onNodeWithText("导出 GPX").performScrollTo().performClick()
        // The file creator is answered the same way; export writes GPX to that URI, and the test
        // decodes it back.
        pick(scenario, out)
        compose.onNodeWithText("已导出。").performScrollTo().assertExists()
        assertEquals(listOf("甲收费站", "乙路段"), PointCodec.decodeGPX(out.readText()).map { it.name })
    }
}
