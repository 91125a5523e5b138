/*
 * Builds user-facing status messages for marking and uploading violation points.
 */
package com.ralrezo.xiaomoto.core

object PlacementStatus {
    const val notFound = "高德没找到这个地点，已保存待后台核对"

    fun reviewPrompt(marked: Int): String = "已标注 $marked 个违法点，请核对后上传"

    /**
     * For example, marked 3 and uploaded 1 reaches the last branch. A marked count of zero or less
     * returns empty.
     */
    fun sentence(marked: Int, uploaded: Int): String = when {
        marked <= 0 -> ""
        uploaded >= marked -> "已标注并上传 $marked 个违法点"
        uploaded <= 0 -> "已标注 $marked 个违法点，有网后会上传"
        else -> "已标注 $marked 个违法点，已上传 $uploaded 个"
    }

    fun amapMatch(name: String): String = "高德匹配：$name"
}
