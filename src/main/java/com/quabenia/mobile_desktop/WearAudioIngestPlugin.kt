/*
 * Connects a Flutter app to audio recordings sent from a Wear OS watch. A method channel lets Dart
 * list and clear staged transfers, send acknowledgements or sync requests to watch nodes, and read
 * connection status. An event channel pushes each newly staged transfer to Dart. Every call does
 * its storage or Wearable work in an IO coroutine, then posts its reply through a main-looper
 * Handler, because Flutter replies and sink events must be delivered on the main thread.
 * onAttachedToEngine must run before any handler, since it sets the lateinit fields and the scope
 * they use.
 */
package com.quabenia.mobile_desktop

import android.content.Context
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.wearable.Wearable
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * One instance acts as the plugin, the method handler and the stream handler, so it is registered
 * on both channels in onAttachedToEngine.
 */
class WearAudioIngestPlugin :
    FlutterPlugin,
    MethodCallHandler,
    EventChannel.StreamHandler {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    private lateinit var appContext: Context
    private var pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // A scope is rebuilt on each attach because onDetachedFromEngine cancels the old one, and
        // a cancelled scope starts no new coroutines.
        pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        activeEventSink = null
        // Cancelling stops any coroutines still running from earlier calls.
        pluginScope.cancel()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        activeEventSink = events
        if (events == null) return

        // Replay transfers staged before the listener attached.
        pluginScope.launch {
            // Reading the backlog happens on IO. Sending it to the sink has to happen on the main
            // thread, so the two steps are split.
            val backlog = WearTransferProtocol.listStagedTransfers(appContext)
            mainHandler.post {
                // The sink is read again inside the post because onCancel or detach may have
                // cleared it while the backlog was loading. In that case nothing is sent.
                val sink = activeEventSink ?: return@post
                backlog.forEach { item ->
                    sink.success(item.toMap())
                }
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        activeEventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "listStagedTransfers" -> handleListStagedTransfers(result)
            "markTransferUploaded" -> handleMarkTransferUploaded(call, result)
            "sendWatchAck" -> handleSendWatchAck(call, result)
            "requestWatchSync" -> handleRequestWatchSync(call, result)
            "getWatchConnectionStatus" -> handleGetWatchConnectionStatus(result)
            else -> result.notImplemented()
        }
    }

    private fun handleListStagedTransfers(result: Result) {
        pluginScope.launch {
            try {
                // Each transfer becomes a map so the standard channel codec can encode it.
                val transfers = WearTransferProtocol.listStagedTransfers(appContext)
                    .map { it.toMap() }
                mainHandler.post { result.success(transfers) }
            } catch (ex: Exception) {
                mainHandler.post {
                    result.error("LIST_STAGED_FAILED", ex.message, null)
                }
            }
        }
    }

    private fun handleMarkTransferUploaded(call: MethodCall, result: Result) {
        // The snake_case key is checked first, then camelCase. The value is trimmed, so an
        // all-whitespace ID fails the check below.
        val recordingId = (
            call.argument<String>("recording_id")
                ?: call.argument<String>("recordingId")
            )?.trim()

        if (recordingId.isNullOrEmpty()) {
            result.error("INVALID_ARGS", "recording_id is required", null)
            return
        }

        pluginScope.launch {
            try {
                // Any exception from removal is reported as MARK_UPLOADED_FAILED instead of
                // crashing the coroutine.
                WearTransferProtocol.removeStagedTransfer(appContext, recordingId)
                mainHandler.post { result.success(true) }
            } catch (ex: Exception) {
                mainHandler.post {
                    result.error("MARK_UPLOADED_FAILED", ex.message, null)
                }
            }
        }
    }

    private fun handleSendWatchAck(call: MethodCall, result: Result) {
        // An empty node ID is allowed here. sendMessageToWatch then targets every connected node.
        val nodeId = (
            call.argument<String>("node_id")
                ?: call.argument<String>("nodeId")
            )?.trim().orEmpty()
        val recordingId = (
            call.argument<String>("recording_id")
                ?: call.argument<String>("recordingId")
            )?.trim().orEmpty()
        // The checksum is lowercased with Locale.US so uppercase hex input still passes the
        // validity check. The lowercase form is also the one sent in the ack.
        val sourceChecksum = (
            call.argument<String>("source_checksum")
                ?: call.argument<String>("sourceChecksum")
            )?.trim()?.lowercase(Locale.US).orEmpty()

        val status = call.argument<String>("status")?.trim().orEmpty()

        // All checks run before anything is sent. The status must equal one of the three allowed
        // constants exactly once trimmed, so "ok " passes only if "ok" is a constant.
        if (recordingId.isEmpty() ||
            !WearTransferProtocol.isValidSha256Hex(sourceChecksum) ||
            status !in ALLOWED_ACK_STATUSES
        ) {
            result.error(
                "INVALID_ARGS",
                "recording_id, valid 64-hex source_checksum, and valid ACK status are required",
                null,
            )
            return
        }

        val ack = WatchTransferAck(
            recordingId = recordingId,
            sourceChecksum = sourceChecksum,
            status = status,
        )

        pluginScope.launch {
            val sent = sendMessageToWatch(
                nodeId = nodeId,
                path = WearTransferProtocol.MESSAGE_TRANSFER_ACK,
                payload = ack.toJsonBytes(),
            )
            // The reply is always a boolean and never an error. It is false when no node received
            // the ack.
            mainHandler.post { result.success(sent) }
        }
    }

    private fun handleRequestWatchSync(call: MethodCall, result: Result) {
        val nodeId = (
            call.argument<String>("node_id")
                ?: call.argument<String>("nodeId")
            )?.trim().orEmpty()

        pluginScope.launch {
            // A scan is queued before the watch is messaged. The reply is true whatever
            // sendMessageToWatch returns.
            WearIngestWorker.enqueueScanAll(appContext)
            sendMessageToWatch(
                nodeId = nodeId,
                path = WearTransferProtocol.MESSAGE_REQUEST_SYNC,
                payload = byteArrayOf(),
            )
            mainHandler.post { result.success(true) }
        }
    }

    private fun handleGetWatchConnectionStatus(result: Result) {
        pluginScope.launch {
            // If the node query fails, it is treated as no nodes, so "connected" becomes false
            // instead of an error.
            val nodes = runCatching {
                Wearable.getNodeClient(appContext).connectedNodes.await()
            }.getOrDefault(emptyList())
            // A nearby node is preferred. For example, with nodes [A not nearby, B nearby], B is
            // chosen. If no node is nearby, the first node is used.
            val primaryNode = nodes.firstOrNull { it.isNearby } ?: nodes.firstOrNull()
            val batteryPercent = readPhoneBatteryPercent()
            // If listing staged transfers fails, the count is reported as 0.
            val stagedCount = runCatching {
                WearTransferProtocol.listStagedTransfers(appContext).size
            }.getOrDefault(0)
            mainHandler.post {
                result.success(
                    mapOf(
                        "connected" to nodes.isNotEmpty(),
                        "watch_display_name" to primaryNode?.displayName,
                        "node_id" to primaryNode?.id,
                        "is_nearby" to (primaryNode?.isNearby ?: false),
                        "phone_battery_percent" to batteryPercent,
                        "staged_count" to stagedCount,
                    ),
                )
            }
        }
    }

    /**
     * This returns null when the service is missing, the call throws, or the capacity falls
     * outside 0..100. Dart therefore gets either a valid percent or null.
     */
    private fun readPhoneBatteryPercent(): Int? {
        return runCatching {
            val manager =
                appContext.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                ?.takeIf { it in 0..100 }
        }.getOrNull()
    }

    // Sends to the given node, or to every connected node when none is given;
    // returns true if at least one message was delivered.
    private suspend fun sendMessageToWatch(
        nodeId: String,
        path: String,
        payload: ByteArray,
    ): Boolean {
        return runCatching {
            val messageClient = Wearable.getMessageClient(appContext)
            val targetNodeIds = if (nodeId.isNotEmpty()) {
                listOf(nodeId)
            } else {
                Wearable.getNodeClient(appContext)
                    .connectedNodes
                    .await()
                    .map { it.id }
            }

            // anySent is set only after a send's await completes without throwing. The inner
            // runCatching swallows per-node failures so the remaining nodes are still tried. For
            // example, if two nodes are targeted, the first fails and the second succeeds, the
            // result is true. A failure while listing nodes falls to the outer getOrDefault and
            // gives false.
            var anySent = false
            targetNodeIds.forEach { targetNodeId ->
                runCatching {
                    messageClient.sendMessage(targetNodeId, path, payload).await()
                    anySent = true
                }
            }
            anySent
        }.getOrDefault(false)
    }

    companion object {
        const val METHOD_CHANNEL_NAME = "com.quabenia.mobile_desktop/wear_companion"
        const val EVENT_CHANNEL_NAME = "com.quabenia.mobile_desktop/wear_companion_events"
        /**
         * A single main-looper Handler is shared by all instances and by notifyStagedTransfer,
         * which runs without an instance.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var activeEventSink: EventChannel.EventSink? = null
        private val ALLOWED_ACK_STATUSES =
            setOf(
                WearTransferProtocol.ACK_OK,
                WearTransferProtocol.ACK_DUPLICATE_SOURCE_CHECKSUM,
                WearTransferProtocol.ACK_CHECKSUM_MISMATCH,
            )

        /**
         * The map is built on the caller's thread, but the sink is looked up only when the post
         * runs. If no listener is attached at that moment, the event is dropped. A later onListen
         * replays whatever listStagedTransfers returns.
         */
        fun notifyStagedTransfer(transfer: StagedWatchTransfer) {
            val payload = transfer.toMap()
            mainHandler.post {
                activeEventSink?.success(payload)
            }
        }
    }
}
