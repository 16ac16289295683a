// Stand-in for the Dart side of Flutter's engine: the messenger that the plugins register their
// handlers on, by channel name, and through which the Dart code (played by the example and the
// tests) calls methods and listens to event channels. It carries objects; there is no codec.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        // The handler runs synchronously inside invokeMethod, whereas Flutter delivers channel
        // messages asynchronously.
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, events)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
