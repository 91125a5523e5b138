/*
 * Exercises the map screen's AMap MapView inside Compose: markers for review, community and local
 * points, the privacy consent gate, locating from a network fix, and place search through the 添加点位
 * dialog. Taps land on real map positions. tapMap finds the MapView in the activity's view tree,
 * reads its camera and converts an east offset in metres into pixels from the view's centre. It
 * then clicks through the Compose root. Points are placed with GeoMath.offset at known distances
 * from the camera target, so a tap at that offset reaches the intended marker.
 */
package com.ralrezo.xiaomoto.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amap.api.maps.MapView
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.GeoMath
import com.ralrezo.xiaomoto.core.PointType
import com.ralrezo.xiaomoto.map.MapDatum
import kotlin.math.cos
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Tall enough that the review card leaves the map's centre free.
@Config(qualifiers = "w320dp-h760dp")
class MapScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance

    /**
     * Polls for up to 60 s until a node has the text, whole or, with substring, in part.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches the text only inside a dialog, so the same text elsewhere on screen does not count.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun mapView(scenario: ActivityScenario<MainActivity>): MapView? {
        // Depth-first search: returns the view if it is a MapView, else the first MapView found
        // among a ViewGroup's children, else null.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        var found: MapView? = null
        // Lets composition finish first, so a MapView added by the latest state change is already
        // in the tree.
        compose.waitForIdle()
        scenario.onActivity { found = find(it.window.decorView) }
        return found
    }

    /** Taps the map eastMeters east of the camera target, which sits at the view's centre (Web Mercator scale). */
    private fun tapMap(scenario: ActivityScenario<MainActivity>, eastMeters: Double = 0.0) {
        val view = mapView(scenario)!!
        val camera = view.map.cameraPosition
        // Web Mercator metres per pixel is 156,543.03392 at zoom 0 on the equator, times
        // cos(latitude), halved per zoom level. At 26° and zoom 10 that is about 156,543 × 0.899 /
        // 1024 ≈ 137 m, so 2,500 m is about 18 px.
        val metersPerPixel = 156_543.03392 * cos(Math.toRadians(camera.target.latitude)) / 2.0.pow(camera.zoom.toDouble())
        val at = IntArray(2).also(view::getLocationInWindow)
        val root = compose.onRoot()
        val origin = root.fetchSemanticsNode().positionInWindow
        // The view's window position minus the Compose root's window position gives the view's
        // offset inside the root, whose coordinates click expects.
        val x = at[0] - origin.x + view.width / 2f + (eastMeters / metersPerPixel).toFloat()
        // The tap stays on the view's vertical centre; only x moves.
        root.performTouchInput { click(Offset(x, at[1] - origin.y + view.height / 2f)) }
    }

    private fun launchWithMap(): ActivityScenario<MainActivity> {
        // Agreeing to the privacy terms before launch lets the map open without the consent
        // dialog.
        app.settings.setAmapPrivacyAgreed(true)
        return StartApp.launchSignedIn()
    }

    @Test
    fun pointsOfAllKindsAreMarkersThatOpenTheirDetails(): Unit = launchWithMap().use { scenario ->
        compose.onNodeWithText("更新社区点位").performClick()
        waitFor("已更新", substring = true)
        val community = app.points.community.value.first { it.name == "青口收费站" }
        // With the camera on the review point, the community point lies 2,500 m east of it and the
        // local point 2,500 m west. These match the taps at 0, +2,500 and −2,500.
        val review = GeoMath.offset(community.latitude, community.longitude, 0.0, -2_500.0)
        val local = GeoMath.offset(community.latitude, community.longitude, 0.0, -5_000.0)
        app.points.upsert(EnforcementPoint(id = "l1", name = "自建卡口", latitude = local.latitude, longitude = local.longitude))
        // A review batch frames its first point.
        app.placement.review.value = listOf(EnforcementPoint(id = "r1", name = "待核对点", latitude = review.latitude, longitude = review.longitude))

        // The centre tap hits the review point the camera was framed on.
        tapMap(scenario)
        inDialog("待核对点").assertExists()
        compose.onNodeWithText("关闭").performClick()
        tapMap(scenario, 2_500.0)
        inDialog("青口收费站").assertExists()
        // The community point's details offer 保存回本地; the local point's, tapped next, offer 编辑 and
        // 删除.
        inDialog("保存回本地").assertExists()
        compose.onNodeWithText("关闭").performClick()

        tapMap(scenario, -2_500.0)
        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("名称 *").performTextReplacement("改名卡口")
        compose.onNodeWithText("保存").performClick()
        // Editing replaces the local point in place, leaving exactly one, renamed.
        assertEquals(listOf("改名卡口"), app.points.local.value.map { it.name })
        tapMap(scenario, -2_500.0)
        inDialog("改名卡口").assertExists()
        compose.onNodeWithText("删除").performClick()
        assertTrue(app.points.local.value.isEmpty())
        // 保存回本地 keeps a local copy of the community point.
        tapMap(scenario, 2_500.0)
        compose.onNodeWithText("保存回本地").performClick()
        val copy = app.points.local.value.single()
        // The copy keeps the community point's name but is not marked as community.
        assertEquals("青口收费站" to false, copy.name to copy.isCommunity)
    }

    @Test
    fun mapOpensOnlyAfterPrivacyConsentAndHintsAtAMissingKey(): Unit = StartApp.launchSignedIn().use { scenario ->
        // No Android map key configured.
        app.getSharedPreferences("xiaomoto", Context.MODE_PRIVATE).edit().remove("amap_android_key").commit()
        // Without prior consent, launch shows the AMap privacy dialog first; cancelling leaves a
        // placeholder and no MapView.
        inDialog("高德地图隐私说明").assertExists()
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("地图还没打开。需要先同意高德地图隐私说明。").assertExists()
        assertNull(mapView(scenario))
        // The screen's button reopens the dialog, and the dialog's own 同意并打开地图 confirms.
        compose.onNodeWithText("同意并打开地图").performClick()
        inDialog("同意并打开地图").performClick()
        assertTrue(app.settings.amapPrivacyAgreed.value)
        assertNotNull(mapView(scenario)?.map)
        // With the key removed the map still opens, and a hint about configuring AMap is shown.
        compose.onNodeWithText(GeoStrings.configureAmapHint()).assertExists()
    }

    @Test
    fun locateMeCentresOnANetworkFixAndSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)!!
        // GPS off and network on, so the fix comes from the network provider and the screen warns
        // about its accuracy.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // A local point 3,000 m from the coming fix, expected in the status as 约 3.0 公里.
        val near = GeoMath.offset(26.08, 119.30, 3_000.0, 0.0)
        app.points.upsert(EnforcementPoint(id = "l1", name = "自建卡口", latitude = near.latitude, longitude = near.longitude))
        launchWithMap().use { scenario ->
            compose.onNodeWithText("定位我").performClick()
            compose.onNodeWithText("正在定位…").assertExists()
            val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 26.08; longitude = 119.30; time = System.currentTimeMillis() }
            shadowOf(manager).simulateLocation(fix)
            waitFor("卫星定位没开，这是网络定位，精度较差。")
            val target = mapView(scenario)!!.map.cameraPosition.target
            // The camera is compared with MapDatum.toMap's output for the fix, not with the raw
            // coordinates, within 0.001°.
            val shown = MapDatum.toMap(26.08, 119.30)
            assertEquals(shown.latitude, target.latitude, 1e-3)
            assertEquals(shown.longitude, target.longitude, 1e-3)
            compose.onNodeWithText("自建卡口 · 约 3.0 公里").assertExists()
        }
    }

    /** Searches on 添加点位's dialog and picks the first row. */
    private fun searchAndPickFirst(text: String) {
        compose.onNodeWithText("添加点位").performClick()
        compose.onNodeWithText("地点").performTextReplacement(text)
        compose.onNodeWithText("搜索").performClick()
        // Waits for result rows, recognised by the substring "分 ", and picks the first.
        waitFor("分 ", substring = true)
        compose.onAllNodesWithText("分 ", substring = true)[0].performClick()
    }

    @Test
    fun searchRanksTheRightPlaceFirstAndAddsIt(): Unit = launchWithMap().use {
        // The service lists 涵江收费站 (in 莆田市) before 莆田收费站.
        searchAndPickFirst("莆田收费站")
        compose.onNodeWithText("高德地点").assertDoesNotExist()
        // The stake is looked up by search and by geocoding.
        searchAndPickFirst("G15沈海高速K1960+000")
        // The two picks are stored in the order added: toll first, then stake.
        val (toll, stake) = app.points.local.value
        assertEquals("莆田收费站" to PointType.BANNED_TOLL, toll.name to toll.type)
        // The G15 prefix goes into roadCode and the rest becomes the name. The geocoded latitude
        // must be within 0.01° of 25.8804.
        assertEquals("沈海高速K1960+000" to "G15", stake.name to stake.roadCode)
        assertEquals(25.8804, stake.latitude, 0.01)
    }

    @Test
    fun aBadAmapKeyIsReported(): Unit = launchWithMap().use {
        // Replaces the stored web service key, so the search fails and its error text must appear.
        app.getSharedPreferences("xiaomoto", Context.MODE_PRIVATE).edit().putString("amap_web_key", "wrong-key").commit()
        compose.onNodeWithText("添加点位").performClick()
        compose.onNodeWithText("地点").performTextReplacement("莆田收费站")
        compose.onNodeWithText("搜索").performClick()
        waitFor("高德 Key 无效。")
    }
}
