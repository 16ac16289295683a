/*
 * Runs one watch recording through the app from start to end and prints what each side saw, with
 * no assertions, so only a timed-out wait can fail it. The metadata message reaches the listener
 * service first, then the audio channel opens. The run waits for the watch's ACK and for the
 * Flutter event, then queries the connection status and the staged transfers through the companion
 * channel.
 */
package com.quabenia.mobile_desktop

import androidx.startup.InitializationProvider
import com.google.android.gms.wearable.InMemoryDataLayer
import com.google.android.gms.wearable.MessageEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as the hosts would and runs one watch recording through it:
 * mvn -B -q test -Dtest=WatchCompanionExample
 */
@RunWith(RobolectricTestRunner::class)
class WatchCompanionExample {
    @Test
    fun run() {
        // Android: app start-up creates the manifest's InitializationProvider, then launches the app.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val dart = launchDart()

        // The Dart side listens for staged recordings.
        val events = Events()
        // The stream is opened before the recording arrives, so its event comes live rather than
        // from a replay.
        dart.listen(EVENTS, null, events)

        // The watch connects and sends one recording: its metadata, then its audio over a channel.
        InMemoryDataLayer.connectNode(WATCH, "Pixel Watch")
        // Bytes cycle from 0 to 250; their size and SHA-256 go into the metadata that the received
        // audio is later checked against.
        val audio = ByteArray(4096) { (it % 251).toByte() }
        val metadata = WatchTransferMetadata(
            recordingId = "rec-001",
            workspaceId = "workspace-1",
            title = "Morning standup",
            sourceChecksum = WearTransferProtocol.sha256Hex(audio),
            audioSizeBytes = audio.size.toLong(),
            durationSec = 12,
        )
        val service = listenerService()
        service.onMessageReceived(
            MessageEvent(WearTransferProtocol.MESSAGE_TRANSFER_META, metadata.toJsonString().toByteArray(), WATCH),
        )
        service.onChannelOpened(audioChannel("rec-001", audio))

        // The ACK and the event can come in either order, so each is awaited on its own.
        idleUntil("the watch's ACK") { ackJson().isNotEmpty() }
        idleUntil("the staged event") { events.received.isNotEmpty() }
        println("event: ${events.received.first()}")
        println("watch got ACK: ${ackJson().first()}")
        println("getWatchConnectionStatus: ${dart.call(COMPANION, "getWatchConnectionStatus").value}")
        println("listStagedTransfers: ${dart.call(COMPANION, "listStagedTransfers").value}")
    }
}
