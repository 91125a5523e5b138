/*
 * Covers community data exchange through the stub server. This includes refreshing the community
 * point set, submitting a point with or without a framed, pixelated photo, and queuing a
 * submission on disk until a server address exists. It also checks mapping a frame drawn on a
 * letterboxed preview back to bitmap pixels. Submissions are verified by reading what the stub
 * server wrote to submissions.json and photos/ in its data directory. Native graphics mode makes
 * bitmaps real, so the uploaded photo can be inspected pixel by pixel.
 */
package com.ralrezo.xiaomoto.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.StubServer
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.SyncNotice
import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import org.json.JSONArray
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
class CommunityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance

    /**
     * A missing file means nothing has been submitted yet, giving an empty array.
     */
    private fun submissions(): JSONArray = File(StubServer.dataDir, "submissions.json").takeIf { it.exists() }
        ?.let { JSONArray(it.readText()) } ?: JSONArray()

    /**
     * Returns the first submission whose nested point has this name, or null when none does.
     */
    private fun submitted(name: String) = (0 until submissions().length()).map { submissions().getJSONObject(it) }
        .firstOrNull { it.getJSONObject("point").getString("name") == name }

    /** Waits for work on other threads, letting what they post to the main thread run. */
    private fun settle(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun refreshReplacesTheCommunitySetAndReportsFailure() {
        app.settings.setAmapPrivacyAgreed(true)
        // Seeds a community point that the server's set lacks, so a refresh that replaces the set,
        // rather than merging into it, drops it.
        app.points.applyCommunity(listOf(EnforcementPoint(id = "stale", name = "旧点")), emptyList())
        StartApp.launchSignedIn().use {
            compose.onNodeWithText(GeoStrings.refreshCommunity()).performClick()
            compose.waitUntil(60_000) { compose.onAllNodesWithText("已更新，共", substring = true).fetchSemanticsNodes().isNotEmpty() }
            val ids = app.points.community.value.map { it.id }
            compose.onNodeWithText("已更新，共 ${ids.size} 个点位", substring = true).assertExists()
            assertFalse("stale" in ids || "c-fj-0000" in ids)

            // Points the base URL at an address the test expects to fail. The second refresh must
            // show the failure notice and keep the previous community set unchanged.
            app.settings.setCommunityBaseUrl("http://127.0.0.1:9")
            compose.onNodeWithText(GeoStrings.refreshCommunity()).performClick()
            compose.waitUntil(60_000) { compose.onAllNodesWithText(SyncNotice.failure("网络不通")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(ids, app.points.community.value.map { it.id })
        }
    }

    @Test
    fun locationOnlyAndFramedPhotoUploads() = StartApp.launchSignedIn().use { scenario ->
        var done: String? = null
        val point = EnforcementPoint(id = "u1", name = "上传测试点", latitude = 26.05, longitude = 119.3)
        // Replaces the activity's content with the upload dialog alone; its result callback stores
        // the message in done.
        scenario.onActivity { it.setContent { XiaoMotoTheme { UploadDialog(point, {}) { text -> done = text } } } }
        compose.onNodeWithText("只提交位置").performClick()
        settle { done != null }
        assertEquals("已提交，等待审核。", done)
        assertFalse(submitted("上传测试点")!!.getBoolean("photo"))

        // A fine checkerboard: pixelated blocks turn the framed middle flat, the corners stay busy.
        val board = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888)
        // Squares of 4 pixels: pixel (5, 2) gives 5/4 + 2/4 = 1, odd, so white. The red channel
        // flips by 255 at every square edge.
        for (y in 0 until 160) for (x in 0 until 240) board.setPixel(x, y, if ((x / 4 + y / 4) % 2 == 0) Color.BLACK else Color.WHITE)
        val png = File(Files.createTempDirectory("photo").toFile(), "plate.png")
        png.outputStream().use { board.compress(Bitmap.CompressFormat.PNG, 100, it) }
        done = null
        point.name = "带照片的点"
        // The photo button starts an activity for result; answering it with the PNG's file URI
        // feeds the photo into the editor.
        fun pickPhoto() {
            compose.onNodeWithText("选照片并框住号牌").performClick()
            scenario.onActivity {
                val shadow = shadowOf(it)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
        }
        // 取消 in the editor sends nothing and brings the dialog back.
        pickPhoto()
        compose.onNodeWithText("取消").performClick()
        pickPhoto()
        // Drags from 30% to 70% of the preview on both axes over 600 ms, framing its middle.
        compose.onNodeWithContentDescription("待打码照片").performTouchInput {
            swipe(Offset(width * 0.3f, height * 0.3f), Offset(width * 0.7f, height * 0.7f), 600)
        }
        compose.onNodeWithText("打码保存").performClick()
        settle { done != null }
        val sent = submitted("带照片的点")!!
        assertTrue(sent.getBoolean("photo"))
        val photo = BitmapFactory.decodeFile(File(StubServer.dataDir, "photos/${sent.getString("id")}.jpg").path)
        // Counts the pixels in a 16×16 block at (x0, y0) whose red value differs from the
        // right-hand neighbour by more than 100, a measure of how much checkerboard survives
        // there.
        fun busy(x0: Int, y0: Int) = (y0 until y0 + 16).sumOf { y -> (x0 until x0 + 16).count { x ->
            abs(Color.red(photo.getPixel(x, y)) - Color.red(photo.getPixel(x + 1, y))) > 100 } }
        // Block (112, 72) spans 112–127 × 72–87, around the middle (120, 80) of the 240×160 image.
        // After pixelation it must be under a third as busy as the untouched corner block at (4,
        // 4).
        assertTrue(busy(112, 72) * 3 < busy(4, 4))
    }

    @Test
    fun withoutAServerTheSubmissionWaitsOnDiskUntilTheAddressIsSaved() = StartApp.launchSignedIn().use {
        app.settings.setCommunityBaseUrl("")
        // With no address, submitOrQueue reports false and leaves the point as a JSON file named
        // after its id.
        assertFalse(app.uploads.submitOrQueue(EnforcementPoint(id = "q1", name = "排队点", latitude = 26.1, longitude = 119.2), null))
        val queued = File(app.filesDir, "xiaomoto/uploads/q1.json")
        assertTrue(queued.exists())

        compose.onNodeWithText("设置").performClick()
        // Long-pressing the screen title, the first 设置 node, opens the server address editor; the
        // second 服务器地址 match is the one edited.
        compose.onAllNodesWithText("设置")[0].performTouchInput { longClick() }
        compose.onAllNodesWithText("服务器地址")[1].performTextReplacement(StubServer.baseUrl)
        compose.onNodeWithText("保存").performClick()
        // Saving the address must send the queued file, which is then gone from disk.
        settle { !queued.exists() }
        assertEquals("排队点", submitted("排队点")!!.getJSONObject("point").getString("name"))
    }

    @Test
    fun framesMapFromTheLetterboxedImageToBitmapPixels() {
        // A 200×100 bitmap fit into a 400×400 box is drawn 400×200, 100 px down.
        val mapped = ImageTools.mapRect(400, 400, 200, 100, RectF(0f, 50f, 200f, 200f))
        // The scale is 2 and the top offset 100, so (0, 50, 200, 200) becomes (0, −25, 100, 50),
        // with the top clamped to the bitmap edge at 0.
        assertEquals(RectF(0f, 0f, 100f, 50f), mapped)
    }
}
