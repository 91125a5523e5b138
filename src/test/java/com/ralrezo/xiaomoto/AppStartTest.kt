/*
 * Boots the app signed in through StartApp.launchSignedIn, checks that the tab bar shows, and
 * switches to the settings tab.
 */
package com.ralrezo.xiaomoto

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedInStartShowsTheThreeTabs() {
        // use closes the ActivityScenario when the checks end, even after a failed assertion.
        StartApp.launchSignedIn().use {
            compose.onNodeWithText("地图").assertIsDisplayed()
            compose.onNodeWithText("骑行").assertIsDisplayed()
            compose.onNodeWithText("设置").performClick()
            // The settings tab has opened only if this text from its screen appears after the
            // click.
            compose.onNodeWithText("提醒距离").assertIsDisplayed()
        }
    }
}
