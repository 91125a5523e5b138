package com.ralrezo.xiaomoto.data

/** Where the signed-in account has to go before normal use. */
enum class SessionGate {
    /** Terms accepted and a password in place — the app is usable. */
    Ready,

    /** Current terms not yet accepted. */
    Terms,

    /** Terms accepted but no password yet. */
    Password,
}
