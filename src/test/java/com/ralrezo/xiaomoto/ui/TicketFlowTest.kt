/*
 * Robolectric UI tests that drive the violation-screenshot flow from the map tab through to what
 * the stub server records. picture draws text rows into a PNG file. recognise launches the
 * signed-in app, taps through to the image picker and answers the picker's pending request with
 * that file's URI. waitFor then polls the Compose tree until an expected text appears, and
 * submissions reads back every upload the stub server wrote to submissions.json. Native graphics
 * mode makes the Bitmap drawing and PNG compression produce real pixels for recognition to read.
 */
package com.ralrezo.xiaomoto.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.StubServer
import com.ralrezo.xiaomoto.XiaoMotoApp
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TicketFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A white PNG with one row a line; "label|value" rows have a grey label and a right-aligned value. */
    private fun picture(vararg rows: String): File {
        // Height grows with the row count, and baselines start at 120 and step by 120. For the six
        // ticket rows that gives a 920 px image whose last baseline, at 720, leaves 200 px below
        // it.
        val bitmap = Bitmap.createBitmap(1080, 200 + rows.size * 120, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 42f }
        // Copying paint keeps its anti-aliasing and text size, so the grey label paint differs
        // only in colour.
        val grey = Paint(paint).apply { color = Color.GRAY }
        rows.forEachIndexed { i, row ->
            val y = 120f + i * 120
            // A row without a bar gets an empty value. It is drawn whole in black from the left,
            // and drawing its empty value adds nothing.
            val value = row.substringAfter('|', "")
            canvas.drawText(row.substringBefore('|'), 60f, y, if (value.isEmpty()) paint else grey)
            // The value ends at x = 1020, leaving the same 60 px margin on the right as the labels
            // have on the left.
            canvas.drawText(value, 1020f - paint.measureText(value), y, paint)
        }
        // A fresh temporary directory for each picture keeps files from different tests apart.
        val file = File(Files.createTempDirectory("ticket").toFile(), "shot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** A 12123 violation detail screen. */
    private fun ticket(place: String) = picture(
        "违法详情", "违法时间：|2024-03-05 14:07", "违法地点：|$place",
        "违法行为：|驾驶摩托车违反禁令标志指示", "罚款金额：|200元", "记分：|3分",
    )

    /** From the map tab: 识别违法截图, 选择截图图片, and the system picker answered with png. */
    private fun recognise(png: File): ActivityScenario<MainActivity> {
        XiaoMotoApp.instance.settings.setAmapPrivacyAgreed(true)
        return StartApp.launchSignedIn().also { scenario ->
            compose.onNodeWithText(GeoStrings.matchTicket()).performClick()
            compose.onNodeWithText("选择截图图片").performClick()
            scenario.onActivity {
                val shadow = shadowOf(it)
                // The tap on the picker button must have started an activity for result.
                // Delivering RESULT_OK with the PNG's file URI stands for the user choosing it in
                // the system picker.
                val started = shadow.nextStartedActivityForResult
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
        }
    }

    /**
     * Passes once at least one node shows exactly this text. It fails after 60 000 ms, since
     * results appear only after recognition and lookup finish.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Gives an empty list until the stub server has written the file, and otherwise every recorded
     * upload in file order.
     */
    private fun submissions(): List<JSONObject> =
        File(StubServer.dataDir, "submissions.json").takeIf { it.exists() }
            ?.let { JSONArray(it.readText()) }?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()

    @Test
    fun detailScreenshotIsPlacedReviewedAndUploadedWithItsPhoto() = recognise(ticket("G15沈海高速K1960+000")).use {
        waitFor("请核对")
        compose.onNodeWithText("G15 K1960+000").assertExists()
        compose.onNodeWithText("罚款 200 元 · 记 3 分").assertExists()
        // Counting the uploads first lets drop(before).single() demand exactly one new upload from
        // this tap, whatever earlier tests left behind.
        val before = submissions().size
        compose.onNodeWithText(TicketText.uploadPlacedMarks()).performClick()
        waitFor("已标注并上传 1 个违法点")
        // After the upload the review prompt must be gone.
        assertTrue(compose.onAllNodesWithText("请核对").fetchSemanticsNodes().isEmpty())
        val sent = submissions().drop(before).single()
        val point = sent.getJSONObject("point")
        assertEquals("G15沈海高速K1960+000", point.getString("ocr_location"))
        assertEquals("驾驶摩托车违反禁令标志指示", point.getString("violation"))
        assertEquals(200, point.getInt("fine_yuan"))
        assertEquals(3, point.getInt("penalty_points"))
        // The latitude only has to match within 0.01.
        assertEquals(25.88, point.getDouble("latitude"), 0.01)
        assertTrue(sent.getBoolean("photo"))
    }

    @Test
    fun placeAmapCannotFindIsSentForReview() = recognise(ticket("杭州市西湖区文三路")).use {
        waitFor("高德没找到这个地点，已保存待后台核对")
        assertTrue(compose.onAllNodesWithText("请核对").fetchSemanticsNodes().isEmpty())
        // Takes the most recent upload; unlike the first test it does not count uploads
        // beforehand.
        val sent = submissions().last()
        assertEquals("杭州市西湖区文三路", sent.getJSONObject("point").getString("ocr_location"))
        assertFalse(sent.getJSONObject("point").getBoolean("located"))
        assertTrue(sent.getBoolean("photo"))
    }

    @Test
    fun otherPictureIsRefused() = recognise(picture("今天天气很好，我们去公园散步。")).use {
        // Only the refusal message is checked here; no submissions are inspected.
        waitFor("不是交警12123违法截图，不予识别。")
    }
}
