/*
 * Creates the app's shared stores once at process start and exposes them through a static
 * instance. The point repository and upload queue share one private directory, and the queue is
 * built last because it needs the settings and points. With a stored token, it starts the ride
 * service and refreshes the session on a background thread. Whenever an internet-capable network
 * appears, it flushes queued uploads on a new thread.
 */
package com.ralrezo.xiaomoto

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.ralrezo.xiaomoto.data.PointRepository
import com.ralrezo.xiaomoto.data.SessionStore
import com.ralrezo.xiaomoto.data.SettingsStore
import com.ralrezo.xiaomoto.data.UploadQueue
import com.ralrezo.xiaomoto.ride.RideService
import java.io.File

class XiaoMotoApp : Application() {
    lateinit var settings: SettingsStore
    lateinit var session: SessionStore
    lateinit var points: PointRepository
    lateinit var uploads: UploadQueue
    val placement = PlacementHold()

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = SettingsStore(this)
        session = SessionStore(this)
        // mkdirs creates any missing parents and does nothing if the folder already exists.
        val dir = File(filesDir, "xiaomoto").apply { mkdirs() }
        points = PointRepository(dir)
        uploads = UploadQueue(dir, settings, points)

        // A stored session is a prior login: resume where we left off.
        if (!session.token.value.isNullOrBlank()) {
            RideService.ensureRunning(this)
            val base = settings.communityBaseUrl.value
            Thread { session.refresh(base) }.start()
        }

        // Queued uploads go out as soon as the network returns.
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Thread { uploads.flush() }.start()
                }
            },
        )
    }

    companion object {
        /**
         * Assigned first in onCreate; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: XiaoMotoApp
            private set
    }
}
