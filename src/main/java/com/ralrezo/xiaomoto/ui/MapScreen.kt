/*
 * Draws the enforcement-point map screen, keeps the user's position current, and drives community
 * sync and ticket-based placement review. MapScreen holds the screen state in remembered Compose
 * values, and reads the app's point lists, settings and review list from the shared XiaoMotoApp
 * instance. Location fixes come from a LocationListener, are stored in user, and move the camera
 * only while centerOnUser is set. AmapCanvas owns the MapView, hands it up through onMap, and
 * redraws every marker from the merged point list. Network and placement work runs on plain
 * threads, and results return to the main looper through a Handler before any state is written.
 */
package com.ralrezo.xiaomoto.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapOptions
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.core.AlertDistance
import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.GeoMath
import com.ralrezo.xiaomoto.core.PlacementStatus
import com.ralrezo.xiaomoto.core.PointSource
import com.ralrezo.xiaomoto.core.PointType
import com.ralrezo.xiaomoto.core.SyncNotice
import com.ralrezo.xiaomoto.core.penaltyLabel
import com.ralrezo.xiaomoto.core.roadLabel
import com.ralrezo.xiaomoto.map.MapDatum
import com.ralrezo.xiaomoto.net.CommunityClient
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlin.math.cos
import kotlin.math.ln

