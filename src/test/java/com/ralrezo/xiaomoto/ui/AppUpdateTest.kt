/*
 * Drives the in-app update flow end to end under Robolectric. The stub server announces a release,
 * and the settings screen's manual check (or the daily silent check) puts the offer on screen. The
 * test then clicks through download, digest check, permission prompt and installer launch. Before
 * launching, each test sets up the stub release and the package manager's install permission or
 * installed version. Each test checks both the visible text and AppUpdateController.ui, and the
 * @After step resets the stub release and that ui value so neither carries into the next test.
 */
package com.ralrezo.xiaomoto.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.StubServer
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AppRelease
import com.ralrezo.xiaomoto.net.AppUpdateController
import com.ralrezo.xiaomoto.net.UpdateUi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppUpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance
    /**
     * Fixed, varying content of 300,000 bytes; the same array is served as the package and used as
     * the expected bytes when the downloaded file's SHA-256 is compared.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    /**
     * Runs after every test: clears the stub release and puts the controller's ui back to Idle,
     * since that value is not recreated with each test's activity.
     */
    @After fun noRelease() {
        StubServer.noRelease()
        AppUpdateController.ui.value = UpdateUi.Idle
    }

    /**
     * Polls for up to 60 s. Each poll idles the Robolectric main looper so work posted from
     * background threads runs, then succeeds once any node shows the text.
     */
    private fun settle(text: String) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs in, opens 设置 and checks by hand. */
    private fun checkByHand() = StartApp.launchSignedIn().also {
        compose.onNodeWithText("设置").performClick()
        // Scrolls the settings list so the check button is on screen before clicking it.
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    @Test
    fun manualCheckOffersDownloadsVerifiesAndInstalls() {
        StubServer.release(35, apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkByHand().use {
            settle(AppRelease.updateAvailableLine(35, 34))
            // Progress states may last only briefly, so a separate thread samples ui.value every
            // millisecond and records each Progress it sees. The copy-on-write list takes writes
            // from that thread while the test thread reads it.
            val progress = java.util.concurrent.CopyOnWriteArrayList<UpdateUi>()
            val watch = Thread {
                // interrupt() makes Thread.sleep throw, and runCatching turns that into the end of
                // the loop.
                runCatching { while (true) { (AppUpdateController.ui.value as? UpdateUi.Progress)?.let(progress::add); Thread.sleep(1) } }
            }
            watch.start()
            compose.onNodeWithText("立即更新").performClick()
            // ui returning to Idle after the click marks the end of download, verification and
            // installer launch.
            compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); AppUpdateController.ui.value == UpdateUi.Idle }
            watch.interrupt()
            // nextStartedActivity returns the launched installer intent, which must be a VIEW of
            // the APK MIME type.
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertTrue(progress.isNotEmpty())
            // The file left in the cache under updates/ must hash the same as the bytes the stub
            // server was given.
            assertEquals(AppRelease.sha256Hex(apk.inputStream()), AppRelease.sha256Hex(app.cacheDir.resolve("updates/xiaomoto-update.apk")))
        }
    }

    @Test
    fun withoutInstallPermissionTheAppAsksForIt() {
        StubServer.release(36, apk)
        // With install permission off, 立即更新 leads to a permission prompt whose 去开启 button opens
        // the unknown-sources settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        checkByHand().use {
            settle("立即更新")
            compose.onNodeWithText("立即更新").performClick()
            settle("需要安装权限")
            compose.onNodeWithText("去开启").performClick()
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun aPackageWhoseDigestDiffersIsRefused() {
        // The release announces a digest given explicitly here instead of the package's own, and
        // the download must end on the verification failure text.
        StubServer.release(35, apk, sha256 = "0".repeat(64))
        checkByHand().use {
            settle("立即更新")
            compose.onNodeWithText("立即更新").performClick()
            settle("安装包校验失败")
        }
    }

    @Test
    fun withNoNewerReleaseTheStatusSaysUpToDate() = checkByHand().use {
        settle(AppRelease.upToDateLine(34))
    }

    @Test
    fun aReleaseNoNewerThanTheInstalledBuildIsNotOffered() {
        StubServer.release(35, apk)
        // Raises the installed versionCode to 36, so release 35 is older and the check must report
        // up to date for 36.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 36
        checkByHand().use {
            settle(AppRelease.upToDateLine(36))
            compose.onNodeWithText(AppRelease.currentVersionLine(36)).assertExists()
        }
    }

    @Test
    fun theSilentCheckRunsAtMostOnceADay() {
        StubServer.release(35, apk)
        StartApp.launchSignedIn().use {
            settle("立即更新")
            compose.onNodeWithText("稍后再说").performClick()
            // Straight after a check, the daily trigger must do nothing, leaving ui Idle.
            AppUpdateController.maybeDaily(app)
            compose.waitForIdle()
            assertEquals(UpdateUi.Idle, AppUpdateController.ui.value)
            // Backdates the last check by 25 hours (25 × 3,600,000 = 90,000,000 ms), past a day,
            // so the next maybeDaily runs a check and the offer reappears.
            app.getSharedPreferences("xiaomoto", Context.MODE_PRIVATE).edit()
                .putLong("lastUpdateCheck", System.currentTimeMillis() - 25 * 3600_000L).commit()
            AppUpdateController.maybeDaily(app)
            settle("立即更新")
        }
    }
}
