/*
 * Calls the listener service's callbacks directly with the watch's metadata messages and audio
 * channels, then checks staging, the ACKs the watch received and the services started. Every test
 * uses one 40,000-byte recording and its checksum. assertStaged is the shared success check: the
 * audio and checksum are in their staged files, and the pending and part files are gone.
 */
package com.quabenia.mobile_desktop

import com.google.android.gms.wearable.InMemoryDataLayer
import com.google.android.gms.wearable.MessageEvent
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearDataLayerListenerServiceTest {
    private val app = startHost()
    private val service = listenerService()
    /**
     * Multiplying by 31 and truncating to a byte spreads the values across the whole byte range.
     */
    private val audio = ByteArray(40_000) { (it * 31).toByte() }
    private val checksum = WearTransferProtocol.sha256Hex(audio)

    init {
        // The watch is connected for every test, so each ACK the service sends has a node to
        // reach.
        InMemoryDataLayer.connectNode(WATCH, "Watch")
    }

    private fun assertStaged(id: String) {
        assertArrayEquals(audio, WearTransferProtocol.aacFile(app, id).readBytes())
        assertEquals(checksum, WearTransferProtocol.readStagedTransfer(app, id)!!.sourceChecksum)
        assertFalse(WearTransferProtocol.pendingMetaFile(app, id).exists())
        assertFalse(WearTransferProtocol.partFile(app, id).exists())
    }

    @Test
    fun metadataThenAudioIsStagedAnnouncedAndAcknowledgedUnderTheForegroundService() {
        val events = Events()
        launchDart().listen(EVENTS, null, events)

        service.onMessageReceived(metadataEvent("r1", audio))
        // Metadata that comes first is kept in its pending file until the audio arrives.
        assertTrue(WearTransferProtocol.pendingMetaFile(app, "r1").exists())
        sendAudio(service, "r1", audio)

        assertStaged("r1")
        val started = shadowOf(app).allStartedServices.map { it.action }
        // START_WEAR_SYNC is the first service request, so the foreground service is asked for
        // before anything else is started.
        assertEquals("com.quabenia.mobile_desktop.action.START_WEAR_SYNC", started.first())
        idleUntil("the event") { events.received.any { (it as Map<*, *>)["recording_id"] == "r1" } }
        assertEquals(listOf("ACK_OK" to checksum), ackJson().map { it.getString("status") to it.getString("source_checksum") })

        // The same metadata sent again after staging gets a second ACK_OK.
        service.onMessageReceived(metadataEvent("r1", audio))
        idleUntil("the second ACK") { ackJson().size == 2 }
        assertEquals("ACK_OK", ackJson()[1].getString("status"))
    }

    @Test
    fun audioBeforeItsMetadataWaitsForIt() {
        val started = System.currentTimeMillis()
        service.onChannelOpened(audioChannel("r2", audio))
        // The part file reaching the full size means all the audio was read before any metadata
        // existed.
        idleUntil("the audio") { WearTransferProtocol.partFile(app, "r2").length() == audio.size.toLong() }
        Thread.sleep(300) // the channel now waits for its metadata
        service.onMessageReceived(metadataEvent("r2", audio))
        idleUntil("the ACK") { ackJson().isNotEmpty() }

        // The late metadata has to let the waiting transfer finish within four seconds of the
        // start.
        assertTrue(System.currentTimeMillis() - started < 4_000)
        assertStaged("r2")
    }

    @Test
    fun metadataLeftOnlyInItsPendingFileIsUsedAfterTheWait() {
        // Only the pending file is written, with no message, so the service has to find the
        // metadata on disk after the audio has come in.
        WearTransferProtocol.pendingMetaFile(app, "r3").writeBytes(metadataEvent("r3", audio).data)

        sendAudio(service, "r3", audio)

        assertStaged("r3")
        assertEquals("ACK_OK", ackJson().single().getString("status"))
    }

    @Test
    fun mismatchedAudioIsDiscardedAndMalformedMetadataIgnored() {
        val meta = WearTransferProtocol.MESSAGE_TRANSFER_META
        // Bad JSON and metadata without recording_id must leave staging empty.
        service.onMessageReceived(MessageEvent(meta, "{not json".toByteArray(), WATCH))
        val noId = JSONObject(metadataEvent("x", audio).data.decodeToString()).apply { remove("recording_id") }
        service.onMessageReceived(MessageEvent(meta, noId.toString().toByteArray(), WATCH))
        assertEquals(emptyList<String>(), WearTransferProtocol.stagingDir(app).list()!!.toList())

        val declared = WearTransferProtocol.sha256Hex(byteArrayOf(1))
        // The declared checksum belongs to other bytes, so the audio that arrives fails the check.
        service.onMessageReceived(metadataEvent("bad", audio, declared))
        sendAudio(service, "bad", audio)

        assertEquals(emptyList<String>(), WearTransferProtocol.stagingDir(app).list()!!.toList())
        val ack = ackJson().single()
        // The ACK carries the declared checksum, not the one computed from the received bytes.
        assertEquals("CHECKSUM_MISMATCH", ack.getString("status"))
        assertEquals(declared, ack.getString("source_checksum"))
    }
}
