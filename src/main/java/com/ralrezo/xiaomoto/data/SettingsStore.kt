package com.ralrezo.xiaomoto.data

import android.content.Context
import android.content.pm.PackageManager
import com.ralrezo.xiaomoto.core.AlertSettings
import com.ralrezo.xiaomoto.core.AmapRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/** App settings, kept in the preferences file "xiaomoto" across restarts. */
class SettingsStore(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("xiaomoto", Context.MODE_PRIVATE)
    private val defaults = AlertSettings()

    private val _communityBaseUrl = MutableStateFlow(prefs.getString(KEY_BASE_URL, "") ?: "")
    val communityBaseUrl: StateFlow<String> = _communityBaseUrl

    private val _outerMeters = MutableStateFlow(prefs.getFloat(KEY_OUTER, defaults.outerMeters.toFloat()).toDouble())
    val outerMeters: StateFlow<Double> = _outerMeters
    private val _innerMeters = MutableStateFlow(prefs.getFloat(KEY_INNER, defaults.innerMeters.toFloat()).toDouble())
    val innerMeters: StateFlow<Double> = _innerMeters

    private val _mutedIds = MutableStateFlow(prefs.getStringSet(KEY_MUTED, emptySet())?.toSet() ?: emptySet())
    val mutedIds: StateFlow<Set<String>> = _mutedIds

    private val _amapPrivacyAgreed = MutableStateFlow(prefs.getBoolean(KEY_PRIVACY, false))
    val amapPrivacyAgreed: StateFlow<Boolean> = _amapPrivacyAgreed

    /** Made once and kept, so the server can tell this device's submissions apart. */
    val deviceId: String = prefs.getString(KEY_DEVICE, null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString(KEY_DEVICE, it).apply()
    }

    init {
        AmapRequest.host = prefs.getString(KEY_AMAP_URL, null)?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: AmapRequest.host
    }

    var outer: Double
        get() = _outerMeters.value
        set(value) = saveDistances(value, _innerMeters.value)

    var inner: Float
        get() = _innerMeters.value.toFloat()
        set(value) = saveDistances(_outerMeters.value, value.toDouble())

    /** Both rings pass through AlertSettings' rules, so the inner ring stays inside the outer. */
    private fun saveDistances(outer: Double, inner: Double) {
        val rules = AlertSettings(outerMeters = outer, innerMeters = inner).apply { normalize() }
        prefs.edit().putFloat(KEY_OUTER, rules.outerMeters.toFloat()).putFloat(KEY_INNER, rules.innerMeters.toFloat()).apply()
        _outerMeters.value = rules.outerMeters
        _innerMeters.value = rules.innerMeters
    }

    fun setCommunityBaseUrl(url: String) {
        val trimmed = url.trim()
        prefs.edit().putString(KEY_BASE_URL, trimmed).apply()
        _communityBaseUrl.value = trimmed
    }

    fun mute(pointId: String) = saveMuted(_mutedIds.value + pointId)

    fun clearMuted() = saveMuted(emptySet())

    private fun saveMuted(ids: Set<String>) {
        prefs.edit().putStringSet(KEY_MUTED, ids).apply()
        _mutedIds.value = ids
    }

    fun setAmapPrivacyAgreed(agreed: Boolean) {
        prefs.edit().putBoolean(KEY_PRIVACY, agreed).apply()
        _amapPrivacyAgreed.value = agreed
    }

    /** The Amap Web service key: the app's configuration, blank in the repository. */
    fun effectiveAmapKey(): String = configured(KEY_AMAP_WEB, "com.ralrezo.xiaomoto.AMAP_WEB_KEY")

    /** The Amap map SDK key, from the same configuration. */
    fun effectiveAndroidMapKey(): String = configured(KEY_AMAP_ANDROID, "com.amap.api.v2.apikey")

    private fun configured(key: String, metaName: String): String =
        prefs.getString(key, null)?.takeIf { it.isNotBlank() }
            ?: runCatching {
                app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString(metaName)
            }.getOrNull().orEmpty()

    private companion object {
        const val KEY_BASE_URL = "community_base_url"
        const val KEY_AMAP_URL = "amap_base_url"
        const val KEY_AMAP_WEB = "amap_web_key"
        const val KEY_AMAP_ANDROID = "amap_android_key"
        const val KEY_OUTER = "outer_meters"
        const val KEY_INNER = "inner_meters"
        const val KEY_MUTED = "muted_ids"
        const val KEY_PRIVACY = "amap_privacy_agreed"
        const val KEY_DEVICE = "device_id"
    }
}
