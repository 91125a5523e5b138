/*
 * Account-call failure; code is the HTTP status, or 0 when no reply arrived.
 */
package com.ralrezo.xiaomoto.net

class AuthException(message: String, val code: Int) : Exception(message)
