/*
 * Holds the screens a rider sees before the main tabs: email sign-in, the terms gate and the
 * password gate, plus the shared password form. Every network call goes through background, which
 * runs it on a new thread and delivers a Result on the main looper, so Compose state is only
 * written there. SignInScreen first requests a code, then signs in by code or password and stores
 * the login in app.session. TermsGate loads the terms from the server or the bundled asset, then
 * either records acceptance or logs out. The server address is read from
 * app.settings.communityBaseUrl when each request starts.
 */
package com.ralrezo.xiaomoto.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.gestures.awaitEachGesture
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralrezo.xiaomoto.XiaoMotoApp
import com.ralrezo.xiaomoto.data.SessionGate
import com.ralrezo.xiaomoto.net.AuthClient
import com.ralrezo.xiaomoto.net.PasswordRules

/** Runs work off the main thread and hands its result back on the main looper. */
private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
    // Each call starts its own plain thread with no pool or cancellation, so done still runs after
    // the calling screen has left composition.
    Thread {
        // runCatching turns an exception from work into Result.failure, so errors reach done
        // instead of ending the thread.
        val result = runCatching(work)
        // Posting to the main looper lets done write Compose state and start other UI work without
        // leaving the main thread.
        Handler(Looper.getMainLooper()).post { done(result) }
    }.start()
}

/** The current terms from the server; the bundled text when the server can't be reached. */
private fun loadTerms(context: Context, baseUrl: String, version: String): AuthClient.Terms =
    runCatching { AuthClient.terms(baseUrl) }.getOrElse {
        // Any failure of AuthClient.terms lands here, not only an unreachable server; the caller's
        // version is paired with the bundled text. If the asset read throws too, the exception
        // leaves loadTerms.
        AuthClient.Terms(version, context.assets.open("legal/terms.md").bufferedReader(Charsets.UTF_8).use { it.readText() })
    }

/**
 * 未登录时的首屏。标题按住 3 秒打开服务器地址；邮箱收一次性验证码登录，设过密码的账号也可用密码。
 */
@Composable
fun SignInScreen() {
    val app = XiaoMotoApp.instance
    // serverField and showServer stay MutableState objects rather than delegated vars because they
    // are handed to settingsGesture on the title.
    val serverField = remember { mutableStateOf("") }
    val showServer = remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // codeSent switches the form from the request step to code entry; any edit of the email sets
    // it back to false.
    var codeSent by remember { mutableStateOf(false) }
    // Set from requestCode's result, and the only thing that decides whether the password field
    // and button appear.
    var hasPassword by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Shared by the code and password buttons: work gets the server address and must return an
    // AuthClient.Login, which is saved on success or turned into message on failure.
    fun signIn(work: (String) -> AuthClient.Login) {
        busy = true
        message = null
        // The address is read on the main thread before the worker starts, so the request uses the
        // address as it was at the click.
        val server = app.settings.communityBaseUrl.value
        background({ work(server) }) { result ->
            busy = false
            result.onSuccess { login ->
                val me = login.me
                app.session.save(login.token, me.email, me.termsVersion, me.hasPassword)
                // currentTerms is what TermsGate later passes to loadTerms as the fallback
                // version.
                app.session.currentTerms.value = me.termsCurrent
                // save knows only the password; the terms come first.
                if (!me.termsAccepted) app.session.gate.value = SessionGate.Terms
            }.onFailure { message = it.message ?: "登录失败" }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "小moto安全驾驶指南",
            Modifier.pointerInput(Unit) { awaitEachGesture { settingsGesture(app, serverField, showServer) } },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text("用邮箱登录。我们会发一次性验证码到邮箱；设置过密码的账号也可以用密码登录。")
        OutlinedTextField(
            email,
            { email = it; codeSent = false },
            Modifier.fillMaxWidth(),
            label = { Text("邮箱") },
            singleLine = true,
        )
        if (!codeSent) {
            // busy disables the button while a request runs, so repeated taps can't start a second
            // request.
            Button(enabled = !busy && email.isNotBlank(), onClick = {
                busy = true
                message = null
                val server = app.settings.communityBaseUrl.value
                background({ AuthClient.requestCode(server, email) }) { result ->
                    busy = false
                    // requestCode's Boolean result says whether the account already has a
                    // password.
                    result.onSuccess { hasPassword = it; codeSent = true; message = "验证码已发送，请查收邮件。" }
                        .onFailure { message = it.message ?: "验证码发送失败" }
                }
            }) { Text("获取验证码") }
        } else {
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("验证码") }, singleLine = true)
            Button(enabled = !busy && code.isNotBlank(), onClick = {
                signIn { AuthClient.signInWithCode(it, email, code) }
            }) { Text("验证码登录") }
            if (hasPassword) {
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // isNotEmpty, not isNotBlank: a password made only of spaces still enables this
                // button.
                Button(enabled = !busy && password.isNotEmpty(), onClick = {
                    signIn { AuthClient.signInWithPassword(it, email, password) }
                }) { Text("密码登录") }
            }
        }
        // One line for both progress and errors; each request clears it before it starts.
        message?.let { Text(it) }
    }

    // Saving stores the address, then calls app.uploads.flush() on its own thread so that call
    // does not block the main thread.
    if (showServer.value) AlertDialog(
        onDismissRequest = { showServer.value = false },
        confirmButton = {
            TextButton(onClick = {
                app.settings.setCommunityBaseUrl(serverField.value)
                Thread { app.uploads.flush() }.start()
                showServer.value = false
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showServer.value = false }) { Text("取消") } },
        title = { Text("服务器地址") },
        text = {
            OutlinedTextField(serverField.value, { serverField.value = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") })
        },
    )
}

/**
 * 用户协议。给了 accept 时是必须确认的一关：同意或退出登录；否则只是阅读，关闭即可。
 */
@Composable
fun TermsDialog(text: String, accept: (() -> Unit)? = null, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (accept == null) onDismiss() },
        confirmButton = {
            if (accept != null) TextButton(onClick = accept) { Text("同意") }
            else TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = { if (accept != null) TextButton(onClick = onDismiss) { Text("不同意，退出登录") } },
        title = { Text("用户协议") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Multiline mode strips the leading # run from every line, e.g. "## 1. 总则" becomes
                // "1. 总则"; other markdown shows as raw text.
                Text(text.replace(Regex("(?m)^#+\\s*"), ""))
            }
        },
    )
}

