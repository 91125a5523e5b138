/*
 * Exception for app-update failures, carrying only a message.
 */
package com.ralrezo.xiaomoto.net

class AppUpdateException(message: String) : Exception(message)
