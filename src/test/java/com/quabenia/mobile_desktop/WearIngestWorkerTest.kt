/*
 * Runs WearIngestWorker through WorkManager's own threads on recordings staged on disk, then
 * checks each run's final state, the recording ids passed to the callback and the ACKs the watch
 * received. The callback is set through the worker class itself, so it is set in init and cleared
 * after every test to keep it from reaching the next one.
 */
package com.quabenia.mobile_desktop

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.wearable.InMemoryDataLayer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearIngestWorkerTest {
    private val app = startHost()
    /**
     * The callback runs on a worker thread, so announced is a copy-on-write list.
     */
    private val announced = CopyOnWriteArrayList<String>()

    init {
        InMemoryDataLayer.connectNode(WATCH, "Watch")
        WearIngestWorker.setCallback(object : WearIngestCallback {
            override fun onStagedTransferReady(transfer: StagedWatchTransfer) { announced += transfer.recordingId }
        })
    }

    @After
    fun dropCallback() = WearIngestWorker.setCallback(null)

    @Test
    fun verifiedRecordingIsAnnouncedToFlutterAndTheCallback() {
        stage(app, "r1", byteArrayOf(1, 2, 3))
        val events = Events()
        launchDart().listen(EVENTS, null, events)
        // The replay of r1 is awaited first, so the second event is known to come from the worker.
        idleUntil("the backlog") { events.received.size == 1 }

        WearIngestWorker.enqueue(app, "r1")

        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(app, "wear_ingest_r1").state)
        assertEquals(listOf("r1"), announced)
        idleUntil("the worker's event") { events.received.size == 2 }
        // The worker's event is the same map as the replayed one.
        assertEquals(events.received[0], events.received[1])
    }

    @Test
    fun changedAudioFailsTheRunRemovesTheRecordingAndTellsTheWatch() {
        val staged = stage(app, "r2", byteArrayOf(1, 2, 3))
        // The audio is overwritten after staging, so its SHA-256 no longer matches the staged
        // checksum.
        File(staged.aacFilePath).writeBytes(byteArrayOf(9, 9, 9))

        WearIngestWorker.enqueue(app, "r2")

        // A mismatch fails the run, deletes both files, sends CHECKSUM_MISMATCH with the staged
        // checksum and never calls the callback.
        assertEquals(WorkInfo.State.FAILED, awaitWork(app, "wear_ingest_r2").state)
        assertFalse(WearTransferProtocol.metaFile(app, "r2").exists())
        assertFalse(File(staged.aacFilePath).exists())
        assertEquals(listOf("CHECKSUM_MISMATCH" to staged.sourceChecksum), ackJson().map { it.getString("status") to it.getString("source_checksum") })
        assertTrue(announced.isEmpty())
    }

    @Test
    fun scanAllChecksEveryStagedRecordingAndSucceeds() {
        stage(app, "good", byteArrayOf(1))
        File(stage(app, "bad", byteArrayOf(2)).aacFilePath).writeBytes(byteArrayOf(3))

        WearIngestWorker.enqueueScanAll(app)

        // Scan-all succeeds even though one recording is bad: only good is announced and kept,
        // while bad is removed and reported to the watch.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork(app, "wear_ingest_scan_all").state)
        assertEquals(listOf("good"), announced)
        assertEquals(listOf("good"), WearTransferProtocol.listStagedTransfers(app).map { it.recordingId })
        assertEquals("bad", ackJson().single().getString("recording_id"))
    }

    @Test
    fun unreadableAudioIsRetried() {
        val staged = stage(app, "r3", byteArrayOf(1))
        // The audio path becomes a folder with a file inside, so reading the audio fails instead
        // of giving a checksum mismatch.
        File(staged.aacFilePath).apply { delete(); mkdir(); File(this, "x").writeText("x") }

        WearIngestWorker.enqueue(app, "r3")

        idleUntil("the retry") {
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("wear_ingest_r3").get().single()
            // ENQUEUED again after one attempt means the run asked for a retry, and the metadata
            // is kept for it.
            info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount == 1
        }
        assertTrue(WearTransferProtocol.metaFile(app, "r3").exists())
    }
}