@Composable
fun MapScreen() {
    // Every list and setting below is collected from the shared app instance, so changes made
    // elsewhere, such as a finished sync or a new review batch, recompose this screen.
    val app = XiaoMotoApp.instance
    val context = LocalContext.current
    val local by app.points.local.collectAsStateCompat()
    val community by app.points.community.collectAsStateCompat()
    val amapPrivacyAgreed by app.settings.amapPrivacyAgreed.collectAsStateCompat()
    val outerMeters by app.settings.outerMeters.collectAsStateCompat()
    val mapKey = app.settings.effectiveAndroidMapKey()

    var user by remember { mutableStateOf<Location?>(null) }
    var userIsCoarse by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<EnforcementPoint?>(null) }
    var selected by remember { mutableStateOf<EnforcementPoint?>(null) }
    var showSearch by remember { mutableStateOf(false) }
    var searchInitialQuery by remember { mutableStateOf("") }
    var showTicketDialog by remember { mutableStateOf(false) }
    var uploadTarget by remember { mutableStateOf<EnforcementPoint?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    var centerOnUser by remember { mutableStateOf(false) }
    // Starts true when the first collected value says the user has not agreed, so the privacy
    // dialog opens at once on a first visit.
    var requestMapPrivacyAgreement by remember { mutableStateOf(!amapPrivacyAgreed) }
    var uploadingReviewed by remember { mutableStateOf(false) }
    val reviewed by app.placement.review.collectAsStateCompat()
    // Bumped after every permission result, so the DisposableEffect keyed on it registers a fresh
    // location listener once permission may have been granted.
    var geolocationAttempt by remember { mutableIntStateOf(0) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        geolocationAttempt += 1
        // Only a grant asks for re-centering; a denial still bumps the attempt, but the restarted
        // effect registers nothing without permission.
        if (granted) centerOnUser = true
    }

    // Frames a 15 km radius around the fix and clears centerOnUser, so later fixes update the
    // marker without pulling the camera back. If the map is not ready it returns before clearing
    // the flag, and the effect keyed on mapView tries again once the view arrives.
    fun centerCamera(location: Location) {
        val map = mapView?.map ?: return
        frameMap(map, location.latitude, location.longitude, 15_000.0)
        centerOnUser = false
        if (userIsCoarse ||
            location.provider == LocationManager.NETWORK_PROVIDER
        ) {
            // Shown for any fix the listener marked as network-based, or whose provider is the
            // network provider.
            notice = "卫星定位没开，这是网络定位，精度较差。"
        }
    }

    LaunchedEffect(Unit) {
        // Set on first composition so the first fix to arrive, whether from the listener or a
        // last-known location, centers the map once.
        centerOnUser = true
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Reruns whenever a new fix, the centering flag or the MapView changes, so centering happens
    // as soon as all three are present, in whatever order they arrive.
    LaunchedEffect(user, centerOnUser, mapView) {
        val location = user ?: return@LaunchedEffect
        if (centerOnUser && mapView?.map != null) centerCamera(location)
    }

    LaunchedEffect(Unit) {
        // The flag is set before the refresh starts, so leaving and re-entering this screen does
        // not run a second silent sync in the same process.
        if (!LaunchSync.done) {
            LaunchSync.done = true
            // With announce false, a missing server or a failed sync stays silent, but a
            // successful sync still writes its summary into notice, without a toast.
            refresh(app, context, announce = false, userLatitude = null, userLongitude = null) { notice = it }
        }
    }

    // Each new review batch moves the camera to a 3 km radius around its first point; an empty
    // batch or a map that is not ready does nothing.
    LaunchedEffect(reviewed) {
        val first = reviewed.firstOrNull() ?: return@LaunchedEffect
        mapView?.map?.let { frameMap(it, first.latitude, first.longitude, 3_000.0) }
    }

    DisposableEffect(geolocationAttempt) {
        val manager = context.getSystemService(LocationManager::class.java)!!
        val listener = LocationListener { location ->
            userIsCoarse = location.provider == LocationManager.NETWORK_PROVIDER
            user = location
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val gpsEnabled = runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                .getOrDefault(false)
            val networkEnabled = runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
                .getOrDefault(false)
            // GPS is preferred whenever it is enabled; the network provider is used only when GPS
            // is off, and with neither on no updates are requested.
            val provider = when {
                gpsEnabled -> LocationManager.GPS_PROVIDER
                networkEnabled -> LocationManager.NETWORK_PROVIDER
                else -> null
            }
            if (provider != null) {
                runCatching {
                    // Updates arrive on the main looper at most every 2 s and only after 5 m of
                    // movement. The last known location is then fed to the listener at once, so
                    // the map can center before the first new fix. runCatching absorbs any
                    // exception these calls throw.
                    manager.requestLocationUpdates(provider, 2_000L, 5f, listener, Looper.getMainLooper())
                    manager.getLastKnownLocation(provider)?.let(listener::onLocationChanged)
                }
            }
        }
        // Removing the listener on dispose keeps the system from delivering fixes to a listener
        // from an earlier attempt or a screen that has left composition.
        onDispose { manager.removeUpdates(listener) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val userLocation = user
        // Local points come first, then community, then reviewed, so distinctBy keeps the first
        // entry for a shared id. A local copy therefore wins over a community point with the same
        // id, and points whose located flag is false are not drawn.
        val visiblePoints = (local + community + reviewed)
            .filter { it.located }
            .distinctBy(EnforcementPoint::id)
        // Only local and community points count here, not the review batch. Points inside
        // AlertDistance.nearbyRadius(outerMeters) are kept, the closest is chosen, and its
        // distance is computed again so the card can show it. With no fix or no point in range,
        // nearest is null and no card appears.
        val nearest = userLocation?.let { location ->
            (local + community)
                .filter {
                    GeoMath.distanceMeters(
                        location.latitude,
                        location.longitude,
                        it.latitude,
                        it.longitude,
                    ) <= AlertDistance.nearbyRadius(outerMeters)
                }
                .minByOrNull {
                    GeoMath.distanceMeters(
                        location.latitude,
                        location.longitude,
                        it.latitude,
                        it.longitude,
                    )
                }?.let { it to GeoMath.distanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) }
        }
        // The map view is only composed after privacy agreement, so before agreement no MapView
        // exists and mapView stays null.
        if (amapPrivacyAgreed) {
            AmapCanvas(
                mapKey = mapKey,
                points = visiblePoints,
                user = user,
                onMap = { mapView = it },
                onMarker = { selected = it },
                onMapClick = null,
            )
        }

        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = { showTicketDialog = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(GeoStrings.matchTicket()) }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = { showSearch = true }) { Text(GeoStrings.addPoint()) }
                Button(
                    onClick = {
                        var current = user
                        val permitted = ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ) == PackageManager.PERMISSION_GRANTED
                        if (!permitted) {
                            // Setting the flag before the permission request means that, once
                            // permission is granted, the first fix re-centers the map without a
                            // second tap.
                            centerOnUser = true
                            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            return@Button
                        }
                        if (current == null) {
                            // When no listener fix has arrived yet, the last known location fills
                            // user, along with its coarse flag, so the marker and the camera can
                            // use it right away.
                            val position = lastLocation(context)
                            if (position != null) {
                                current = position.first
                                userIsCoarse = position.second
                                user = current
                            }
                        }
                        current?.let {
                            centerOnUser = true
                            centerCamera(it)
                        } ?: run {
                            // With no position at all the flag stays set, so the next fix centers
                            // the map; the notice tells whether the system location providers are
                            // on.
                            centerOnUser = true
                            notice = if (gpsOrNetworkEnabled(context)) "正在定位…"
                            else "请先打开系统定位。"
                        }
                    },
                ) { Text(GeoStrings.locateMe()) }
                Button(
                    onClick = {
                        val location = user ?: lastLocation(context)?.first
                        refresh(app, context, true, location?.latitude, location?.longitude) { notice = it }
                    },
                ) { Text(GeoStrings.refreshCommunity()) }
            }
            // The privacy card takes priority, and the missing-key hint appears only once the map
            // is allowed to open but has no key.
            if (!amapPrivacyAgreed) {
                Card {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("地图还没打开。需要先同意高德地图隐私说明。")
                        Button(onClick = { requestMapPrivacyAgreement = true }) { Text(GeoStrings.agreeAndOpenMap()) }
                    }
                }
            } else if (mapKey.isBlank()) {
                Card {
                    Text(
                        text = GeoStrings.configureAmapHint(),
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            if (nearest != null) {
                Card {
                    Text(
                        text = "${nearest.first.name} · ${formatMeters(nearest.second)}",
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            notice?.let {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF7F4EE),
                        contentColor = Color(0xFF1A1814),
                    ),
                ) {
                    Text(it, modifier = Modifier.padding(12.dp), color = Color(0xFF1A1814), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // Holds the points placed from a recognised ticket until they are uploaded or put off; the
        // card stays bottom-centered and scrolls after 280 dp.
        if (reviewed.isNotEmpty()) {
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(12.dp),
            ) {
                Column(
                    modifier = Modifier
                        .padding(12.dp)
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("请核对", style = MaterialTheme.typography.titleMedium)
                    reviewed.forEach { point ->
                        Column {
                            Text(point.name, style = MaterialTheme.typography.titleSmall)
                            if (point.amapName.isNotBlank()) {
                                Text(PlacementStatus.amapMatch(point.amapName))
                            }
                            Text("道路 " + roadLabel(point))
                            Text(point.violation.ifBlank { "未识别到违法行为" })
                            Text(penaltyLabel(point))
                        }
                    }
                    Button(
                        enabled = !uploadingReviewed,
                        onClick = {
                            uploadingReviewed = true
                            val candidates = reviewed
                            val handler = Handler(Looper.getMainLooper())
                            Thread {
                                // The photo is read once before the loop, so every candidate is
                                // submitted with the same image. submitOrQueue returns true for
                                // each one that went out now, false for each one queued.
                                val photo = app.placement.reviewImage
                                val uploaded = candidates.count { app.uploads.submitOrQueue(it, photo) }
                                handler.post {
                                    // The image, the review list and the notice are changed on the
                                    // main thread only after every candidate has been handled;
                                    // clearing the list also hides this card.
                                    app.placement.reviewImage = null
                                    app.placement.review.value = emptyList()
                                    notice = PlacementStatus.sentence(candidates.size, uploaded)
                                    uploadingReviewed = false
                                }
                            }.start()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when {
                                uploadingReviewed -> TicketText.uploadPlacedMarksBusy()
                                else -> TicketText.uploadPlacedMarks()
                            },
                        )
                    }
                    TextButton(
                        enabled = !uploadingReviewed,
                        onClick = { app.placement.review.value = emptyList() },
                    ) { Text(GeoStrings.reviewLater()) }
                }
            }
        }
    }

    // Also checking the setting closes the dialog once agreement is stored, since the collected
    // amapPrivacyAgreed turns true and composes the map.
    if (requestMapPrivacyAgreement && !amapPrivacyAgreed) {
        AlertDialog(
            onDismissRequest = { requestMapPrivacyAgreement = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        app.settings.setAmapPrivacyAgreed(true)
                        requestMapPrivacyAgreement = false
                    },
                ) { Text(GeoStrings.agreeAndOpenMap()) }
            },
            dismissButton = { TextButton(onClick = { requestMapPrivacyAgreement = false }) { Text(GeoStrings.cancel()) } },
            title = { Text(GeoStrings.mapPrivacyTitle()) },
            text = { Text(GeoStrings.mapPrivacyBody()) },
        )
    }


    // Saving upserts the edited point through the point store, so a point with an existing id is
    // replaced rather than added.
    editing?.let { draft ->
        PointEditorDialog(
            initial = draft,
            onDismiss = { editing = null },
            onSave = { app.points.upsert(it); editing = null },
        )
    }

    selected?.let { point ->
        DetailDialog(
            point = point,
            onDismiss = { selected = null },
            onEdit = { editing = point; selected = null },
            onDelete = { app.points.delete(point.id); selected = null },
            onUpload = { uploadTarget = point; selected = null },
            onSaveLocal = {
                if (point.isCommunity) {
                    // Keep a local copy of the community point under a fresh id.
                    val adopted = point.copy(id = UUID.randomUUID().toString(), source = PointSource.COMMUNITY, isCommunity = false)
                    // The copy gets isCommunity false, so the detail dialog, the marker colour and
                    // the glyph all treat it as a local point from now on.
                    app.points.upsert(adopted)
                }
                selected = null
            },
        )
    }

    if (showSearch) {
        SearchDialog(
            seed = searchInitialQuery,
            onDismiss = { showSearch = false },
            onPick = { point ->
                app.points.upsert(point)
                showSearch = false
            },
        )
    }

    if (showTicketDialog) {
        TicketDialog(
            onDismiss = { showTicketDialog = false },
            onRecognized = { parsed, image ->
                showTicketDialog = false
                app.placement.reviewImage = image
                notice = "正在标注…"
                val handler = Handler(Looper.getMainLooper())
                Thread {
                    // Placement runs off the main thread, and its result is written back through
                    // the main-looper handler. Publishing the batch into the review list both
                    // shows the review card and triggers the camera move to its first point.
                    val batch = TicketPlacer.place(app, parsed, image)
                    handler.post {
                        app.placement.review.value = batch.placed
                        notice = batch.notice
                    }
                }.start()
            },
        )
    }

    uploadTarget?.let { point ->
        UploadDialog(
            point = point,
            onDone = { doneNotice -> notice = doneNotice; uploadTarget = null },
            onDismiss = { uploadTarget = null },
        )
    }
}

/**
 * Hosts one AMap MapView inside Compose, rebuilding it when the key changes and restoring the last
 * camera from MapCameraMemory. Every update clears the map, redraws one marker per point plus the
 * user marker, and sends marker taps back as points through onMarker.
 */
@Composable
private fun AmapCanvas(
    mapKey: String,
    points: List<EnforcementPoint>,
    user: Location?,
    onMap: (MapView) -> Unit,
    onMarker: (EnforcementPoint) -> Unit,
    onMapClick: ((LatLng) -> Unit)?,
) {
    val context = LocalContext.current
    // Keyed on mapKey, so a changed key discards the old view, which is paused and destroyed by
    // the effect below, and builds a new one.
    val view = remember(mapKey) {
        // The privacy flags, and the key when it is not blank, are set before the MapView is
        // constructed.
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        if (mapKey.isNotBlank()) MapsInitializer.setApiKey(mapKey)
        val lastLatitude = MapCameraMemory.latitude
        val lastLongitude = MapCameraMemory.longitude
        // A camera saved by an earlier dispose is reused only when both coordinates are present;
        // otherwise a fixed fallback coordinate is passed through MapDatum.toMap.
        val firstCenter = if (lastLatitude != null && lastLongitude != null) {
            LatLng(lastLatitude, lastLongitude)
        } else {
            MapDatum.toMap(35.0, 104.0).let { LatLng(it.latitude, it.longitude) }
        }
        val options = AMapOptions().camera(CameraPosition.fromLatLngZoom(firstCenter, MapCameraMemory.zoom))
        // onCreate gets an empty Bundle, so no saved instance state is restored; the camera comes
        // only from the options above.
        MapView(context, options).apply { onCreate(Bundle()) }
    }
    // onResume is called when the view enters composition; when it leaves, the view is forgotten,
    // so it is paused and destroyed. onMap hands the view up so the caller can move the camera.
    DisposableEffect(view) {
        view.onResume()
        onMap(view)
        onDispose {
            // The camera target and zoom are saved before destruction, so the next MapView, after
            // navigation or a key change, opens where the user left off.
            view.map?.cameraPosition?.let {
                MapCameraMemory.latitude = it.target.latitude
                MapCameraMemory.longitude = it.target.longitude
                MapCameraMemory.zoom = it.zoom
            }
            view.onPause()
            view.onDestroy()
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { view },
        update = { mapView ->
            val map = mapView.map ?: return@AndroidView
            map.uiSettings.apply {
                isMyLocationButtonEnabled = false
                isZoomGesturesEnabled = true
                isScrollGesturesEnabled = true
            }
            map.setOnMapLongClickListener(null)
            map.setOnMapClickListener(onMapClick?.let { handler -> AMap.OnMapClickListener { handler(it) } })
            map.setOnMarkerClickListener { marker ->
                val id = marker.getObject() as? String ?: return@setOnMarkerClickListener true
                // The id is looked up in the current points list, so a marker whose point has left
                // the list opens nothing. Returning true consumes the tap.
                points.firstOrNull { it.id == id }?.let(onMarker)
                true
            }
            map.clear()
            points.forEach { point ->
                val displayed = MapDatum.toMap(point.latitude, point.longitude)
                val marker = map.addMarker(
                    MarkerOptions()
                        .position(LatLng(displayed.latitude, displayed.longitude))
                        .title(if (point.uploadSource == "user_upload") "${point.name} 用户上传" else point.name)
                        .anchor(0.5f, 0.5f)
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap(if (point.isCommunity) 0xFF00897B.toInt() else point.type.color(), point.isCommunity))),
                )
                // addMarker may return null, in which case no id is attached and the marker cannot
                // be tapped through to a point.
                marker?.setObject(point.id)
            }
            user?.let {
                // The user's fix goes through the same MapDatum.toMap conversion as the points, so
                // both are drawn in the same coordinates.
                val displayed = MapDatum.toMap(it.latitude, it.longitude)
                map.addMarker(
                    MarkerOptions()
                        .position(LatLng(displayed.latitude, displayed.longitude))
                        .title("我的位置")
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap(0xFF1E88E5.toInt(), false))),
                )
            }
        },
    )
}

