/*
 * Receives audio recordings from a paired wearable node. Metadata arrives as a message and the
 * audio bytes arrive over a channel, in either order. Metadata waits in a per-node queue held in
 * the companion object and is also written to a pending file on disk. The channel handler streams
 * the bytes to a part file, hashes them, then pairs them with metadata, waiting up to five seconds
 * if none has arrived yet. On a size and checksum match, the audio and metadata are moved into
 * their final staging files, ingest is enqueued and an OK acknowledgement goes back to the sending
 * node; on a mismatch the files are deleted and a mismatch acknowledgement is sent.
 */
package com.quabenia.mobile_desktop

import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import java.io.File
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

class WearDataLayerListenerService : WearableListenerService() {

    /**
     * SupervisorJob keeps one failed transfer from cancelling the others, and the IO dispatcher
     * suits the blocking stream and file work.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        // Cancelling before super stops in-flight transfers. A transfer cancelled during an await
        // still runs its catch and finally blocks, so its partial file is deleted and the
        // foreground transfer is finished.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        if (messageEvent.path != WearTransferProtocol.MESSAGE_TRANSFER_META) return
        
        // A payload that fails to parse is dropped without any acknowledgement.
        val payload = runCatching {
            WatchTransferMetadata.fromJson(String(messageEvent.data, StandardCharsets.UTF_8), messageEvent.sourceNodeId)
        }.getOrNull() ?: return
        // Rejects ids whose staging files would resolve outside the staging directory, with no
        // acknowledgement.
        if (!isRecordingIdWithinStaging(payload.recordingId)) return

        // The recording was already staged earlier: re-enqueue it and acknowledge again.
        val staged = WearTransferProtocol.readStagedTransfer(applicationContext, payload.recordingId)
        // A staged copy with a different checksum does not count, so the new metadata is queued as
        // a fresh transfer.
        if (staged != null &&
            WearTransferProtocol.constantTimeHexEquals(staged.sourceChecksum, payload.sourceChecksum)
        ) {
            WearIngestWorker.enqueue(applicationContext, payload.recordingId)
            WearAudioIngestPlugin.notifyStagedTransfer(staged)
            // The ack runs in a coroutine because sendAck suspends and this callback does not.
            serviceScope.launch { sendAck(messageEvent.sourceNodeId, payload.recordingId, payload.sourceChecksum, WearTransferProtocol.ACK_OK) }
            return
        }

        // The disk copy is what the disk fallbacks in peekPendingMetadata and
        // consumePendingMetadata read. A write failure is ignored, and the in-memory entry is
        // still queued.
        runCatching {
            WearTransferProtocol.pendingMetaFile(applicationContext, payload.recordingId)
                .writeText(payload.toJsonString(), StandardCharsets.UTF_8)
        }

        // This also wakes a channel handler of the same node that is waiting for metadata.
        enqueuePendingMetadata(messageEvent.sourceNodeId, payload)
    }

    override fun onChannelOpened(channel: ChannelClient.Channel) {
        super.onChannelOpened(channel)
        if (!isAudioTransferPath(channel.path)) return

        // The start happens before the launch and the finish in finally, so each start is paired
        // with one finish even if the handler throws.
        WearSyncForegroundService.startTransfer(applicationContext, "Menerima rekaman audio dari smartwatch...")
        serviceScope.launch {
            try {
                handleIncomingAudioChannel(channel)
            } finally {
                WearSyncForegroundService.finishTransfer(applicationContext)
            }
        }
    }

    private suspend fun handleIncomingAudioChannel(channel: ChannelClient.Channel) {
        val channelClient = Wearable.getChannelClient(applicationContext)
        val pathRecordingId = extractRecordingIdFromPath(channel.path)
        if (pathRecordingId != null && !isRecordingIdWithinStaging(pathRecordingId)) {
            runCatching { channelClient.close(channel).await() }
            return
        }
        // Only peeks, leaving the entry queued, to choose the destination file. With no path id,
        // it takes the node's oldest entry.
        val payload = peekPendingMetadata(channel.nodeId, pathRecordingId)
        // Uses the metadata id, then the path id, else a random incoming name that is renamed once
        // metadata is matched.
        val targetFile = if (payload != null) {
            WearTransferProtocol.partFile(applicationContext, payload.recordingId)
        } else if (pathRecordingId != null) {
            WearTransferProtocol.partFile(applicationContext, pathRecordingId)
        } else {
            WearTransferProtocol.stagingDir(applicationContext).let { File(it, "incoming_${UUID.randomUUID()}.aac.part") }
        }

        var completed = false
        try {
            targetFile.parentFile?.mkdirs()
            channelClient.getInputStream(channel).await().use { input ->
                targetFile.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    var read: Int
                    // The loop ends when read returns -1 at end of stream.
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                    }
                    // Syncing puts the bytes on storage before the file is hashed, renamed and
                    // acknowledged.
                    output.fd.sync()
                }
            }
            completed = true
        } catch (_: Exception) {
            targetFile.delete()
        } finally {
            runCatching { channelClient.close(channel).await() }
        }

        if (!completed || !targetFile.exists()) return

        val actualChecksum = runCatching { WearTransferProtocol.sha256Hex(targetFile) }.getOrNull()
        val actualSize = targetFile.length()

        // An empty or unhashable file counts as a failed transfer and gets no ack.
        if (actualChecksum == null || actualSize <= 0L) {
            targetFile.delete()
            return
        }

        // May suspend for up to METADATA_WAIT_TIMEOUT_MS. When no id is known, the match goes by
        // checksum, then size, then the oldest entry.
        val effectivePayload = consumePendingMetadata(channel.nodeId, payload?.recordingId ?: pathRecordingId, actualChecksum, actualSize)
        // Without metadata there is no recording id to acknowledge, so the audio is discarded
        // silently.
        if (effectivePayload == null) {
            targetFile.delete()
            return
        }

        val partFile = WearTransferProtocol.partFile(applicationContext, effectivePayload.recordingId)
        // The paths differ only when the audio went to a random incoming file, because a known id
        // makes the match return that same id.
        if (targetFile.absolutePath != partFile.absolutePath) {
            WearTransferProtocol.moveAtomically(targetFile, partFile)
        }

        // A non-positive declared size means the sender did not report one.
        val checksumOk = (effectivePayload.audioSizeBytes <= 0L || actualSize == effectivePayload.audioSizeBytes) &&
            WearTransferProtocol.constantTimeHexEquals(actualChecksum, effectivePayload.sourceChecksum)

        // Deletes both the audio and the pending metadata, so nothing from this attempt stays
        // staged.
        if (!checksumOk) {
            partFile.delete()
            WearTransferProtocol.pendingMetaFile(applicationContext, effectivePayload.recordingId).delete()
            sendAck(channel.nodeId, effectivePayload.recordingId, effectivePayload.sourceChecksum, WearTransferProtocol.ACK_CHECKSUM_MISMATCH)
            return
        }

        val aacFile = WearTransferProtocol.aacFile(applicationContext, effectivePayload.recordingId)
        // The final audio name is given only after the size and checksum checks pass.
        WearTransferProtocol.moveAtomically(partFile, aacFile)

        val staged = StagedWatchTransfer(
            effectivePayload.recordingId,
            effectivePayload.workspaceId,
            effectivePayload.title,
            aacFile.absolutePath,
            effectivePayload.sourceChecksum,
            actualSize,
            effectivePayload.durationSec,
            Instant.now().toString(),
            channel.nodeId,
        )

        // Write the metadata to a temp file first so readers never see a partial file.
        val metaFinal = WearTransferProtocol.metaFile(applicationContext, effectivePayload.recordingId)
        val metaTmp = File(metaFinal.parentFile, "${metaFinal.name}.tmp")
        metaTmp.writeText(staged.toJsonString(), StandardCharsets.UTF_8)
        WearTransferProtocol.moveAtomically(metaTmp, metaFinal)
        // The pending file is removed only after the final metadata is in place.
        WearTransferProtocol.pendingMetaFile(applicationContext, effectivePayload.recordingId).delete()

        WearIngestWorker.enqueue(applicationContext, effectivePayload.recordingId)
        WearAudioIngestPlugin.notifyStagedTransfer(staged)
        sendAck(channel.nodeId, effectivePayload.recordingId, effectivePayload.sourceChecksum, WearTransferProtocol.ACK_OK)
    }

    private suspend fun sendAck(nodeId: String, recordingId: String, sourceChecksum: String, status: String) {
        // A blank node id has no destination. Send failures are swallowed and not retried here.
        if (nodeId.isBlank()) return
        val ackPayload = WatchTransferAck(recordingId, sourceChecksum, status).toJsonBytes()
        runCatching {
            Wearable.getMessageClient(applicationContext)
                .sendMessage(nodeId, WearTransferProtocol.MESSAGE_TRANSFER_ACK, ackPayload)
                .await()
        }
    }

    /**
     * Accepts the exact base path or one under "base/"; a path like the base plus "x" with no
     * slash is rejected.
     */
    private fun isAudioTransferPath(path: String): Boolean {
        return path == WearTransferProtocol.CHANNEL_AUDIO_TRANSFER ||
            path.startsWith("${WearTransferProtocol.CHANNEL_AUDIO_TRANSFER}/")
    }

