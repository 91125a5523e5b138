/*
 * Holds the signed-in session in observable flows and persists the token, email and accepted terms
 * version. The init block loads the saved values once the preferences are open. hasPassword and
 * gate are not persisted, so after each launch they start at true and Ready until save or refresh
 * sets them. refresh asks AuthClient.me for the account and recomputes the gate. save, markTerms,
 * markPasswordSet and clear move the gate in between.
 */
package com.ralrezo.xiaomoto.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ralrezo.xiaomoto.net.AuthClient
import com.ralrezo.xiaomoto.net.AuthException
import kotlinx.coroutines.flow.MutableStateFlow

/** Login session — persists the session token, email and accepted terms version. */
class SessionStore(context: Context) {

    /**
     * A null token means signed out, and refresh then returns null without any network call.
     */
    val token = MutableStateFlow<String?>(null)
    val email = MutableStateFlow("")

    /** Last terms version the user accepted. */
    val acceptedTerms = MutableStateFlow("")

    /** Latest terms version, as reported by the server. */
    val currentTerms = MutableStateFlow("1.0")

    /**
     * Gate the account has to pass before normal use. Terms are checked first,
     * then the password setup.
     */
    val gate = MutableStateFlow(SessionGate.Ready)

    private val prefs: SharedPreferences = open(context.applicationContext)

    init {
        // A blank stored token is treated as no token.
        token.value = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        email.value = prefs.getString(KEY_EMAIL, "") ?: ""
        acceptedTerms.value = prefs.getString(KEY_TERMS, "") ?: ""
        // The current terms version is not stored, so at startup it equals the accepted one, or
        // "1.0" if none was accepted, until refresh reports the server's value.
        currentTerms.value = acceptedTerms.value.ifBlank { "1.0" }
    }

    fun save(token: String, email: String, termsVersion: String, hasPassword: Boolean? = null) {
        // apply writes to disk asynchronously, and the flows below update immediately.
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EMAIL, email)
            .putString(KEY_TERMS, termsVersion)
            .apply()
        this.token.value = token
        this.email.value = email
        acceptedTerms.value = termsVersion
        currentTerms.value = termsVersion
        if (hasPassword != null) this.hasPassword.value = hasPassword
        // Only an explicit false yields the Password gate: save(..., hasPassword = false) gives
        // Password, while leaving it null gives Ready even if hasPassword is already false.
        gate.value = if (hasPassword == false) SessionGate.Password else SessionGate.Ready
    }

    /** The user set their password; lift the password gate. */
    fun markPasswordSet() {
        hasPassword.value = true
        // Only the Password gate is lifted; a Terms gate stays.
        if (gate.value == SessionGate.Password) gate.value = SessionGate.Ready
    }

    fun markTerms(version: String) {
        prefs.edit().putString(KEY_TERMS, version).apply()
        acceptedTerms.value = version
        currentTerms.value = version
        // The password gate still stands for an account without one.
        gate.value = if (hasPassword.value) SessionGate.Ready else SessionGate.Password
    }

    /** Whether the signed-in account has a password set. */
    val hasPassword = MutableStateFlow(true)

    fun clear() {
        // This wipes every key, including the accepted terms version.
        prefs.edit().clear().apply()
        token.value = null
        email.value = ""
        acceptedTerms.value = ""
        hasPassword.value = true
        gate.value = SessionGate.Ready
    }

    /** Refreshes the account and updates the gate. */
    fun refresh(baseUrl: String): AuthClient.Me? {
        val current = token.value ?: return null
        return try {
            val me = AuthClient.me(baseUrl, current)
            prefs.edit()
                .putString(KEY_EMAIL, me.email)
                .putString(KEY_TERMS, me.termsVersion)
                .apply()
            email.value = me.email
            acceptedTerms.value = me.termsVersion
            currentTerms.value = me.termsCurrent.ifBlank { "1.0" }
            hasPassword.value = me.hasPassword
            // Terms are checked before the password: with termsAccepted false and hasPassword
            // false, the gate is Terms.
            gate.value = when {
                !me.termsAccepted -> SessionGate.Terms
                !me.hasPassword -> SessionGate.Password
                else -> SessionGate.Ready
            }
            me
        } catch (e: AuthException) {
            // A 401 means the token is no longer valid: clear the session.
            if (e.code == 401) clear()
            null
        } catch (_: Exception) {
            // Any other failure, such as a network error, returns null and leaves the stored
            // session as it was.
            null
        }
    }

    private fun open(context: Context): SharedPreferences {
        // Encrypted storage when the Keystore cooperates, a private file otherwise.
        return try {
            // If building the master key or creating the encrypted preferences throws, the plain
            // file below is used instead. The two stores have different names, so they never share
            // saved values.
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context,
                "xiaomoto.session",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (_: Exception) {
            context.getSharedPreferences("xiaomoto.session.plain", Context.MODE_PRIVATE)
        }
    }

    private companion object {
        /**
         * These keys are shared by init, save, markTerms and refresh, so renaming one orphans
         * previously saved values.
         */
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
        const val KEY_TERMS = "terms"
    }
}
