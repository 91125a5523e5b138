/*
 * Sealed set of update states for the UI, so a `when` over it must handle every case; only
 * AllowInstall carries a downloaded file.
 */
package com.ralrezo.xiaomoto.net

import com.ralrezo.xiaomoto.core.AppRelease
import java.io.File

/** 更新这件事对界面说的话。 */
sealed interface UpdateUi {
    /** 没动静。 */
    data object Idle : UpdateUi
    data class Offer(val release: AppRelease) : UpdateUi
    data class Progress(val fraction: Float) : UpdateUi
    /** 给用户看的一行提示。 */
    data class Notice(val text: String) : UpdateUi
    /** 可以装了：[file] 是下好的安装包。 */
    data class AllowInstall(val file: File, val force: Boolean) : UpdateUi
}
