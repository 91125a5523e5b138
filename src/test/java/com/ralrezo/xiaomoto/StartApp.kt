package com.ralrezo.xiaomoto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.core.AmapRequest
import com.ralrezo.xiaomoto.net.AuthClient
import com.ralrezo.xiaomoto.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: boots the real app under Robolectric with the stand-in server of stubs/ and the
 * app's server address and Amap settings pointing at it, prints the first screen's texts and
 * writes a PNG of it (target/start.png). Not part of the test suite; run it as the README says.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        pointAtStandIns()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            println("== first screen ==")
            screenTexts(compose).forEach(::println)
            val png = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
            screenshot(png)
            println("== screenshot: $png ==")
        }
    }

    companion object {
        /** Points the created app at the stand-in server and the Amap Web service stand-in. */
        fun pointAtStandIns() {
            val app = XiaoMotoApp.instance
            app.getSharedPreferences("xiaomoto", Context.MODE_PRIVATE).edit()
                .putString("amap_base_url", StubServer.baseUrl)
                .putString("amap_web_key", StubServer.amapKey)
                .putString("amap_android_key", StubServer.amapKey)
                .commit()
            AmapRequest.host = StubServer.baseUrl
            app.settings.setCommunityBaseUrl(StubServer.baseUrl)
        }

        /** The app as a signed-in rider with accepted terms and a password finds it. */
        fun launchSignedIn(): ActivityScenario<MainActivity> {
            pointAtStandIns()
            val email = "rider${System.nanoTime()}@example.com"
            val terms = AuthClient.terms(StubServer.baseUrl).version
            XiaoMotoApp.instance.session.save(StubServer.readyToken(email), email, terms, hasPassword = true)
            return ActivityScenario.launch(MainActivity::class.java)
        }

        fun screenTexts(compose: ComposeTestRule): List<String> =
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

        /** Draws every shown window into one display-sized PNG, each placed by its gravity. */
        fun screenshot(file: File) {
            val global = Class.forName("android.view.WindowManagerGlobal")
            val instance = global.getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val views = global.getMethod("getWindowViews").invoke(instance) as List<View>
            val metrics = XiaoMotoApp.instance.resources.displayMetrics
            val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (view in views) {
                if (view.width == 0 || view.height == 0) continue
                val gravity = (view.layoutParams as? WindowManager.LayoutParams)?.gravity ?: Gravity.NO_GRAVITY
                val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                    Gravity.LEFT -> 0
                    Gravity.RIGHT -> bitmap.width - view.width
                    else -> (bitmap.width - view.width) / 2
                }
                val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.TOP -> 0
                    Gravity.BOTTOM -> bitmap.height - view.height
                    else -> (bitmap.height - view.height) / 2
                }
                canvas.save()
                canvas.translate(x.toFloat(), y.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
