package com.ralrezo.xiaomoto.data

import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointCodec
import com.ralrezo.xiaomoto.net.CommunityClient
import java.io.File

/**
 * Community submissions that can't go out now (no address, no network, a server error) wait on
 * disk in dir/uploads, each as a one-point file with its photo beside it, until flush sends them.
 */
class UploadQueue(dir: File, private val settings: SettingsStore, private val points: PointRepository) {
    private val queueDir = File(dir, "uploads")

    /** True when the point went out now; false when it was kept for a later flush. */
    fun submitOrQueue(point: EnforcementPoint, photo: ByteArray?): Boolean {
        if (send(point, photo)) return true
        synchronized(this) {
            queueDir.mkdirs()
            File(queueDir, "${point.id}.json").writeText(PointCodec.encodeJSON(listOf(point)))
            val jpg = File(queueDir, "${point.id}.jpg")
            if (photo != null) jpg.writeBytes(photo) else jpg.delete()
        }
        return false
    }

    /** Sends what is queued, oldest first; what still fails stays queued. */
    @Synchronized
    fun flush() {
        val queued = queueDir.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.lastModified() } ?: return
        for (file in queued) {
            val point = runCatching { PointCodec.decodeJSON(file.readText()).first() }.getOrNull()
            val jpg = File(queueDir, file.nameWithoutExtension + ".jpg")
            // A point edited while it waited goes out as it now stands.
            if (point != null && !send(points.local.value.firstOrNull { it.id == point.id } ?: point, jpg.takeIf { it.exists() }?.readBytes())) continue
            file.delete()
            jpg.delete()
        }
    }

    private fun send(point: EnforcementPoint, photo: ByteArray?): Boolean {
        val base = settings.communityBaseUrl.value.trim()
        if (base.isEmpty()) return false
        return runCatching { CommunityClient.submit(base, settings.deviceId, point, photo) }.isSuccess
    }
}
