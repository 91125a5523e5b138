/*
 * Exception whose message is the text AmapClient shows for failed requests.
 */
package com.ralrezo.xiaomoto.net

class AmapException(message: String) : Exception(message)
