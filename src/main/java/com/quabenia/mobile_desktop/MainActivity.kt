/*
 * Registers the audio remux plugin and the wear audio ingest plugin on the Flutter engine when the
 * activity configures it.
 */
package com.quabenia.mobile_desktop

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AudioRemuxPlugin())
        flutterEngine.plugins.add(WearAudioIngestPlugin())
    }
}