    private fun extractRecordingIdFromPath(path: String): String? {
        val prefix = "${WearTransferProtocol.CHANNEL_AUDIO_TRANSFER}/"
        if (!path.startsWith(prefix)) return null
        // Example: "base/ abc " gives "abc"; "base/" or "base/   " gives null; "base/a/b" gives
        // "a/b", which the staging check then judges.
        return path.removePrefix(prefix).trim().ifEmpty { null }
    }

    /**
     * Canonical paths resolve ".." and symlinks. Both the part file and the pending file must land
     * strictly inside the staging directory, not on the directory itself. Any exception counts as
     * a rejection.
     */
    private fun isRecordingIdWithinStaging(recordingId: String): Boolean = runCatching {
        val base = WearTransferProtocol.stagingDir(applicationContext).canonicalFile.toPath()
        listOf(
            WearTransferProtocol.partFile(applicationContext, recordingId),
            WearTransferProtocol.pendingMetaFile(applicationContext, recordingId),
        ).all { file ->
            val target = file.canonicalFile.toPath()
            target != base && target.startsWith(base)
        }
    }.getOrDefault(false)

    private fun enqueuePendingMetadata(nodeId: String, payload: WatchTransferMetadata) {
        synchronized(metaLock) {
            val queue = pendingMetaByNode.getOrPut(nodeId) { ArrayDeque() }
            // Resent metadata for the same id replaces the older entry and moves it to the back.
            queue.removeAll { it.recordingId == payload.recordingId }
            queue.addLast(payload)
            // Only one waiter per node is tracked, so registering a new waiter replaces the
            // previous one.
            pendingWaiters.remove(nodeId)?.complete(Unit)
        }
    }

