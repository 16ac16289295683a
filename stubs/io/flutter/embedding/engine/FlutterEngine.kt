// Stand-in for Flutter's FlutterEngine: holds the Dart side's messenger and attaches each added
// plugin to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    fun destroy() = plugins.removeAll()

    class Plugins internal constructor(private val binding: FlutterPlugin.FlutterPluginBinding) {
        private val attached = mutableListOf<FlutterPlugin>()

        // Adding a plugin twice attaches it twice here; Flutter skips one already added.
        fun add(plugin: FlutterPlugin) {
            attached += plugin
            plugin.onAttachedToEngine(binding)
        }

        internal fun removeAll() {
            attached.forEach { it.onDetachedFromEngine(binding) }
            attached.clear()
        }
    }
}
