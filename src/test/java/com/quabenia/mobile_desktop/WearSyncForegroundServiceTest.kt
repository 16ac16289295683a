/*
 * Walks the wear sync foreground service through two overlapping transfers. Each start request is
 * delivered by hand, because Robolectric only records started services. The test checks the
 * notification and its channel, that the wake lock stays held while any transfer is open, and that
 * the last finish stops the service and releases the lock.
 */
package com.quabenia.mobile_desktop

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class WearSyncForegroundServiceTest {
    @Test
    fun runsInTheForegroundHoldingAWakeLockUntilTheLastTransferFinishes() {
        val app = RuntimeEnvironment.getApplication()
        val sent = shadowOf(app)

        WearSyncForegroundService.startTransfer(app, "Receiving")
        // nextStartedService removes the recorded START intent from Robolectric's list and hands
        // it to the service being built.
        val controller = Robolectric.buildService(WearSyncForegroundService::class.java, sent.nextStartedService)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("quabenia_wear_sync_channel", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        // The foreground notification is the one posted under id 4301.
        assertEquals(notification, shadowOf(manager).getNotification(4301))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        WearSyncForegroundService.startTransfer(app)
        controller.get().onStartCommand(sent.nextStartedService, 0, 2)
        WearSyncForegroundService.finishTransfer(app)
        // With a second transfer still open, finishing one sends no intent, so finishTransfer
        // keeps track of open transfers without asking the service.
        assertNull(sent.nextStartedService)
        assertFalse(service.isStoppedBySelf)
        assertTrue(wakeLock.isHeld)

        WearSyncForegroundService.finishTransfer(app)
        // The last finish does send a request, and delivering it stops the service, leaves the
        // foreground and releases the wake lock.
        controller.get().onStartCommand(sent.nextStartedService, 0, 3)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        assertFalse(wakeLock.isHeld)
    }
}