private fun refresh(
    app: XiaoMotoApp,
    context: Context,
    announce: Boolean,
    userLatitude: Double?,
    userLongitude: Double?,
    onResult: (String) -> Unit,
) {
    // The in-progress message is posted straight away on the calling thread, which for both
    // callers is the main thread, before the background sync starts.
    if (announce) onResult("正在更新…")
    val handler = Handler(Looper.getMainLooper())
    Thread {
        syncCommunity(app, context, announce, userLatitude, userLongitude, handler, onResult)
    }.start()
}

/**
 * Every result reaches the UI through the main-looper handler, because syncCommunity runs on a
 * background thread. A toast is shown as well when asked.
 */
private fun publishStatus(
    handler: Handler,
    onResult: (String) -> Unit,
    context: Context,
    text: String,
    toast: Boolean,
) {
    handler.post {
        onResult(text)
        if (toast) Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}

private fun syncCommunity(
    app: XiaoMotoApp,
    context: Context,
    announce: Boolean,
    userLatitude: Double?,
    userLongitude: Double?,
    handler: Handler,
    onResult: (String) -> Unit,
) {
    // Queued uploads are flushed before the server address is checked, so a refresh also retries
    // pending submissions even when no server is configured.
    app.uploads.flush()
    val server = app.settings.communityBaseUrl.value.trim()
    // With no server address, only an announced refresh reports it; the silent launch sync ends
    // without a message.
    if (server.isEmpty()) {
        if (announce) publishStatus(handler, onResult, context, "还没有服务器地址", true)
        return
    }
    try {
        val update = CommunityClient.sync(server)
        // The store applies the new points and removals first, so the count and the nearby check
        // below read the merged state.
        app.points.applyCommunity(update.points, update.removedIds)
        val count = app.points.community.value.size
        val radius = AlertDistance.nearbyRadius(app.settings.outerMeters.value)
        // Counts local and community points within the same radius used for the nearest-point
        // card; without coordinates the count is null and is left out of the summary.
        val nearby = if (userLatitude != null && userLongitude != null) {
            (app.points.local.value + app.points.community.value).count { point ->
                GeoMath.distanceMeters(userLatitude, userLongitude, point.latitude, point.longitude) <= radius
            }
        } else {
            null
        }
        val km = AlertDistance.nearbyKilometers(app.settings.outerMeters.value)
        val message = SyncNotice.success(count, nearby, km)
        // A success is always published, but a toast appears only when announce is true.
        publishStatus(handler, onResult, context, message, announce)
    } catch (error: Exception) {
        // Failures of the silent launch sync are dropped, and only an announced refresh shows the
        // shortened reason.
        if (announce) {
            publishStatus(
                handler,
                onResult,
                context,
                SyncNotice.failure(shortSyncReason(error)),
                true,
            )
        }
    }
}

// A non-ASCII message is shown shortened; otherwise a generic reason by error type.
private fun shortSyncReason(error: Exception): String {
    // Any character above 0x7F counts as non-ASCII text. Such a message keeps everything before
    // the first '。', capped at 24 characters, so a server message of 40 characters with no '。'
    // shows its first 24.
    val raw = error.message?.trim().orEmpty()
    val hasChinese = raw.any { it.code > 0x7F }
    return if (hasChinese) {
        raw.substringBefore('。').take(24)
    } else {
        when (error) {
            is UnknownHostException -> "连不上服务器"
            is SocketTimeoutException -> "连接超时"
            else -> "网络不通"
        }
    }
}

/**
 * Returns the last known fix paired with a coarse flag: false for GPS and true for network. GPS is
 * tried first and network only when GPS gives nothing. Without the fine location permission, or
 * when both lookups fail or return null, the result is null.
 */
private fun lastLocation(context: Context): Pair<Location, Boolean>? {
    if (
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    val manager = context.getSystemService(LocationManager::class.java)!!
    // An exception from the provider check or the lookup becomes null through getOrNull, so the
    // network provider is still tried.
    val precise = runCatching {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } else {
            null
        }
    }.getOrNull()
    if (precise != null) return precise to false
    val network = runCatching {
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } else {
            null
        }
    }.getOrNull()
    return network?.let { it to true }
}

