/*
 * Provides the shared pieces of a watch audio transfer: SHA-256 hashing of bytes or files, digest
 * comparison, and a staging directory under the app's files directory. Each recording id is
 * sanitized and mapped to part, final audio, metadata and pending file paths. The list and read
 * calls return a record only when its metadata parses and its audio file exists with non-zero
 * length. The constants name message paths, a channel path and acknowledgement strings.
 */
package com.quabenia.mobile_desktop

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale

internal object WearTransferProtocol {
  /**
   * Matches exactly 64 lowercase hex characters, so uppercase digests pass only because callers
   * lowercase them first.
   */
  private val sha256HexRegex = Regex("^[a-f0-9]{64}$")
  /**
   * Each character outside letters, digits, underscore and hyphen is replaced rather than removed,
   * so "a/b c" becomes "a_b_c".
   */
  private val safeIdRegex = Regex("[^A-Za-z0-9_-]")

  const val ACK_OK = "ACK_OK"
  const val ACK_CHECKSUM_MISMATCH = "CHECKSUM_MISMATCH"
  const val ACK_DUPLICATE_SOURCE_CHECKSUM = "DUPLICATE_SOURCE_CHECKSUM"

  const val STAGING_DIR_NAME = "wear_incoming"

  fun isValidSha256Hex(value: String?): Boolean {
    if (value.isNullOrEmpty()) return false
    // Locale.US keeps lowercasing independent of the device locale.
    return sha256HexRegex.matches(value.lowercase(Locale.US))
  }

  fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return bytesToHex(digest)
  }

  fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 16 KiB chunks so a large file is never held in memory whole.
    val buffer = ByteArray(16 * 1024)
    file.inputStream().use { input ->
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream, and a zero read also ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    return bytesToHex(digest.digest())
  }

  // Compares the decoded digests in constant time to avoid leaking timing information.
  fun constantTimeHexEquals(actualHex: String?, expectedHex: String?): Boolean {
    // Validating first means both values are non-null 64-character hex, so the !! cannot throw and
    // decodeHex gets well-formed input.
    if (!isValidSha256Hex(actualHex) || !isValidSha256Hex(expectedHex)) return false
    val actualBytes = decodeHex(actualHex!!.lowercase(Locale.US))
    val expectedBytes = decodeHex(expectedHex!!.lowercase(Locale.US))
    return MessageDigest.isEqual(actualBytes, expectedBytes)
  }

  private fun bytesToHex(bytes: ByteArray): String {
    val out = CharArray(bytes.size * 2)
    val digits = "0123456789abcdef"
    for (i in bytes.indices) {
      // Masking turns a signed byte such as -1 into 255, which gives "ff" instead of a negative
      // index.
      val value = bytes[i].toInt() and 0xFF
      out[i * 2] = digits[value ushr 4]
      out[i * 2 + 1] = digits[value and 0x0F]
    }
    return String(out)
  }

  private fun decodeHex(hex: String): ByteArray {
    // Relies on an even-length, valid hex string, which this object only passes after validation.
    val out = ByteArray(hex.length / 2)
    for (i in out.indices) {
      val high = Character.digit(hex[i * 2], 16)
      val low = Character.digit(hex[i * 2 + 1], 16)
      out[i] = ((high shl 4) or low).toByte()
    }
    return out
  }

  fun sanitizeRecordingId(recordingId: String): String {
    val cleaned = recordingId.trim().replace(safeIdRegex, "_")
    // Whitespace-only input trims to empty and becomes "recording". Different ids can collide, for
    // example "a b" and "a/b".
    return if (cleaned.isEmpty()) "recording" else cleaned
  }

  fun stagingDir(context: Context): File {
    val dir = File(context.filesDir, STAGING_DIR_NAME)
    // The result of mkdirs is not checked, so a failure only shows when files are written.
    if (!dir.exists()) dir.mkdirs()
    return dir
  }

  fun partFile(context: Context, recordingId: String): File =
      File(stagingDir(context), "${sanitizeRecordingId(recordingId)}.aac.part")

  fun aacFile(context: Context, recordingId: String): File =
      File(stagingDir(context), "${sanitizeRecordingId(recordingId)}.aac")

  fun metaFile(context: Context, recordingId: String): File =
      File(stagingDir(context), "${sanitizeRecordingId(recordingId)}.meta.json")

  fun pendingMetaFile(context: Context, recordingId: String): File =
      File(stagingDir(context), "${sanitizeRecordingId(recordingId)}.pending.json")

  fun listStagedTransfers(context: Context): List<StagedWatchTransfer> {
    val dir = stagingDir(context)
    // listFiles returns null when the directory cannot be listed, and the elvis operator below
    // then yields an empty list.
    return dir.listFiles { file ->
          file.isFile && file.name.endsWith(".meta.json")
        }
        ?.sortedBy { it.lastModified() }
        ?.mapNotNull { file ->
          runCatching {
                val transfer = StagedWatchTransfer.fromJsonString(file.readText(Charsets.UTF_8))
                val audio = File(transfer.aacFilePath)
                if (audio.exists() && audio.length() > 0L) transfer else null
              }
              .getOrNull()
        }
        ?: emptyList()
  }

  fun readStagedTransfer(context: Context, recordingId: String): StagedWatchTransfer? {
    val file = metaFile(context, recordingId)
    if (!file.exists()) return null
    return runCatching {
          val transfer = StagedWatchTransfer.fromJsonString(file.readText(Charsets.UTF_8))
          val audio = File(transfer.aacFilePath)
          if (audio.exists() && audio.length() > 0L) transfer else null
        }
        .getOrNull()
  }

  fun removeStagedTransfer(context: Context, recordingId: String) {
    // Delete results are ignored, so files that are already gone cause no error.
    partFile(context, recordingId).delete()
    aacFile(context, recordingId).delete()
    metaFile(context, recordingId).delete()
    pendingMetaFile(context, recordingId).delete()
  }

  fun moveAtomically(source: File, target: File) {
    target.parentFile?.mkdirs()
    try {
      // REPLACE_EXISTING overwrites any file already at the target path.
      Files.move(
          source.toPath(),
          target.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE,
      )
    } catch (e: AtomicMoveNotSupportedException) {
      // Fall back to a plain replacing move where the file system lacks atomic moves.
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
  }

  const val MESSAGE_TRANSFER_META = "/quabenia/watch/transfer_meta"
  const val MESSAGE_TRANSFER_ACK = "/quabenia/watch/transfer_ack"
  const val MESSAGE_REQUEST_SYNC = "/quabenia/watch/request_sync"
  const val CHANNEL_AUDIO_TRANSFER = "/quabenia/watch/audio_transfer"
  const val PATH_PREFIX = "/quabenia/watch"
  const val CONTENT_TYPE_AUDIO_AAC = "audio/aac"
  const val SOURCE_TYPE_WATCH = "watch"
}
