/*
 * Shows the Compose UI inside the app theme. On every resume it runs the update check and makes
 * sure the ride service is running, but only while a session token is present.
 */
package com.ralrezo.xiaomoto.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.net.AppUpdateController
import com.ralrezo.xiaomoto.ride.RideService

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is called before setContent so the content is laid out behind the system bars from
        // the first frame.
        enableEdgeToEdge()
        setContent { XiaoMotoTheme { AppRoot() } }
    }

    override fun onResume() {
        super.onResume()
        // A null or blank token means logged out, so both calls are skipped. They run again on
        // each return to the foreground.
        if (!XiaoMotoApp.instance.session.token.value.isNullOrBlank()) {
            AppUpdateController.onHostResume(this)
            RideService.ensureRunning(this)
        }
    }
}
