/*
 * Drives the app under Robolectric with Compose. Tests launch it signed in, grant permissions
 * through shadows and build RideService directly. They then feed it simulated GPS fixes and read
 * the results from RideRuntime, the shadow TextToSpeech, posted notifications and the screen.
 * RideRuntime holds process-wide state, so reset clears it before each test. seconds is a
 * per-instance clock that fix advances, so each fix is newer than the last. The flows covered are
 * tiered permission and start/stop, per-ring alerts with muting, a segment card that lasts to the
 * segment's end, and the settings pages the ride tab opens.
 */
package com.ralrezo.xiaomoto.ride

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.CoordinateConverter
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.GeoMath
import com.ralrezo.xiaomoto.core.PointType
import com.ralrezo.xiaomoto.ui.MainActivity
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance
    private val shadowApp get() = shadowOf(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Only the alerts channel counts, read by each notification's title extra.
     */
    private fun alertTitles() = notifications.allNotifications.filter { it.channelId == "alerts" }.map { it.extras.getString("android.title") }

    @Before
    fun reset() {
        // Without this, riding, alert or error state left by an earlier test would show on the
        // next test's screen.
        RideRuntime.riding.value = false
        RideRuntime.activeAlert.value = null
        RideRuntime.recent.value = emptyList()
        RideRuntime.lastError.value = null
    }

    /** The system's answer to the last permission request: all granted. */
    private fun grantRequested(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        // Reads what the activity last asked for, grants it on the application shadow and delivers
        // the result. The all-zero IntArray is PERMISSION_GRANTED for every entry.
        val request = shadowOf(it).lastRequestedPermission
        shadowApp.grantPermissions(*request.requestedPermissions)
        it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    private var seconds = 0L

    /** A GPS fix at `at`, 2 s after the last (the service asks for one a second at most); a bearing comes with riding speed. */
    private fun fix(at: CoordinateConverter.Coord, bearing: Float? = null) {
        // Both the wall time and elapsedRealtimeNanos advance together. A bearing brings a speed
        // of 15; without one the fix has no speed, and alerts must rely on the distance shrinking.
        seconds += 2
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude; longitude = at.longitude; time = seconds * 1000; elapsedRealtimeNanos = seconds * 1_000_000_000
            bearing?.let { this.bearing = it; speed = 15f }
        })
        // Lets the service's update reach RideRuntime and the UI before the caller asserts.
        compose.waitForIdle()
    }

    @Test
    fun buttonAsksForLocationInTiersThenRidesUntilStopped(): Unit = StartApp.launchSignedIn().use { scenario ->
        compose.onNodeWithText("骑行").performClick()
        compose.onNodeWithText("开始骑行").performClick()
        // The first tap asks for fine location.
        scenario.onActivity { assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        // Each answer shows on the screen at once, and the next tap asks the next tier, without leaving the tab.
        grantRequested(scenario)
        compose.onNodeWithText("定位：已允许精确定位").assertExists()
        compose.onNodeWithText("开始骑行").performClick()
        // The second tap asks only for background location, and no service starts until it is
        // granted.
        scenario.onActivity { assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        assertNull(shadowApp.nextStartedService)
        grantRequested(scenario)
        compose.onNodeWithText("开始骑行").performClick()

        // Only the third tap, with both tiers granted, starts RideService.
        val started = shadowApp.nextStartedService
        assertEquals(RideService::class.java.name, started.component?.className)
        compose.onNodeWithText("锁屏弹窗需要额外授权").assertExists()
        compose.onNodeWithText("知道了").performClick()
        // The service is built from the intent the tap started, then receives startCommand with
        // flags 0 and start id 1.
        val ride = Robolectric.buildService(RideService::class.java, started).create().startCommand(0, 1)
        assertTrue(RideRuntime.riding.value)
        assertEquals("骑行提醒已开启", shadowOf(ride.get()).lastForegroundNotification.extras.getString("android.title"))
        // No Chinese voice: the hint card opens the system's voice data install.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.onNodeWithText("安装中文语音").performClick()
        // Drains every started activity until none is left and looks for the voice-data install
        // action among them.
        assertTrue(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA in generateSequence { shadowApp.nextStartedActivity }.map { it.action }.toList())

        // A ride that was on comes back after a restart; a stopped one does not.
        RideRuntime.riding.value = false
        RideService.ensureRunning(app)
        assertEquals(RideService::class.java.name, shadowApp.nextStartedService.component?.className)
        // Set back so the tab offers 结束骑行.
        RideRuntime.riding.value = true
        compose.onNodeWithText("结束骑行").performClick()
        assertEquals(RideService::class.java.name, shadowApp.nextStoppedService.component?.className)
        // Destroying the service is what clears riding.
        ride.destroy()
        assertFalse(RideRuntime.riding.value)
        RideService.ensureRunning(app)
        assertNull(shadowApp.nextStartedService)
        compose.onNodeWithText("开始骑行").assertExists()
    }

    @Test
    fun fixesNearAPointAlertOncePerRingAndMuteClearsIt(): Unit = StartApp.launchSignedIn().use {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The two cameras lie 1° apart on the same meridian, about 111 km, so alerts for one never
        // involve the other.
        app.points.upsert(EnforcementPoint(id = "p1", name = "一号卡口", type = PointType.CAMERA, latitude = 30.0, longitude = 120.0))
        app.points.upsert(EnforcementPoint(id = "p2", name = "二号卡口", type = PointType.CAMERA, latitude = 31.0, longitude = 120.0))
        val ride = Robolectric.buildService(RideService::class.java).create().startCommand(0, 1)
        // The language must be available before onInit, or chineseTts would not be true.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(true, RideRuntime.chineseTts.value)

        // Places the fix the given metres south of that latitude on longitude 120, with no
        // bearing.
        fun south(of: Double, meters: Double) = fix(GeoMath.offset(of, 120.0, -meters, 0.0))

        // The first fix has nothing to compare against. The second, at 1500 m and closer, fires
        // the outer ring, spoken as 约1.5公里.
        south(30.0, 2200.0)
        south(30.0, 1500.0)
        assertEquals("注意，前方约1.5公里，一号卡口，有抓拍摄像头。", tts.lastSpokenText)
        assertEquals(listOf("一号卡口"), alertTitles())
        compose.onNodeWithText("注意，前方约1.5公里，一号卡口，有抓拍摄像头。").assertExists()
        // 400 m fires the inner ring. 350 m fires nothing, leaving two spoken texts in total.
        south(30.0, 400.0)
        south(30.0, 350.0)
        assertEquals(2, tts.spokenTextList.size)
        // The recent list runs newest first.
        assertEquals(listOf("一号卡口：前方约400米", "一号卡口：前方约1.5公里"), RideRuntime.recent.value.map { it.text })
        // The active alert's id uses the point-id|band form.
        assertEquals("p1|inner", RideRuntime.activeAlert.value?.id)

        // 不再提醒 on the card: muted, card and notifications gone, and no more alerts for it.
        compose.onNodeWithText("不再提醒").performClick()
        // Muting from the card records the point's id in settings.
        assertEquals(setOf("p1"), app.settings.mutedIds.value)
        assertNull(RideRuntime.activeAlert.value)
        // Once p1 is muted, approaching it again from 3000 m to 1000 m adds no notification and no
        // speech.
        south(30.0, 3000.0)
        assertEquals(emptyList<String>(), alertTitles())
        south(30.0, 1000.0)
        assertEquals(2, tts.spokenTextList.size)

        // Backing off within the re-arm margin keeps the record; past it the point alerts again.
        for (m in listOf(2200.0, 1900.0, 2200.0, 1800.0)) south(31.0, m)
        assertEquals(3, tts.spokenTextList.size)
        for (m in listOf(2400.0, 2200.0, 1900.0)) south(31.0, m)
        assertEquals(4, tts.spokenTextList.size)

        // 不再提醒 from the notification's action.
        val mute = notifications.allNotifications.single { it.channelId == "alerts" }.actions.single { it.title == "不再提醒" }
        // Sending the notification's PendingIntent mutes p2 just as the card button does, and
        // waitForIdle lets the result land.
        mute.actionIntent.send()
        compose.waitForIdle()
        assertEquals(setOf("p1", "p2"), app.settings.mutedIds.value)
        assertNull(RideRuntime.activeAlert.value)
        assertEquals(emptyList<String>(), alertTitles())
        ride.destroy()
    }

    @Test
    fun aSectionsCardStaysUpWhileOnItAndGoesPastItsEnd(): Unit = StartApp.launchSignedIn().use {
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The segment runs 3 km north from (30, 120).
        val end = GeoMath.offset(30.0, 120.0, 3000.0, 0.0)
        app.points.upsert(EnforcementPoint(id = "s1", name = "三号禁摩路段", type = PointType.BANNED_SEGMENT, latitude = 30.0, longitude = 120.0,
            endLatitude = end.latitude, endLongitude = end.longitude))
        compose.onNodeWithText("骑行").performClick()
        val ride = Robolectric.buildService(RideService::class.java).create().startCommand(0, 1)

        // Riding north onto the section and along it: its card stays up, heading and all.
        for (north in listOf(-1500.0, 200.0, 1500.0, 2900.0)) fix(GeoMath.offset(30.0, 120.0, north, 0.0), bearing = 0f)
        assertEquals("s1|inner", RideRuntime.activeAlert.value?.id)
        // Two alert notifications remain, both titled with the segment.
        assertEquals(listOf("三号禁摩路段", "三号禁摩路段"), alertTitles())
        // The newest entry of 最近提醒 can be scrolled to on this screen.
        compose.onNodeWithText("三号禁摩路段：前方约50米", substring = true).performScrollTo().assertIsDisplayed()
        // Past its end, card and notification go.
        fix(GeoMath.offset(30.0, 120.0, 3100.0, 0.0), bearing = 0f)
        assertNull(RideRuntime.activeAlert.value)
        assertEquals(emptyList<String>(), alertTitles())
        ride.destroy()
    }

    @Test
    @Config(qualifiers = "w320dp-h1000dp")
    fun phoneGuidanceOpensEachSettingsPageOrSaysHow(): Unit = StartApp.launchSignedIn().use {
        compose.onNodeWithText("骑行").performClick()
        // Each button must start its own settings action, in this order.
        val opened = listOf("打开通知设置", "打开全屏通知设置", "打开应用详情（HyperOS 后台权限）", "请求忽略电池优化").map {
            compose.onNodeWithText(it).performClick()
            shadowApp.nextStartedActivity.action
        }
        assertEquals(listOf(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS), opened)
        // No phone manager here: the startup manager can't open, so a toast tells the way by hand.
        shadowApp.checkActivities(true)
        compose.onNodeWithText("打开手机管家启动管理").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有自动打开手机管家"))
    }
}
