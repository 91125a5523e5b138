/*
 * Community-call failure carrying only a message, with no status code.
 */
package com.ralrezo.xiaomoto.net

class CommunityException(message: String) : Exception(message)
