/*
 * Keeps two lists of enforcement points, the user's own and a community set, each in a StateFlow
 * and mirrored to its own JSON file in the given directory. Both flows are seeded from disk when
 * the repository is built. Every mutating method builds a new list, publishes it to the flow, and
 * only then rewrites the whole file, so observers see the change before the write finishes. The
 * mutators are synchronized on the repository so their read-modify-write steps don't interleave;
 * alertPoints and the exports read without the lock.
 */
package com.ralrezo.xiaomoto.data

import com.ralrezo.xiaomoto.core.EnforcementPoint
import com.ralrezo.xiaomoto.core.PointCodec
import com.ralrezo.xiaomoto.core.PointCodecException
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PointRepository(dir: File) {

    /**
     * Separate files let applyCommunity replace the community set without touching the user's
     * points.
     */
    private val localFile = File(dir, "points.json")
    private val communityFile = File(dir, "community.json")

    /**
     * read runs during construction, and a missing or undecodable file gives an empty list, so
     * construction never fails on bad data; an undecodable file is copied aside first.
     */
    private val localFlow = MutableStateFlow(read(localFile))
    private val communityFlow = MutableStateFlow(read(communityFile))

    val local: StateFlow<List<EnforcementPoint>> = localFlow
    val community: StateFlow<List<EnforcementPoint>> = communityFlow

    /** Input for the alert engine: located local points plus community points. */
    fun alertPoints(): List<EnforcementPoint> =
        localFlow.value.filter { it.located } + communityFlow.value

    @Synchronized
    fun upsert(point: EnforcementPoint) {
        // The new point goes through PointCodec.merging rather than a plain append, and the merged
        // result replaces the whole list.
        val updated = PointCodec.merging(localFlow.value, listOf(point))
        localFlow.value = updated
        write(localFile, updated)
    }

    @Synchronized
    fun delete(id: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        val updated = localFlow.value.filterNot { it.id == id }
        localFlow.value = updated
        write(localFile, updated)
    }

    /** Imports a JSON backup or GPX file, merging into local points. Returns the decoded count. */
    @Synchronized
    fun importText(text: String): Int {
        val imported = when {
            // The JSON test runs first, so text that starts with "{" or contains a quoted points
            // key goes to the JSON decoder even if it also holds GPX tags; for example, "
            // {\"points\":[]}" trims to "{" and is decoded as JSON.
            text.trimStart().startsWith("{") || text.contains("\"points\"") -> PointCodec.decodeJSON(text)
            text.contains("<gpx") || text.contains("<wpt") -> PointCodec.decodeGPX(text)
            else -> throw PointCodecException("invalid")
        }
        val updated = PointCodec.merging(localFlow.value, imported)
        localFlow.value = updated
        write(localFile, updated)
        // This is the decoded count, not the number of points newly added, so entries that merge
        // into existing ones still count.
        return imported.size
    }

    /**
     * With includeCommunity the export uses alertPoints, so local points that are not located are
     * left out.
     */
    fun exportJSON(includeCommunity: Boolean): String =
        PointCodec.encodeJSON(if (includeCommunity) alertPoints() else localFlow.value)

    fun exportGPX(includeCommunity: Boolean): String =
        PointCodec.encodeGPX(if (includeCommunity) alertPoints() else localFlow.value)

    /** Replaces the community points, dropping those whose ids were removed. */
    @Synchronized
    fun applyCommunity(points: List<EnforcementPoint>, removedIds: List<String>) {
        val removed = removedIds.toSet()
        // The incoming list replaces the community set wholesale, and removedIds only filters that
        // list, so earlier community points absent from points disappear as well.
        val updated = points.filterNot { it.id in removed }
        communityFlow.value = updated
        write(communityFile, updated)
    }

    private fun read(file: File): List<EnforcementPoint> {
        if (!file.exists()) return emptyList()
        return runCatching { PointCodec.decodeJSON(file.readText()) }.getOrElse {
            // Kept aside, so the next write can't overwrite the only copy of the points.
            file.copyTo(File(file.path + ".unreadable"), overwrite = true)
            emptyList()
        }
    }

    private fun write(file: File, points: List<EnforcementPoint>) {
        file.parentFile?.mkdirs()
        file.writeText(PointCodec.encodeJSON(points))
    }
}
