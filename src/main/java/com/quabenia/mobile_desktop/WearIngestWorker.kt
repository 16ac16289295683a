/*
 * Checks audio recordings that a watch transfer has staged on the phone, then passes the verified
 * ones on. The companion schedules unique one-time work, either for one recording id or as a scan
 * of every staged transfer, and holds a callback shared by all worker instances. doWork reads one
 * staged transfer or lists all of them. It drops entries whose file is missing or empty. For a
 * file whose SHA-256 does not match the source checksum, it drops the entry and acks the mismatch
 * back to the sending node. It hands each matching transfer to WearAudioIngestPlugin and the
 * registered callback.
 */
package com.quabenia.mobile_desktop

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.io.File
import java.util.concurrent.TimeUnit

class WearIngestWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * When this key is missing, doWork takes the scan-all path.
         */
        const val KEY_RECORDING_ID = "recording_id"
        private const val SCAN_WORK_NAME = "wear_ingest_scan_all"
        private const val WORK_NAME_PREFIX = "wear_ingest_"
        private const val MAX_RETRY_ATTEMPTS = 5

        /**
         * Volatile so a callback set on one thread is seen by the worker running on the IO
         * dispatcher.
         */
        @Volatile
        private var registeredCallback: WearIngestCallback? = null

        fun setCallback(callback: WearIngestCallback?) {
            registeredCallback = callback
        }

        fun enqueue(context: Context, recordingId: String) {
            // The sanitized id only builds the unique work name, while the raw id goes into the
            // input data and is trimmed in doWork.
            val safeId = WearTransferProtocol.sanitizeRecordingId(recordingId)
            val request = OneTimeWorkRequestBuilder<WearIngestWorker>()
                .setInputData(workDataOf(KEY_RECORDING_ID to recordingId))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag("wear_ingest")
                .build()

            // KEEP means enqueueing the same id again while its work is pending or running is
            // ignored, so one recording is not processed twice at once.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME_PREFIX + safeId,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        /**
         * No input data is set, so doWork scans every staged transfer.
         */
        fun enqueueScanAll(context: Context) {
            val request = OneTimeWorkRequestBuilder<WearIngestWorker>()
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag("wear_ingest")
                .build()

            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                SCAN_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val singleRecordingId = inputData.getString(KEY_RECORDING_ID)?.trim()
        // An id that is empty after trimming falls through to the scan-all branch.
        val staged = if (!singleRecordingId.isNullOrEmpty()) {
            val transfer = WearTransferProtocol.readStagedTransfer(applicationContext, singleRecordingId)
            // A staged transfer that no longer exists counts as success, so WorkManager does not
            // retry it.
            if (transfer == null) {
                return@withContext Result.success()
            }
            listOf(transfer)
        } else {
            WearTransferProtocol.listStagedTransfers(applicationContext)
        }

        var hadChecksumFailure = false

        staged.forEach { transfer ->
            val audioFile = File(transfer.aacFilePath)
            // A missing or zero-length file cannot be verified, so its staged entry is removed and
            // the loop moves on.
            if (!audioFile.exists() || audioFile.length() == 0L) {
                WearTransferProtocol.removeStagedTransfer(applicationContext, transfer.recordingId)
                return@forEach
            }

            // A hashing error ends the whole run, skipping any remaining transfers.
            // runAttemptCount starts at 0, so attempts 0 to 4 retry with 15-second exponential
            // backoff and the sixth attempt fails.
            val localChecksum = try {
                WearTransferProtocol.sha256Hex(audioFile)
            } catch (e: Exception) {
                return@withContext if (runAttemptCount < MAX_RETRY_ATTEMPTS) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }

            // The hex comparison takes constant time, so its timing does not depend on where the
            // checksums first differ.
            if (!WearTransferProtocol.constantTimeHexEquals(localChecksum, transfer.sourceChecksum)) {
                hadChecksumFailure = true
                WearTransferProtocol.removeStagedTransfer(applicationContext, transfer.recordingId)
                sendChecksumMismatchAck(transfer)
                return@forEach
            }

            // Only transfers whose checksum matched reach here, and their staged entries are left
            // in place.
            WearAudioIngestPlugin.notifyStagedTransfer(transfer)
            registeredCallback?.onStagedTransferReady(transfer)
        }

        // Only a single-recording run reports failure for a mismatch. A scan run still succeeds,
        // since its bad entries are already removed.
        if (hadChecksumFailure && !singleRecordingId.isNullOrEmpty()) {
            return@withContext Result.failure()
        }

        Result.success()
    }

    private suspend fun sendChecksumMismatchAck(transfer: StagedWatchTransfer) {
        val nodeId = transfer.nodeId
        // With no node id there is nobody to acknowledge, so no message is sent.
        if (nodeId.isBlank()) {
            return
        }

        val ack = WatchTransferAck(
            transfer.recordingId,
            transfer.sourceChecksum,
            WearTransferProtocol.ACK_CHECKSUM_MISMATCH,
        )
        val ackBytes = ack.toJsonBytes()

        // A send error is swallowed; the staged entry was already removed, so the mismatch ack is
        // not attempted again.
        runCatching {
            Wearable.getMessageClient(applicationContext).sendMessage(
                nodeId,
                WearTransferProtocol.MESSAGE_TRANSFER_ACK,
                ackBytes,
            ).await()
        }
    }
}