/**
 * A provider whose status check throws counts as disabled.
 */
private fun gpsOrNetworkEnabled(context: Context): Boolean {
    val manager = context.getSystemService(LocationManager::class.java)!!
    return runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false) ||
        runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
}

/**
 * The when lists all four types, so adding a PointType will not compile until it gets a colour
 * here.
 */
private fun PointType.color(): Int = when (this) {
    PointType.BANNED_TOLL -> 0xFFE53935.toInt()
    PointType.BANNED_SEGMENT -> 0xFFFB8C00.toInt()
    PointType.CAMERA -> 0xFF8E24AA.toInt()
    PointType.OTHER -> 0xFF757575.toInt()
}

/**
 * Draws a 72×72 bitmap holding a filled circle of radius 28 at its center; the marker's 0.5 anchor
 * puts that center on the coordinate. Community pins get a white 28-pixel glyph with its baseline
 * at y 46, which sits it near the middle of the circle.
 */
private fun pinBitmap(color: Int, communityPoint: Boolean): Bitmap {
    val side = 72
    val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val brush = Paint(Paint.ANTI_ALIAS_FLAG)
    brush.color = color
    canvas.drawCircle(36f, 36f, 28f, brush)
    if (communityPoint) {
        brush.color = 0xFFFFFFFF.toInt()
        brush.textSize = 28f
        brush.textAlign = Paint.Align.CENTER
        canvas.drawText("社", 36f, 46f, brush)
    }
    return result
}

