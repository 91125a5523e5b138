/*
 * Walks the account flows end to end against StubServer. These cover setting the server address
 * through a hidden hold, email-code sign-in, the terms and password gates, session restore,
 * sign-out, account deletion and the 401 path. Each test instance has a fresh random email, so
 * accounts on the server don't collide. waitFor polls the Compose tree for up to 60 s, because
 * screens change only after the server answers.
 */
package com.ralrezo.xiaomoto.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrezo.xiaomoto.StartApp
import com.ralrezo.xiaomoto.StubServer
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.data.SessionGate
import com.ralrezo.xiaomoto.data.SessionStore
import com.ralrezo.xiaomoto.net.AuthClient
import com.ralrezo.xiaomoto.net.AuthException
import com.ralrezo.xiaomoto.net.CommunityClient
import com.ralrezo.xiaomoto.net.CommunityException
import java.net.ServerSocket
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = XiaoMotoApp.instance
    private val base get() = StubServer.baseUrl
    private val email = "rider-${UUID.randomUUID().toString().take(8)}@example.com"

    /** An address where nothing listens. */
    private fun deadUrl() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * The substring flag lets a caller match part of a longer text.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signed in as a new account that has passed both gates, on the settings tab. */
    private fun launchReady(): ActivityScenario<MainActivity> {
        StartApp.pointAtStandIns()
        // Saving a token from readyToken, with terms 2.0 and hasPassword, lets the app open past
        // both gates without the sign-in screens.
        app.session.save(StubServer.readyToken(email), email, "2.0", hasPassword = true)
        return ActivityScenario.launch(MainActivity::class.java).also {
            // onFirst is needed because more than one node carries 设置.
            compose.onAllNodesWithText("设置").onFirst().performClick()
        }
    }

    @Test
    fun newEmailSignsInWithCodeThenPassesTermsAndPasswordGates(): Unit = ActivityScenario.launch(MainActivity::class.java).use {
        // The server address first, through the hidden 3-second hold on the title.
        val title = compose.onNodeWithText("小moto安全驾驶指南")
        // A short drag off the title is no hold.
        title.performTouchInput { down(center); moveBy(Offset(0f, 400f)); up() }
        // Dragging 400 px off the title cancels the hold, so no address dialog appears.
        compose.onNodeWithText("保存").assertDoesNotExist()
        // The press is held for 3.2 s on the test clock, past the 3-second threshold, before
        // release.
        title.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_200)
        title.performTouchInput { up() }
        // Two nodes carry 服务器地址; the second one takes the text.
        compose.onAllNodesWithText("服务器地址")[1].performTextReplacement(base)
        compose.onNodeWithText("保存").performClick()
        assertEquals(base, app.settings.communityBaseUrl.value)

        compose.onNodeWithText("邮箱").performTextReplacement(email)
        compose.onNodeWithText("获取验证码").performClick()
        waitFor("验证码已发送，请查收邮件。")
        // A new email has no password, so password sign-in is not offered.
        compose.onNodeWithText("密码登录").assertDoesNotExist()
        // A wrong code is refused and leaves no token saved.
        compose.onNodeWithText("验证码").performTextReplacement("000000")
        compose.onNodeWithText("验证码登录").performClick()
        waitFor("验证码不对或已过期")
        assertNull(app.session.token.value)
        // StubServer.code returns the code it issued for this email.
        compose.onNodeWithText("验证码").performTextReplacement(StubServer.code(email))
        compose.onNodeWithText("验证码登录").performClick()

        // The server's terms, not the bundled ones.
        waitFor("服务器版 2.0", substring = true)
        assertEquals(SessionGate.Terms, app.session.gate.value)
        compose.onNodeWithText("同意").performClick()
        waitFor("保存密码")
        assertEquals("2.0", app.session.acceptedTerms.value)

        fun enter(password: String, confirm: String) {
            compose.onNodeWithText("新密码").performTextReplacement(password)
            compose.onNodeWithText("再输一次").performTextReplacement(confirm)
            compose.onNodeWithText("保存密码").performClick()
        }
        // The rules are checked in order: at least 8 characters, no leading or trailing spaces,
        // then both entries must match.
        enter("short", "short")
        compose.onNodeWithText("密码至少 8 位").assertExists()
        enter(" padded-pass ", " padded-pass ")
        compose.onNodeWithText("密码前后不能有空格").assertExists()
        enter("good-pass-1", "good-pass-2")
        compose.onNodeWithText("两次输入的密码不一样").assertExists()
        enter("good-pass-1", "good-pass-1")
        waitFor("骑行")
        assertEquals(SessionGate.Ready, app.session.gate.value)
        // The password now signs in too.
        assertTrue(AuthClient.signInWithPassword(base, email, "good-pass-1").me.hasPassword)
    }

    @Test
    fun restartResumesTheSessionAndRefreshRecomputesTheGate() {
        StartApp.pointAtStandIns()
        // Saved as if the last launch had seen both gates passed; the server knows better.
        app.session.save(StubServer.signIn(email), email, "2.0", hasPassword = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("骑行")
            // A second SessionStore reads the same persisted token and email.
            val restarted = SessionStore(app)
            assertEquals(app.session.token.value, restarted.token.value)
            assertEquals(email, restarted.email.value)
            // refresh takes the gate from the server, moving it back to Terms and clearing the
            // accepted version.
            assertNotNull(restarted.refresh(base))
            assertEquals(SessionGate.Terms, restarted.gate.value)
            assertEquals("", restarted.acceptedTerms.value)

            // The refresh runs off the test thread. Its Terms gate brings up the terms screen,
            // where declining signs out.
            Thread { app.session.refresh(base) }.start()
            waitFor("不同意，退出登录")
            compose.onNodeWithText("不同意，退出登录").performClick()
            waitFor("获取验证码")
            // A new SessionStore also finds no token, so sign-out removed the stored session as
            // well.
            assertNull(SessionStore(app).token.value)
        }
    }

    @Test
    fun signOutReturnsToSignIn(): Unit = launchReady().use {
        val token = app.session.token.value!!
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        waitFor("获取验证码")
        assertNull(app.session.token.value)
        // After sign-out the server refuses the old token with 401, so the session ended on the
        // server too.
        val refused = assertThrows(AuthException::class.java) { AuthClient.me(base, token) }
        assertEquals(401, refused.code)
    }

    @Test
    fun deletionClearsTheSessionOnlyWhenTheServerAgrees(): Unit = launchReady().use {
        val token = app.session.token.value!!
        // With nothing listening, deletion fails and the token is kept.
        app.settings.setCommunityBaseUrl(deadUrl())
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        compose.onNodeWithText("确认注销").performClick()
        waitFor("连不上服务器")
        assertEquals(token, app.session.token.value)

        app.settings.setCommunityBaseUrl(base)
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        compose.onNodeWithText("确认注销").performClick()
        waitFor("获取验证码")
        assertNull(app.session.token.value)
        // After deletion succeeds, a password sign-in for that email is refused.
        assertThrows(AuthException::class.java) { AuthClient.signInWithPassword(base, email, "password-123") }
    }

    @Test
    fun unauthorizedAnswerAnywhereClearsTheSession(): Unit = launchReady().use {
        // A token the server does not know makes sync fail with CommunityException. That failure
        // alone clears the session and returns to sign-in.
        app.session.save("stale-token", email, "2.0", hasPassword = true)
        assertThrows(CommunityException::class.java) { CommunityClient.sync(base) }
        waitFor("获取验证码")
        assertNull(app.session.token.value)
    }

    @Test
    fun termsFallBackToTheBundledTextWithoutServer(): Unit = launchReady().use {
        // With the server reachable, the terms dialog shows the server's version.
        compose.onNodeWithText("用户协议").performScrollTo().performClick()
        waitFor("服务器版 2.0", substring = true)
        compose.onNodeWithText("关闭").performClick()

        // With the server unreachable, the dialog falls back to the bundled text.
        app.settings.setCommunityBaseUrl(deadUrl())
        compose.onNodeWithText("用户协议").performScrollTo().performClick()
        waitFor("本文随应用附带", substring = true)
    }
}
