// Stand-in for Flutter's FlutterActivity (no registry serves Flutter's embedding): creating the
// activity makes a FlutterEngine and hands it to configureFlutterEngine; destroying it detaches
// the engine's plugins.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /**
     * Unlike Flutter's, this shows no FlutterView and runs no Dart code.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        super.onDestroy()
    }
}
