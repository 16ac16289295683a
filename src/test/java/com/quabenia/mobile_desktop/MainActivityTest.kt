/*
 * Checks that launching MainActivity joins the remux and companion plugins to its engine, and that
 * destroying the activity removes both handlers, after which each channel answers notImplemented.
 */
package com.quabenia.mobile_desktop

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchJoinsBothPluginsToTheEngineUntilDestroyed() {
        startHost()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = controller.get().flutterEngine!!.dartExecutor

        // With no inputPaths the remux plugin answers INVALID_ARGS, which shows its handler is
        // registered.
        val remux = dart.call(AudioRemuxPlugin.CHANNEL_NAME, "remuxAdtsToM4a", mapOf("outputPath" to "/tmp/x.m4a"))
        assertEquals("INVALID_ARGS", remux.errorCode)
        // A new Robolectric app has nothing staged, so the list is empty.
        assertEquals(emptyList<Any>(), dart.call(COMPANION, "listStagedTransfers").value)

        controller.destroy()
        assertTrue(dart.call(COMPANION, "listStagedTransfers").notImplemented)
        assertTrue(dart.call(AudioRemuxPlugin.CHANNEL_NAME, "remuxAdtsToM4a").notImplemented)
    }
}
