// Stand-in for Flutter's BinaryMessenger: where channels register their handlers by name.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's BinaryMessenger has no such method; handlers go through setMessageHandler.
     */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?)
}
