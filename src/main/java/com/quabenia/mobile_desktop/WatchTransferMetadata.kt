/*
 * Holds the description of one watch audio transfer, writes it as JSON with snake_case keys, and
 * parses it back with defaults and validation. toJsonString wraps toJson. fromJson is its
 * counterpart: it trims the text fields, fills in defaults, then rejects records that lack IDs or
 * a valid checksum.
 */
package com.quabenia.mobile_desktop

import java.util.Locale
import org.json.JSONObject

data class WatchTransferMetadata(
    val recordingId: String,
    val workspaceId: String,
    val title: String,
    val sourceChecksum: String,
    val audioSizeBytes: Long,
    val durationSec: Int,
    val contentType: String = WearTransferProtocol.CONTENT_TYPE_AUDIO_AAC,
    val sourceType: String = WearTransferProtocol.SOURCE_TYPE_WATCH,
    val nodeId: String = "",
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("recording_id", recordingId)
            put("workspace_id", workspaceId)
            put("title", title)
            put("source_checksum", sourceChecksum)
            put("audio_size_bytes", audioSizeBytes)
            put("duration_sec", durationSec)
            put("content_type", contentType)
            put("source_type", sourceType)
            // node_id is left out when empty, so fromJson on this output falls back to its
            // fallbackNodeId argument.
            if (nodeId.isNotEmpty()) {
                put("node_id", nodeId)
            }
        }
    }

    fun toJsonString(): String = toJson().toString()

    companion object {
        fun fromJson(raw: String, fallbackNodeId: String = ""): WatchTransferMetadata {
            val json = JSONObject(raw)
            // A missing key and a blank value both become an empty string here, so the require
            // checks below reject both.
            val recordingId = json.optString("recording_id", "").trim()
            val workspaceId = json.optString("workspace_id", "").trim()
            val title = json.optString("title", "").trim()
            // The checksum is lowercased before the protocol check, so a checksum sent in upper
            // case is normalized and stored in lower case.
            val sourceChecksum = json.optString("source_checksum", "").trim().lowercase(Locale.US)
            // A missing or non-numeric size or duration becomes 0 and is not validated.
            val audioSizeBytes = json.optLong("audio_size_bytes", 0L)
            val durationSec = json.optInt("duration_sec", 0)
            // optString returns the default only when the key is absent, so ifBlank also covers a
            // key that is present but empty.
            val contentType = json.optString("content_type", WearTransferProtocol.CONTENT_TYPE_AUDIO_AAC)
                .ifBlank { WearTransferProtocol.CONTENT_TYPE_AUDIO_AAC }
            val sourceType = json.optString("source_type", WearTransferProtocol.SOURCE_TYPE_WATCH)
                .ifBlank { WearTransferProtocol.SOURCE_TYPE_WATCH }
            val nodeId = json.optString("node_id", fallbackNodeId).ifBlank { fallbackNodeId }

            // Malformed JSON already threw from the JSONObject constructor; these checks throw
            // IllegalArgumentException.
            require(recordingId.isNotEmpty()) { "recording_id is required" }
            require(workspaceId.isNotEmpty()) { "workspace_id is required" }
            require(WearTransferProtocol.isValidSha256Hex(sourceChecksum)) {
                "source_checksum must be 64-char lowercase SHA-256 hex"
            }

            // For example, recording_id "r1" with an empty title gives "Watch Recording r1".
            val safeTitle = title.ifEmpty { "Watch Recording $recordingId" }
            return WatchTransferMetadata(
                recordingId = recordingId,
                workspaceId = workspaceId,
                title = safeTitle,
                sourceChecksum = sourceChecksum,
                audioSizeBytes = audioSizeBytes,
                durationSec = durationSec,
                contentType = contentType,
                sourceType = sourceType,
                nodeId = nodeId,
            )
        }
    }
}