/**
 * Whole meters are truncated, not rounded: 850.7 shows as "约 850 米", while 1234 becomes 1.234 km
 * and shows as "约 1.2 公里".
 */
fun formatMeters(meters: Double): String =
    if (meters >= 1000) "约 %.1f 公里".format(meters / 1000) else "约 ${meters.toInt()} 米"

/**
 * Tries to fit a square of ±radiusMeters around the point, with a 24-pixel padding. If that move
 * throws, it falls back to centering on the converted point at a zoom computed from the radius.
 */
private fun frameMap(map: AMap, latitude: Double, longitude: Double, radiusMeters: Double) {
    val bounds = radiusBounds(latitude, longitude, radiusMeters)
    val fitted = runCatching {
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 24))
    }.isSuccess
    if (!fitted) {
        val center = MapDatum.toMap(latitude, longitude)
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(center.latitude, center.longitude),
                zoomForRadius(latitude, radiusMeters),
            ),
        )
    }
}

/**
 * Offsets the center by ±radius in each of the two offset arguments of GeoMath.offset, converts
 * all four results through MapDatum.toMap, and returns the smallest bounds holding them. A 15 km
 * radius gives a box about 30 km across.
 */
private fun radiusBounds(latitude: Double, longitude: Double, radiusMeters: Double): LatLngBounds {
    val corners = listOf(
        GeoMath.offset(latitude, longitude, radiusMeters, 0.0),
        GeoMath.offset(latitude, longitude, -radiusMeters, 0.0),
        GeoMath.offset(latitude, longitude, 0.0, radiusMeters),
        GeoMath.offset(latitude, longitude, 0.0, -radiusMeters),
    )
    return LatLngBounds.builder().apply {
        corners.forEach {
            MapDatum.toMap(it.latitude, it.longitude).let { shown -> include(LatLng(shown.latitude, shown.longitude)) }
        }
    }.build()
}

