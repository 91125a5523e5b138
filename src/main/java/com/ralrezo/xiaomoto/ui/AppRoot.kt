/*
 * Chooses between the pre-session screens and the main app from the session's token and gate.
 * Without a token it shows sign-in. With a token and a gate other than Ready it shows the terms or
 * password gate. Only a token plus a Ready gate reaches the three tabs, the alert overlay and the
 * update host.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.data.SessionGate

/**
 * The three main screens as tabs, with the alert card above them and the update dialogs. In front
 * of them: sign-in without a session, then the session's gate (terms, then password).
 */
@Composable
fun AppRoot() {
    val session = XiaoMotoApp.instance.session
    val token by session.token.collectAsStateCompat()
    val gate by session.gate.collectAsStateCompat()
    // Outside the tabs' Scaffold: the theme's background, with its content colour for the text.
    if (token.isNullOrBlank() || gate != SessionGate.Ready) {
        // Surface returns Unit, so this early return skips the tabs, the overlay and AppUpdateHost
        // entirely.
        return Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when {
                // A missing or blank token is checked first, so it wins over any gate value; every
                // gate except Terms falls to PasswordGate.
                token.isNullOrBlank() -> SignInScreen()
                gate == SessionGate.Terms -> TermsGate()
                else -> PasswordGate()
            }
        }
    }
    // rememberSaveable keeps the chosen tab across configuration changes; it starts at 0, the map.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Each label's position is its tab index, so this order must match the when
                    // below.
                    listOf("地图", "骑行", "设置").forEachIndexed { index, title ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index },
                            icon = {},
                            label = { Text(title) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                when (tab) {
                    0 -> MapScreen()
                    1 -> RideScreen()
                    else -> SettingsScreen()
                }
            }
        }
        // Drawn after the Scaffold in the same Box, so the alert card sits on top of every tab and
        // the bottom bar.
        ForegroundAlertOverlay()
    }
    AppUpdateHost()
}
