/*
 * Concatenates the audio from several input files into one MPEG-4 file, exposed to Flutter through
 * a method channel with a single method. Arguments are checked on the calling thread, the remux
 * runs on one background thread, and the outcome is posted back to the main looper. The first
 * audio track of each input is copied sample by sample, without decoding, into a single muxer
 * track. That track is created from the first input that has audio, and later inputs get shifted
 * timestamps so the output timeline stays continuous and strictly increasing.
 */
package com.quabenia.mobile_desktop

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import kotlin.math.max

class AudioRemuxPlugin : FlutterPlugin, MethodCallHandler {
    companion object { const val CHANNEL_NAME = "com.quabenia.mobile_desktop/audio_remux" }
    private lateinit var channel: MethodChannel
    /**
     * Because there is only one worker thread, remux requests run one at a time in the order they
     * were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Flutter results are delivered on the main thread, so both success and error are posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method != "remuxAdtsToM4a") { result.notImplemented(); return }
        val inputPaths = call.argument<List<String>>("inputPaths")
        val outputPath = call.argument<String>("outputPath")
        // Missing or empty inputPaths, or a missing or blank outputPath, fail at once and no
        // background work is queued.
        if (inputPaths.isNullOrEmpty() || outputPath.isNullOrBlank()) {
            result.error("INVALID_ARGS", "inputPaths and outputPath are required", null); return
        }
        executor.execute {
            try {
                remuxAdtsFilesToM4a(inputPaths, outputPath)
                mainHandler.post { result.success(true) }
            } catch (ex: Exception) {
                // Any exception ends up here, including the no-audio-track error thrown at the end
                // of the remux.
                mainHandler.post { result.error("REMUX_FAILED", ex.message ?: "MediaMuxer error", null) }
            }
        }
    }

    private fun remuxAdtsFilesToM4a(inputPaths: List<String>, outputPath: String) {
        val outputFile = File(outputPath)
        outputFile.parentFile?.mkdirs()
        // Removes any earlier file at the output path before the muxer opens it.
        if (outputFile.exists()) outputFile.delete()

        var muxer: MediaMuxer? = null
        // stop() is valid only after start(), and this flag also shows whether any input had
        // audio.
        var muxerStarted = false
        try {
            muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var muxerTrackIndex = -1
            // A single direct buffer is cleared and reused for every sample of every input.
            val buffer = ByteBuffer.allocateDirect(256 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()

            var cumulativeOffsetUs = 0L
            var lastWrittenPtsUs = -1L

            for (inputPath in inputPaths) {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(inputPath)
                    var selectedTrack = -1
                    var inputFormat: MediaFormat? = null
                    for (index in 0 until extractor.trackCount) {
                        val candidate = extractor.getTrackFormat(index)
                        val mime = candidate.getString(MediaFormat.KEY_MIME).orEmpty()
                        if (mime.startsWith("audio/")) {
                            selectedTrack = index; inputFormat = candidate; break
                        }
                    }
                    // Inputs without an audio track are skipped and add nothing to the time
                    // offset.
                    if (selectedTrack < 0 || inputFormat == null) continue

                    extractor.selectTrack(selectedTrack)
                    // The track format comes only from the first input that has audio. Later
                    // inputs' formats are not compared, and their samples go to the same track.
                    if (!muxerStarted) {
                        muxerTrackIndex = muxer.addTrack(inputFormat)
                        muxer.start(); muxerStarted = true
                    }

                    var chunkMaxPtsUs = 0L
                    val fallbackFrameDurationUs = 42667L

                    while (true) {
                        buffer.clear()
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        if (sampleSize < 0) break
                        // A negative sample time is clamped to 0.
                        val rawPtsUs = extractor.sampleTime.coerceAtLeast(0L)

                        // Shift each chunk's timestamps past the previous chunk and keep them strictly increasing.
                        var normalizedPtsUs = cumulativeOffsetUs + rawPtsUs
                        // Example: with offset 1,000,000 and raw 0, the timestamp is 1,000,000. If
                        // 1,000,000 was already written, it becomes 1,042,667 instead.
                        if (normalizedPtsUs <= lastWrittenPtsUs) {
                            normalizedPtsUs = lastWrittenPtsUs + fallbackFrameDurationUs
                        }

                        bufferInfo.offset = 0
                        bufferInfo.size = sampleSize
                        bufferInfo.presentationTimeUs = normalizedPtsUs
                        bufferInfo.flags = extractor.sampleFlags

                        muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                        lastWrittenPtsUs = normalizedPtsUs
                        // Tracks the largest raw timestamp in this input, without the offset, to
                        // measure its length.
                        if (rawPtsUs > chunkMaxPtsUs) chunkMaxPtsUs = rawPtsUs
                        extractor.advance()
                    }

                    val chunkDurationUs = chunkMaxPtsUs + fallbackFrameDurationUs
                    // Example: with offset 0, max raw 5,000,000 and last written 5,000,000, both
                    // terms equal 5,042,667. That value becomes the next input's offset.
                    cumulativeOffsetUs = max(cumulativeOffsetUs + chunkDurationUs, lastWrittenPtsUs + fallbackFrameDurationUs)
                } finally {
                    extractor.release()
                }
            }
            // This is thrown inside the try, so the finally block still releases the muxer. stop
            // is skipped because the muxer never started.
            if (!muxerStarted) throw IllegalStateException("No audio tracks found across input ADTS chunks.")
        } finally {
            if (muxer != null) {
                if (muxerStarted) {
                    // Stop errors are swallowed so that release always runs and an earlier
                    // exception is not replaced.
                    try { muxer.stop() } catch (_: Exception) {}
                }
                muxer.release()
            }
        }
    }
}
