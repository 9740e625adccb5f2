/*
 * Sets up the app when its process starts: it launches a WebServer only if local port 3123 can be
 * bound, then registers a low-importance notification channel for route recording.
 */
package com.jallatec.seadrive

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.net.ServerSocket

class SeaDrive : Application() {
    override fun onCreate() {
        super.onCreate()

        // The probe socket is closed before WebServer(this) runs, and any bind failure counts as
        // unavailable.
        if (isPortAvailable(3123))
            WebServer(this)

        val channel = NotificationChannel(
            "SeaDriveLocation", "Sea Drive Route Recording",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Sea Drive Route Recording"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun isPortAvailable(port: Int): Boolean {
        return try {
            ServerSocket(port).use { true }
        } catch (e: Exception) {
            false
        }
    }
}
