/*
 * Calls the remux channel through a launched MainActivity's executor, with each chunk's track
 * registered in Robolectric's ShadowMediaExtractor under the chunk's path. One test joins two
 * chunks and compares the output bytes; the other covers the REMUX_FAILED, INVALID_ARGS and
 * notImplemented replies.
 */
package com.quabenia.mobile_desktop

import android.media.MediaFormat
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioRemuxPluginTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity and engine.
     */
    private val dart = launchDart()

    private fun chunk(name: String, mime: String, bytes: ByteArray): String {
        val path = File(dir, name).path
        // No file is written at the path; only the extractor's registry holds the track and its
        // bytes, keyed by the path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, bytes)
        return path
    }

    private fun remux(arguments: Map<String, Any>) = dart.call(AudioRemuxPlugin.CHANNEL_NAME, "remuxAdtsToM4a", arguments)

    @Test
    fun joinsChunksInListOrder() {
        val first = ByteArray(300) { 1 }
        val second = ByteArray(200) { 2 }
        val output = File(dir, "out/joined.m4a")
        val inputs = listOf(chunk("a.aac", "audio/mp4a-latm", first), chunk("b.aac", "audio/mp4a-latm", second))

        // The out folder is never made here, so the call has to create it before writing.
        assertEquals(true, remux(mapOf("inputPaths" to inputs, "outputPath" to output.path)).value)
        // The output is 300 ones followed by 200 twos, so the order of inputPaths decides the byte
        // order.
        assertArrayEquals(first + second, output.readBytes())
    }

    @Test
    fun rejectsMissingArgumentsChunksWithoutAudioAndOtherMethods() {
        val video = chunk("v.aac", "video/avc", ByteArray(10))
        val output = File(dir, "none.m4a").path

        // A chunk whose only track is video fails the remux, yet dropping outputPath fails earlier
        // with INVALID_ARGS.
        assertEquals("REMUX_FAILED", remux(mapOf("inputPaths" to listOf(video), "outputPath" to output)).errorCode)
        assertEquals("INVALID_ARGS", remux(mapOf("inputPaths" to listOf(video))).errorCode)
        assertTrue(dart.call(AudioRemuxPlugin.CHANNEL_NAME, "transcode").notImplemented)
    }
}
