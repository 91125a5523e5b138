/*
 * Wraps app content in one fixed dark Material 3 color scheme and adds a helper that turns a
 * StateFlow into Compose State.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.StateFlow

private val Amber = Color(0xFFFFC107)
private val Ink = Color(0xFF12110E)
private val Paper = Color(0xFFF5F1E8)

/**
 * Only these roles are overridden, and all other roles keep the darkColorScheme defaults. The
 * system light or dark setting is never consulted.
 */
private val colors = darkColorScheme(
    primary = Amber,
    onPrimary = Ink,
    background = Ink,
    onBackground = Paper,
    surface = Color(0xFF1C1A16),
    onSurface = Paper,
)

@Composable
fun XiaoMotoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}

/**
 * This directly delegates to collectAsState, which starts from the flow's current value and
 * recomposes on each emission.
 */
@Composable
fun <T> StateFlow<T>.collectAsStateCompat() = collectAsState()
