package com.ralrezo.xiaomoto.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/** Photo helpers for the upload and screenshot dialogs. */
object ImageTools {
    fun decode(context: Context, uri: Uri): Bitmap =
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IllegalArgumentException("无法读取图片")

    /** A fresh JPEG: only the pixels are encoded, so no location or other metadata is carried. */
    fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()

    /** A copy whose area inside rect is drawn in coarse blocks, each the colour of its centre. */
    fun pixelate(bitmap: Bitmap, rect: RectF): Bitmap {
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val left = max(0, rect.left.toInt())
        val top = max(0, rect.top.toInt())
        val right = min(out.width, rect.right.toInt())
        val bottom = min(out.height, rect.bottom.toInt())
        val block = max(8, min(right - left, bottom - top) / 6)
        val canvas = Canvas(out)
        val paint = Paint()
        for (y in top until bottom step block) for (x in left until right step block) {
            val w = min(block, right - x)
            val h = min(block, bottom - y)
            paint.color = bitmap.getPixel(x + w / 2, y + h / 2)
            canvas.drawRect(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), paint)
        }
        return out
    }

    /** Maps rect from a ContentScale.Fit image box (letterbox included) to bitmap pixels. */
    fun mapRect(viewWidth: Int, viewHeight: Int, bitmapWidth: Int, bitmapHeight: Int, rect: RectF): RectF {
        val scale = min(viewWidth.toFloat() / bitmapWidth, viewHeight.toFloat() / bitmapHeight)
        val dx = (viewWidth - bitmapWidth * scale) / 2
        val dy = (viewHeight - bitmapHeight * scale) / 2
        fun x(v: Float) = ((v - dx) / scale).coerceIn(0f, bitmapWidth.toFloat())
        fun y(v: Float) = ((v - dy) / scale).coerceIn(0f, bitmapHeight.toFloat())
        return RectF(x(rect.left), y(rect.top), x(rect.right), y(rect.bottom))
    }
}
