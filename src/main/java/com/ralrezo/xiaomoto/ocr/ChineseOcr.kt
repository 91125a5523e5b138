/*
 * Recognizes Chinese text in a bitmap by looking up ML Kit's bundled recognizer classes and
 * members by name through reflection. recognize builds an options object, has the creator make a
 * recognizer from a wrapped application context, then loads it, runs one pass and releases it in a
 * finally block. A renamed class or a changed signature surfaces as a reflection exception thrown
 * from recognize.
 */
package com.ralrezo.xiaomoto.ocr

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock

/**
 * 通过反射调用 ML Kit 中文文字识别模块的内部类来识别图片里的文字。
 */
object ChineseOcr {

    /** 识别选项里用到的模型配置名和模块名。 */
    private const val CONFIG =
        "taser_tflite_gocrchinese_and_latin_mbv2_aksara_layout_gcn_mobile"
    private const val MODULE = "optional-module-text-chinese"

    /**
     * 跑一次识别，返回整段文字；识别器用完后释放。
     * 反射失败或识别器没创建出来时抛异常。
     */
    fun recognize(context: Context, bitmap: Bitmap): String {
        val booleanType = java.lang.Boolean.TYPE
        val intType = Integer.TYPE
        val longType = java.lang.Long.TYPE

        // 0) 识别选项：zbom 的 7 参数构造器。
        val optionsClass = Class.forName(
            "com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbom",
        )
        // The argument types and values must match the seven-parameter constructor exactly, or the
        // lookup or newInstance throws.
        val options = optionsClass.getConstructor(
            String::class.java, String::class.java, String::class.java,
            booleanType, intType, String::class.java, booleanType,
        ).newInstance(CONFIG, MODULE, null, false, 2, "zh", false)

        // 1) 识别器工厂。
        val creator = Class.forName(
            "com.google.mlkit.vision.text.bundled.common.BundledTextRecognizerCreator",
        ).getDeclaredConstructor().newInstance()

        // 2) 用 ObjectWrapper 包好 context，交给 newTextRecognizerWithOptions 造出识别器。
        val wrapperType = Class.forName("com.google.android.gms.dynamic.IObjectWrapper")
        val objectWrapper = Class.forName("com.google.android.gms.dynamic.ObjectWrapper")
        val wrap = objectWrapper.getMethod("wrap", Any::class.java)
        val recognizerMethod = creator.javaClass.getMethod(
            "newTextRecognizerWithOptions",
            wrapperType,
            optionsClass,
        )
        // Wraps the application context rather than the passed one, so the recognizer never
        // receives an activity context.
        val wrappedContext = wrap.invoke(null, context.applicationContext)
        val recognizer = recognizerMethod.invoke(creator, wrappedContext, options)
            ?: error("中文识别器没有创建出来")

        return try {
            // 3) zbc 加载识别器；zbb 对包好的位图和元数据（zbnx）跑识别，
            //    结果文字在字段 zba 里；最后 zbd 释放。
            recognizer.javaClass.getMethod("zbc").invoke(recognizer)
            val imageClass = Class.forName(
                "com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbnx",
            )
            // elapsedRealtime is in milliseconds, so multiplying by 1000 passes the timestamp in
            // microseconds.
            val meta = imageClass.getConstructor(
                intType, intType, intType, intType, longType,
            ).newInstance(-1, bitmap.width, bitmap.height, 0, SystemClock.elapsedRealtime() * 1000)
            val result = recognizer.javaClass.getMethod("zbb", wrapperType, imageClass)
                .invoke(recognizer, wrap.invoke(null, bitmap), meta)
            // A null result or a zba value that is not a String gives an empty string; a missing
            // field still throws.
            result?.javaClass?.getDeclaredField("zba")?.apply { isAccessible = true }
                ?.get(result) as? String ?: ""
        } finally {
            // Errors from releasing are swallowed, so they never replace the returned text or an
            // exception thrown inside try.
            runCatching { recognizer.javaClass.getMethod("zbd").invoke(recognizer) }
        }
    }
}
