/*
 * Each test calls startHost first, so WorkManager and the in-memory data layer carry nothing over
 * from the last test. The call and idleUntil helpers turn an asynchronous channel reply into a
 * blocking one by running the main looper until the reply, or some other awaited condition, shows
 * up. The recording helpers build files, messages and channels in the shapes the listener service
 * gets, and the readers decode what went back to the watch or how queued work ended.
 */
package com.quabenia.mobile_desktop

import android.app.Application
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.wearable.InMemoryDataLayer
import com.google.android.gms.wearable.MessageEvent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The hosts' part in tests: Android's start-up, the Dart side of the channels, and the watch.

const val WATCH = "watch-1"
const val EVENTS = WearAudioIngestPlugin.EVENT_CHANNEL_NAME
const val COMPANION = WearAudioIngestPlugin.METHOD_CHANNEL_NAME

/** Starts the app's host as a device would; WorkManager outlives a test, so it is bound anew here. */
fun startHost(): Application {
    val app = RuntimeEnvironment.getApplication()
    // Creating the InitializationProvider runs the app's androidx.startup initializers, as a real
    // launch does.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    // PRESERVE_EXECUTORS keeps WorkManager's own background threads, so enqueued work runs later
    // on them and tests must wait for it with awaitWork.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        app,
        Configuration.Builder().build(),
        WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
    )
    // The data layer is one object for the whole process, so nodes and messages from an earlier
    // test are dropped here.
    InMemoryDataLayer.reset()
    return app
}

/**
 * setup() takes the activity through create, start and resume, and the engine is made in onCreate,
 * so the !! holds.
 */
fun launchDart(): DartExecutor =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor

fun idleUntil(what: String, condition: () -> Boolean) {
    // The fifteen seconds are wall-clock time, not looper time, because the awaited work may be
    // running on background threads.
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Each pass runs every main-looper task that is due, then sleeps 10 ms so background
        // threads can post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Keeps one channel reply; done is written last in every callback and is volatile, so a reply
 * given on another thread is seen by idleUntil together with its value.
 */
class Reply : MethodChannel.Result {
    @Volatile var done = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }

    /**
     * Only the code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode; done = true
    }

    override fun notImplemented() { notImplemented = true; done = true }
}

/**
 * The list is copy-on-write, so worker or service threads can append events while the test thread
 * reads them.
 */
class Events : EventChannel.EventSink {
    val received = CopyOnWriteArrayList<Any?>()

    override fun success(event: Any?) { received += event }
}

fun DartExecutor.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { reply ->
        invokeMethod(channel, method, arguments, reply)
        // A handler that never answers makes this throw once idleUntil's deadline passes.
        idleUntil("the reply to $method") { reply.done }
    }

/**
 * Returns the ACKs the given watch received, parsed from their bytes, oldest first; messages on
 * other paths are skipped.
 */
fun ackJson(nodeId: String = WATCH) =
    InMemoryDataLayer.messagesReceivedBy(nodeId)
        .filter { it.path == WearTransferProtocol.MESSAGE_TRANSFER_ACK }
        .map { org.json.JSONObject(String(it.data)) }

/** Stages a recording as WearDataLayerListenerService does: its audio and its metadata. */
fun stage(app: Application, id: String, audio: ByteArray): StagedWatchTransfer {
    // The checksum is taken over the same bytes that were written, so the staged recording
    // verifies.
    val aac = WearTransferProtocol.aacFile(app, id).apply { writeBytes(audio) }
    val staged = StagedWatchTransfer(
        id, "ws-1", "Rec $id", aac.absolutePath, WearTransferProtocol.sha256Hex(audio),
        audio.size.toLong(), 3, java.time.Instant.now().toString(), WATCH,
    )
    // The metadata file is written last, and its modification time decides the order of
    // listStagedTransfers, as the ordering test shows.
    WearTransferProtocol.metaFile(app, id).writeText(staged.toJsonString())
    return staged
}

fun awaitWork(app: Application, uniqueName: String): WorkInfo {
    var info: WorkInfo? = null
    idleUntil("work $uniqueName") {
        // lastOrNull stays null until the work is enqueued, so the wait covers enqueuing as well
        // as running.
        info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().lastOrNull()
        info?.state?.isFinished == true
    }
    // The loop only ends once info is set and finished, so it cannot be null here.
    return info!!
}

/** The watch's metadata message for a recording, as Play services hands it to the listener service. */
fun metadataEvent(id: String, audio: ByteArray, checksum: String = WearTransferProtocol.sha256Hex(audio)) =
    MessageEvent(
        WearTransferProtocol.MESSAGE_TRANSFER_META,
        WatchTransferMetadata(id, "ws-1", "Rec $id", checksum, audio.size.toLong(), 3).toJsonString().toByteArray(),
        WATCH,
    )

/** The channel the watch opens for a recording's audio, with the audio written into it. */
fun audioChannel(id: String, audio: ByteArray) =
    InMemoryDataLayer.openChannel(WATCH, "${WearTransferProtocol.CHANNEL_AUDIO_TRANSFER}/$id", audio)

/**
 * Only onCreate runs; no start command is sent, so tests call the callbacks on the instance
 * themselves.
 */
fun listenerService(): WearDataLayerListenerService =
    Robolectric.buildService(WearDataLayerListenerService::class.java).create().get()

/**
 * Counts every STOP_WEAR_SYNC request sent since the test began, not just those for one recording.
 */
fun stopIntentsSent() = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices
    .count { it.action == "com.quabenia.mobile_desktop.action.STOP_WEAR_SYNC" }

/** The watch opens a recording's audio channel; returns once the phone has finished that transfer. */
fun sendAudio(service: WearDataLayerListenerService, id: String, audio: ByteArray) {
    // The count is taken before opening, so an earlier transfer's stop cannot end this wait.
    val stops = stopIntentsSent()
    service.onChannelOpened(audioChannel(id, audio))
    idleUntil("the transfer of $id to finish") { stopIntentsSent() > stops }
}
