/*
 * Runs as a foreground service with an ongoing low-priority notification while the user is in a
 * room, so the microphone keeps working when another app is in front. onStartCommand creates the
 * notification channel if it is missing, builds a notification that opens MainActivity when
 * tapped, promotes the service to the foreground, and asks to be restarted if the system kills it.
 * The companion's start and stop wrap the platform calls and ignore their failures.
 */
package com.belvetro.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belvetro.app.MainActivity
import com.belvetro.app.R

class RoomService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before startForeground posts a notification on it;
        // createChannel returns early when it is already there.
        createChannel()

        val tapIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在房间中")
            .setContentText("麦克风保持连接，切到其他 App 也不会断")
            .setSmallIcon(R.drawable.ic_notify)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(tapIntent)
            .build()

        // From Q on, declaring the microphone type keeps microphone access allowed while the app
        // is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        // Passing true also removes the notification.
        runCatching { stopForeground(true) }
        super.onDestroy()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID, "房间状态", NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "保持麦克风在后台可用"
            setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        private const val CHANNEL_ID = "room_service"
        /**
         * The fixed id means each repeated start replaces the same notification rather than adding
         * another.
         */
        private const val NOTIF_ID = 4711

        fun start(context: Context) {
            // Best-effort: if the OS refuses startForegroundService, the failure is ignored.
            runCatching {
                // A service started this way must call startForeground soon after, which
                // onStartCommand does on every start.
                ContextCompat.startForegroundService(
                    context, Intent(context, RoomService::class.java),
                )
            }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, RoomService::class.java)) }
        }
    }
}
