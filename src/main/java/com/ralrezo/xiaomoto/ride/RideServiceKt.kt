package com.ralrezo.xiaomoto.ride

import android.speech.tts.TextToSpeech
import java.util.Locale

// 只有设置中文成功（返回值 >= 0）才算有中文语音；缺数据或不支持都算缺失。
private fun chineseAvailable(engine: TextToSpeech): Boolean =
    when (val result = engine.setLanguage(Locale.SIMPLIFIED_CHINESE)) {
        // Missing data and unsupported language are negative codes, so these branches and the `>=
        // 0` test agree.
        TextToSpeech.LANG_MISSING_DATA,
        TextToSpeech.LANG_NOT_SUPPORTED -> false
        else -> result >= 0
    }