// Mercator zoom level that fits the radius across about 900 pixels.
private fun zoomForRadius(latitude: Double, radiusMeters: Double): Float {
    // For radius 15,000 m at latitude 0: the target is 30,000 / 900 ≈ 33.3 m per pixel, and
    // log2(156,543 / 33.3) ≈ 12.2. At latitude 60 the cosine halves the numerator, which gives
    // about 11.2.
    val mapEdgePixels = 900.0
    val targetMetersPerPixel = (radiusMeters * 2) / mapEdgePixels
    // The cosine is floored at 0.2, so near the poles the scale stops shrinking, and the zoom
    // stays finite instead of diverging.
    val latitudeCosine = cos(Math.PI * latitude / 180.0).coerceAtLeast(0.2)
    val wholeEarthMetersPerPixel = 156_543.03392 * latitudeCosine
    val zoom = ln(wholeEarthMetersPerPixel / targetMetersPerPixel) / ln(2.0)
    // The result is clamped to zoom levels 3 through 18, so very small or very large radii still
    // produce a usable camera.
    return zoom.toFloat().coerceIn(3f, 18f)
}

/**
 * Holds the fixed labels and messages for the map screen's buttons, hint card and privacy dialog.
 */
internal object GeoStrings {
    fun matchTicket() = "识别违法截图"
    fun addPoint() = "添加点位"
    fun locateMe() = "定位我"
    fun refreshCommunity() = "更新社区点位"
    fun agreeAndOpenMap() = "同意并打开地图"
    fun configureAmapHint() = "还没有配置高德地图 Key，地图底图显示不出来。"
    fun reviewLater() = "稍后核对"
    fun cancel() = "取消"
    fun mapPrivacyTitle() = "高德地图隐私说明"
    fun mapPrivacyBody() =
        "地图由高德地图 SDK 提供。打开地图后，高德会收集设备信息和位置信息，用来显示地图和你的位置，详见高德开放平台隐私权政策。不同意的话地图不会打开，其他功能照常使用。"
}

/**
 * Button labels for the review card, switched on uploadingReviewed.
 */
internal object TicketText {
    fun uploadPlacedMarks() = "上传标注的违法点"
    fun uploadPlacedMarksBusy() = "正在上传…"
}

// The silent community sync runs once per process.
internal object LaunchSync {
    /**
     * Read and set only from the LaunchedEffect in MapScreen, which runs on the main thread. Once
     * set, it stays true for the rest of the process.
     */
    var done = false
}
