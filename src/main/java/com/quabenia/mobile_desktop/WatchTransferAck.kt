/*
 * Acknowledgement for a transferred recording, serialized as UTF-8 JSON bytes with snake_case
 * keys.
 */
package com.quabenia.mobile_desktop

import org.json.JSONObject

data class WatchTransferAck(
    val recordingId: String,
    val sourceChecksum: String,
    val status: String,
) {
    fun toJsonBytes(): ByteArray {
        return JSONObject().apply {
            put("recording_id", recordingId)
            put("source_checksum", sourceChecksum)
            put("status", status)
        }.toString().toByteArray(Charsets.UTF_8)
    }
}