    private fun peekPendingMetadata(nodeId: String, preferredRecordingId: String?): WatchTransferMetadata? {
        synchronized(metaLock) {
            val queue = pendingMetaByNode[nodeId]
            // If the node has a queue, even an empty one, the disk is never consulted: a missing
            // id match returns null.
            if (queue != null) {
                return if (preferredRecordingId != null) {
                    queue.firstOrNull { it.recordingId == preferredRecordingId }
                } else {
                    queue.firstOrNull()
                }
            }
        }
        // The disk fallback is used only when an id is known.
        if (preferredRecordingId != null) {
            val disk = WearTransferProtocol.pendingMetaFile(applicationContext, preferredRecordingId)
            if (disk.exists()) {
                return runCatching { WatchTransferMetadata.fromJson(disk.readText(StandardCharsets.UTF_8), nodeId) }.getOrNull()
            }
        }
        return null
    }

    private suspend fun consumePendingMetadata(
        nodeId: String,
        preferredRecordingId: String?,
        observedChecksum: String?,
        observedSize: Long?,
    ): WatchTransferMetadata? {
        findAndRemovePendingMeta(nodeId, preferredRecordingId, observedChecksum, observedSize)?.let { return it }

        val waiter = CompletableDeferred<Unit>()
        synchronized(metaLock) {
            // Checking again under the lock covers metadata that arrived after the first lookup.
            // Without it, no waiter would be completed and the handler would sleep the full
            // timeout.
            findAndRemovePendingMetaLocked(nodeId, preferredRecordingId, observedChecksum, observedSize)?.let { return it }
            pendingWaiters[nodeId] = waiter
        }

        // Metadata may arrive after the audio channel; wait briefly for it.
        withTimeoutOrNull(METADATA_WAIT_TIMEOUT_MS) { waiter.await() }

        findAndRemovePendingMeta(nodeId, preferredRecordingId, observedChecksum, observedSize)?.let { return it }

        // Fall back to metadata persisted on disk.
        val dir = WearTransferProtocol.stagingDir(applicationContext)
        // Only this node's files count. As in the queue, a recording id matches only that id;
        // without one, a checksum match is taken before a size match. The matched pending file is
        // not deleted here; it is removed later after the checksum check.
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".pending.json") } ?: emptyArray()
        var sizeMatch: WatchTransferMetadata? = null
        for (file in files) {
            val p = runCatching { WatchTransferMetadata.fromJson(file.readText(StandardCharsets.UTF_8), nodeId) }.getOrNull() ?: continue
            if (p.nodeId != nodeId) continue
            if (preferredRecordingId != null) {
                if (preferredRecordingId == p.recordingId) return p
            } else if (WearTransferProtocol.constantTimeHexEquals(observedChecksum, p.sourceChecksum)) {
                return p
            } else if (sizeMatch == null && p.audioSizeBytes > 0L && p.audioSizeBytes == observedSize) {
                sizeMatch = p
            }
        }
        return sizeMatch
    }

    private fun findAndRemovePendingMeta(
        nodeId: String,
        preferredRecordingId: String?,
        observedChecksum: String?,
        observedSize: Long?,
    ): WatchTransferMetadata? {
        synchronized(metaLock) {
            return findAndRemovePendingMetaLocked(nodeId, preferredRecordingId, observedChecksum, observedSize)
        }
    }

    // Caller must hold metaLock. Matches by recording id, else by checksum, then by size, then the oldest entry.
    private fun findAndRemovePendingMetaLocked(
        nodeId: String,
        preferredRecordingId: String?,
        observedChecksum: String?,
        observedSize: Long?,
    ): WatchTransferMetadata? {
        // A missing or empty queue yields null. The match is removed, so each queued entry pairs
        // with at most one channel.
        val queue = pendingMetaByNode[nodeId] ?: return null
        if (queue.isEmpty()) return null
        // Example with no id: with A (size 500) queued before B (checksum matches), B is chosen.
        // If nothing matches, the oldest entry A is taken, and the caller's size and checksum
        // check then decides.
        val found = when {
            preferredRecordingId != null -> queue.firstOrNull { it.recordingId == preferredRecordingId }
            else -> queue.firstOrNull { WearTransferProtocol.constantTimeHexEquals(observedChecksum, it.sourceChecksum) }
                ?: queue.firstOrNull { it.audioSizeBytes > 0L && it.audioSizeBytes == observedSize }
                ?: queue.firstOrNull()
        } ?: return null
        queue.remove(found)
        return found
    }

    companion object {
        private const val METADATA_WAIT_TIMEOUT_MS = 5_000L
        /**
         * The ArrayDeque values are not thread-safe, so every read and write of both maps happens
         * under this lock.
         */
        private val metaLock = Any()
        /**
         * One FIFO of metadata per sending node id.
         */
        private val pendingMetaByNode = ConcurrentHashMap<String, ArrayDeque<WatchTransferMetadata>>()
        private val pendingWaiters = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
    }
}
