/*
 * Drives the companion method channel and the event channel through a launched engine, on a host
 * that startHost has reset. Recordings are staged on disk with stage and watches are connected
 * with InMemoryDataLayer.connectNode. The tests then check the replies, the files left in staging,
 * the ACKs each watch received and the unique work queued in WorkManager.
 */
package com.quabenia.mobile_desktop

import android.os.BatteryManager
import androidx.work.WorkManager
import com.google.android.gms.wearable.InMemoryDataLayer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearAudioIngestPluginTest {
    private val app = startHost()
    private val dart = launchDart()
    /**
     * A well-formed checksum, unlike the "abc" rejected further down.
     */
    private val checksum = WearTransferProtocol.sha256Hex(byteArrayOf(7))

    @Test
    fun listStagedTransfersGivesStagedRecordingsOldestFirstWithTheirAudio() {
        val newer = stage(app, "newer", byteArrayOf(2))
        stage(app, "older", byteArrayOf(1))
        // Backdating older's metadata by a minute puts it first, even though it was staged after
        // newer.
        WearTransferProtocol.metaFile(app, "older").setLastModified(System.currentTimeMillis() - 60_000)
        // no-audio loses its AAC file, so it has to be left out of the list.
        File(stage(app, "no-audio", byteArrayOf(3)).aacFilePath).delete()

        @Suppress("UNCHECKED_CAST")
        val transfers = dart.call(COMPANION, "listStagedTransfers").value as List<Map<String, Any>>
        // Oldest first by metadata time, and the recording without audio is absent.
        assertEquals(listOf("older", "newer"), transfers.map { it["recording_id"] })
        // An entry equals StagedWatchTransfer.toMap, so the map's keys, recording_id among them,
        // come from there.
        assertEquals(newer.toMap(), transfers[1])
    }

    @Test
    fun markTransferUploadedRemovesTheStagedFiles() {
        stage(app, "done", byteArrayOf(1))

        // Returns true and deletes both the AAC and the metadata file, leaving nothing to list.
        assertEquals(true, dart.call(COMPANION, "markTransferUploaded", mapOf("recording_id" to "done")).value)
        assertEquals(emptyList<Any>(), dart.call(COMPANION, "listStagedTransfers").value)
        assertFalse(WearTransferProtocol.aacFile(app, "done").exists())
        assertFalse(WearTransferProtocol.metaFile(app, "done").exists())
        // A blank id is an argument error, not a missing recording.
        assertEquals("INVALID_ARGS", dart.call(COMPANION, "markTransferUploaded", mapOf("recording_id" to " ")).errorCode)
    }

    @Test
    fun sendWatchAckReachesTheGivenNodeOrEveryConnectedOne() {
        fun ack(nodeId: String, status: String = "ACK_OK", sum: String = checksum) = dart.call(
            COMPANION,
            "sendWatchAck",
            mapOf("node_id" to nodeId, "recording_id" to "r1", "source_checksum" to sum, "status" to status),
        )
        // No node is connected yet, so a blank node_id reaches nobody and the reply is false.
        assertEquals(false, ack("").value)
        InMemoryDataLayer.connectNode(WATCH, "Watch")
        InMemoryDataLayer.connectNode("watch-2", "Second watch")

        // A named node gets exactly one ACK with the given id, checksum and status, and watch-2
        // gets nothing.
        assertEquals(true, ack(WATCH, "DUPLICATE_SOURCE_CHECKSUM").value)
        val sent = ackJson().single()
        assertEquals("r1", sent.getString("recording_id"))
        assertEquals(checksum, sent.getString("source_checksum"))
        assertEquals("DUPLICATE_SOURCE_CHECKSUM", sent.getString("status"))
        assertTrue(ackJson("watch-2").isEmpty())

        // A blank node_id goes to every connected node, leaving the first watch with 2 ACKs and
        // watch-2 with 1.
        assertEquals(true, ack("").value)
        assertEquals(2, ackJson().size)
        assertEquals(1, ackJson("watch-2").size)
        // A node that is not connected gives false, not an error.
        assertEquals(false, ack("gone").value)
        // An unknown status or a malformed checksum is an argument error, even when the node is
        // connected.
        assertEquals("INVALID_ARGS", ack(WATCH, status = "DONE").errorCode)
        assertEquals("INVALID_ARGS", ack(WATCH, sum = "abc").errorCode)
    }

    @Test
    fun requestWatchSyncScansAllAndAsksTheWatch() {
        InMemoryDataLayer.connectNode(WATCH, "Watch")

        // Expects one REQUEST_SYNC message to the watch and unique work named
        // wear_ingest_scan_all; the work is only checked to exist, not run to its end.
        assertEquals(true, dart.call(COMPANION, "requestWatchSync").value)
        assertEquals(
            listOf(WearTransferProtocol.MESSAGE_REQUEST_SYNC),
            InMemoryDataLayer.messagesReceivedBy(WATCH).map { it.path },
        )
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("wear_ingest_scan_all").get().isNotEmpty())
    }

    @Test
    fun getWatchConnectionStatusPrefersTheNearbyWatch() {
        fun status() = dart.call(COMPANION, "getWatchConnectionStatus").value as Map<*, *>
        // Robolectric's BatteryManager shadow reports a capacity of 64, which the status gives
        // back as phone_battery_percent.
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        stage(app, "r1", byteArrayOf(1))

        // With no node connected, connected is false and the display name is null, but the battery
        // value still comes through.
        val alone = status()
        assertEquals(false, alone["connected"])
        assertNull(alone["watch_display_name"])
        assertEquals(64, alone["phone_battery_percent"])

        // The far watch connects first, yet the near one is reported, so nearness wins over order.
        InMemoryDataLayer.connectNode("far", "Far watch", isNearby = false)
        InMemoryDataLayer.connectNode(WATCH, "Near watch")
        // staged_count is 1, for the recording staged above.
        assertEquals(
            mapOf(
                "connected" to true,
                "watch_display_name" to "Near watch",
                "node_id" to WATCH,
                "is_nearby" to true,
                "phone_battery_percent" to 64,
                "staged_count" to 1,
            ),
            status(),
        )
    }

    @Test
    fun eventsReplayTheBacklogThenEachNewRecordingUntilCancelled() {
        // The recording is staged before listening, so onListen has to replay it.
        stage(app, "backlog", byteArrayOf(1))
        InMemoryDataLayer.connectNode(WATCH, "Watch")
        val events = Events()
        dart.listen(EVENTS, null, events)
        idleUntil("the backlog") { events.received.isNotEmpty() }
        // single() shows the backlog is replayed exactly once.
        assertEquals("backlog", (events.received.single() as Map<*, *>)["recording_id"])

        val service = listenerService()
        val audio = byteArrayOf(4, 5, 6)
        // A new recording arrives as the watch sends it, metadata then audio, and must reach the
        // open stream.
        service.onMessageReceived(metadataEvent("fresh", audio))
        sendAudio(service, "fresh", audio)
        idleUntil("the new recording") { events.received.any { (it as Map<*, *>)["recording_id"] == "fresh" } }

        // After cancel, the late recording still runs its own unique work but must add no event.
        dart.cancel(EVENTS, null)
        val count = events.received.size
        service.onMessageReceived(metadataEvent("late", audio))
        sendAudio(service, "late", audio)
        // Waiting for that work and idling the looper lets any stray event arrive before the sizes
        // are compared.
        awaitWork(app, "wear_ingest_late")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(count, events.received.size)
    }
}
