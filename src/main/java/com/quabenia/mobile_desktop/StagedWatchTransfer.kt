/*
 * Holds the details of an audio file received from a node and staged locally. It converts to a map
 * and to a JSON string that share the same snake_case keys, and it can be rebuilt from that JSON.
 */
package com.quabenia.mobile_desktop

import org.json.JSONObject
import java.time.Instant
import java.util.Locale

data class StagedWatchTransfer(
    val recordingId: String,
    val workspaceId: String,
    val title: String,
    val aacFilePath: String,
    val sourceChecksum: String,
    val audioSizeBytes: Long,
    val durationSec: Int,
    val receivedAtIso: String,
    val nodeId: String,
) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "recording_id" to recordingId,
            "workspace_id" to workspaceId,
            "title" to title,
            "aac_file_path" to aacFilePath,
            "source_checksum" to sourceChecksum,
            "audio_size_bytes" to audioSizeBytes,
            "duration_sec" to durationSec,
            "received_at_iso" to receivedAtIso,
            "node_id" to nodeId,
        )
    }

    fun toJsonString(): String {
        return JSONObject().apply {
            put("recording_id", recordingId)
            put("workspace_id", workspaceId)
            put("title", title)
            put("aac_file_path", aacFilePath)
            put("source_checksum", sourceChecksum)
            put("audio_size_bytes", audioSizeBytes)
            put("duration_sec", durationSec)
            put("received_at_iso", receivedAtIso)
            put("node_id", nodeId)
        }.toString()
    }

    companion object {
        /**
         * Throws JSONException if recording_id, workspace_id, aac_file_path, source_checksum or
         * audio_size_bytes is missing. Title and node_id default to empty and duration to 0. A
         * missing received_at_iso becomes the parse time, so it changes each time the JSON is
         * parsed. The checksum is lowercased with Locale.US, so parsing toJsonString output can
         * change its case.
         */
        fun fromJsonString(raw: String): StagedWatchTransfer {
            val json = JSONObject(raw)
            return StagedWatchTransfer(
                recordingId = json.getString("recording_id"),
                workspaceId = json.getString("workspace_id"),
                title = json.optString("title", ""),
                aacFilePath = json.getString("aac_file_path"),
                sourceChecksum = json.getString("source_checksum").lowercase(Locale.US),
                audioSizeBytes = json.getLong("audio_size_bytes"),
                durationSec = json.optInt("duration_sec", 0),
                receivedAtIso = json.optString("received_at_iso", Instant.now().toString()),
                nodeId = json.optString("node_id", ""),
            )
        }
    }
}
