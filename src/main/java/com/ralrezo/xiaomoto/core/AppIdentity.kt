/*
 * Holds the app's display name as one compile-time string.
 */
package com.ralrezo.xiaomoto.core

/** 应用名常量 */
object AppIdentity {
    const val displayName = "小moto安全驾驶指南"
}