/** SessionGate.Terms: the current terms must be accepted before anything else. */
@Composable
fun TermsGate() {
    val app = XiaoMotoApp.instance
    val context = LocalContext.current
    var terms by remember { mutableStateOf<AuthClient.Terms?>(null) }
    // Only a counter used as the LaunchedEffect key: each increment reruns the effect and loads
    // the terms again.
    var loads by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val server = app.settings.communityBaseUrl.value
    // The effect only starts a thread and returns; it runs on first composition and again whenever
    // loads changes.
    LaunchedEffect(loads) {
        // On failure terms gets null. On the first load this keeps the loading text. On a reload
        // the older terms stay shown.
        background({ loadTerms(context, server, app.session.currentTerms.value) }) { terms = it.getOrNull() }
    }
    // Copied to a local val so the null check smart-casts; the delegated var can't be smart-cast.
    val current = terms
    if (current == null) {
        Box(Modifier.fillMaxSize().padding(24.dp)) { Text("正在加载协议…") }
        return
    }
    // A failure message is prepended above the terms with a blank line; listOfNotNull drops it
    // while message is null.
    TermsDialog(listOfNotNull(message, current.markdown).joinToString("\n\n"), accept = {
        val token = app.session.token.value ?: return@TermsDialog
        background({ AuthClient.acceptTerms(server, token, current.version) }) { result ->
            result.onSuccess { app.session.markTerms(current.version) }.onFailure {
                // The terms may have changed meanwhile: show the newest.
                message = it.message ?: "确认协议失败"
                // Reloading also picks up a newer version, so the next tap accepts what is on
                // screen.
                loads++
            }
        }
    }) {
        // The logout request is fire-and-forget with errors swallowed, while session.clear() runs
        // at once; the token is read before clearing.
        val token = app.session.token.value
        if (token != null) Thread { runCatching { AuthClient.logout(server, token) } }.start()
        app.session.clear()
    }
}

/** SessionGate.Password: an account without a password sets one here; it can't be skipped. */
@Composable
fun PasswordGate() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("设置密码", style = MaterialTheme.typography.headlineSmall)
        Text("账号还没有密码。设置后可以用邮箱和密码登录。")
        // onDone is empty here; required hides the cancel button, so saving a password is the only
        // way through the form.
        PasswordForm(true) {}
    }
}

/**
 * 新密码和确认，先过 PasswordRules 再发给服务器；保存成功后 session 记下已有密码。
 * required 为 true 时没有取消按钮。onDone 报告是否已保存。
 */
@Composable
fun PasswordForm(required: Boolean, onDone: (Boolean) -> Unit) {
    val app = XiaoMotoApp.instance
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Holds both the PasswordRules result and a server error, shown in the error colour below the
    // hint.
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("新密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            confirm,
            { confirm = it },
            Modifier.fillMaxWidth(),
            label = { Text("再输一次") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // The length comes from PasswordRules.MIN_LENGTH, so the hint follows the rule checked on
        // save.
        Text("至少 ${PasswordRules.MIN_LENGTH} 位，前后不要有空格。", style = MaterialTheme.typography.bodySmall)
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row {
            // Validation runs before any network call; with a problem, or with no token, it
            // returns without sending anything.
            Button(enabled = !busy, onClick = {
                problem = PasswordRules.problem(password, confirm)
                val token = app.session.token.value
                if (problem != null || token == null) return@Button
                busy = true
                val server = app.settings.communityBaseUrl.value
                background({ AuthClient.setPassword(server, token, password) }) { result ->
                    busy = false
                    result.onSuccess {
                        // The session is updated before onDone(true), so a caller reacting to
                        // onDone sees the password as set.
                        app.session.markPasswordSet()
                        onDone(true)
                    }.onFailure { problem = it.message ?: "密码保存失败" }
                }
            }) { Text("保存密码") }
            // Only optional forms offer cancel, which reports false without touching the session.
            if (!required) TextButton(onClick = { onDone(false) }) { Text("取消") }
        }
    }
}
