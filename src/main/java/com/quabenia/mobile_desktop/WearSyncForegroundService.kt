/*
 * Keeps the CPU awake and shows an ongoing data-sync notification while watch-to-phone transfers
 * are in progress. A process-wide counter tracks transfers in flight. startTransfer increments it
 * and starts the service in the foreground, and finishTransfer decrements it and sends a stop
 * intent when it reaches zero. onStartCommand checks the counter again before stopping, so a
 * transfer that starts in between keeps the service alive. Each startTransfer should be paired
 * with exactly one finishTransfer.
 */
package com.quabenia.mobile_desktop

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that keeps the device awake during smartwatch → phone file
 * transfers.
 *
 * Usage:
 *   WearSyncForegroundService.startTransfer(context)   // call when transfer begins
 *   WearSyncForegroundService.finishTransfer(context)  // call when transfer ends
 *
 * The service stops itself once all active transfers have finished.
 */
class WearSyncForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "quabenia_wear_sync_channel"
        private const val NOTIFICATION_ID = 4301
        private const val EXTRA_LABEL = "extra_label"
        private const val ACTION_START_TRANSFER = "com.quabenia.mobile_desktop.action.START_WEAR_SYNC"
        private const val ACTION_STOP_TRANSFER = "com.quabenia.mobile_desktop.action.STOP_WEAR_SYNC"
        /**
         * Bounds the wake lock even if finishTransfer is never called: 10 * 60 * 1000 = 600000 ms.
         */
        private const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L // 10 minutes max

        /**
         * Kept in the companion, so the count is shared by every service instance in the process
         * and starts again at zero in a new process.
         */
        private val activeTransfers = AtomicInteger(0)

        fun startTransfer(context: Context, label: String = "Menerima rekaman dari smartwatch...") {
            // The count is raised before starting the service. If startForegroundService throws,
            // the error is swallowed and the count stays raised, so finishTransfer is still
            // needed.
            activeTransfers.incrementAndGet()
            val intent = Intent(context, WearSyncForegroundService::class.java).apply {
                action = ACTION_START_TRANSFER
                putExtra(EXTRA_LABEL, label)
            }
            runCatching {
                ContextCompat.startForegroundService(context.applicationContext, intent)
            }
        }

        fun finishTransfer(context: Context) {
            // Clamped at zero, so an unmatched finish leaves the count at 0 rather than going
            // negative, and still sends a stop intent.
            val remaining = activeTransfers.updateAndGet { current -> if (current > 0) current - 1 else 0 }
            // Only a call that leaves the count at zero sends stop. For example, two starts
            // followed by one finish leave 1, and nothing is sent.
            if (remaining == 0) {
                val intent = Intent(context, WearSyncForegroundService::class.java).apply {
                    action = ACTION_STOP_TRANSFER
                }
                runCatching {
                    // Plain startService is used here because the stop branch never calls
                    // startForeground.
                    context.applicationContext.startService(intent)
                }
            }
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP_TRANSFER -> {
                // If a new start raised the count after the decrement, this stop request is
                // ignored and the service keeps running.
                if (activeTransfers.get() <= 0) {
                    releaseWakeLock()
                    stopForegroundCompat()
                    stopSelf(startId)
                }
                return START_NOT_STICKY
            }
        }

        val label = intent?.getStringExtra(EXTRA_LABEL)
            ?: "Menyinkronkan rekaman smartwatch..."

        // Every non-stop command, including repeated starts, reposts the foreground notification
        // under the same id, which replaces the previous label.
        acquireWakeLock()
        val notification = buildNotification(label)
        startForegroundCompat(notification)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    private fun startForegroundCompat(notification: Notification) {
        // From Android Q onward, the foreground service type is declared as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once; an existing channel keeps the settings it already has.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Sinkronisasi Smartwatch",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Menerima rekaman audio dari smartwatch Wear OS"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(contentText: String): Notification {
        // Uses the app icon, or the system download icon when the app declares none.
        val iconRes = applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.stat_sys_download

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle("NoTa AI Watch Sync")
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    private fun acquireWakeLock() {
        // An already-held lock is kept as it is, so its 10-minute timeout still counts from the
        // first acquire.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "QuabeNia::WearSyncWakeLock",
        ).apply {
            // With reference counting off, one release frees the lock however many times it was
            // acquired.
            setReferenceCounted(false)
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun releaseWakeLock() {
        val lock = wakeLock ?: return
        // The field is cleared before releasing, so later calls return early; errors from release
        // are swallowed.
        wakeLock = null
        if (lock.isHeld) {
            runCatching { lock.release() }
        }
    }
}
