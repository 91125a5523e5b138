/*
 * Checks the rules in the order written and returns the message of the first one that fails, or
 * null when all pass.
 */
package com.ralrezo.xiaomoto.net

/**
 * 密码的本地检查：长度下限、按 UTF-8 字节数算的 72 字节上限、前后空格、两次输入是否一致。
 */
object PasswordRules {
    const val MIN_LENGTH = 8

    /** 哪里不对，就返回这一行说明；都对就返回 null。 */
    fun problem(password: String, confirm: String): String? = when {
        password.length < MIN_LENGTH -> "密码至少 $MIN_LENGTH 位"
        // Counts UTF-8 bytes, not characters, so 25 Chinese characters take 75 bytes and fail
        // here.
        password.toByteArray(Charsets.UTF_8).size > 72 -> "密码太长了"
        password.trim() != password -> "密码前后不能有空格"
        password != confirm -> "两次输入的密码不一样"
        else -> null
    }
}
