/*
 * Starts the app and checks four things: the local server on port 3123 serves the page, the
 * WebView has loaded that address, the WebView carries the Android JavaScript interface, and the
 * SeaDriveLocation notification channel exists.
 */
package com.jallatec.seadrive

import android.app.NotificationManager
import android.webkit.WebView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startsServerWebViewBridgeAndChannel() {
        val activity = startApp()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        // The page is read over real HTTP, so the server must be listening by the time startApp
        // returns.
        val page = URL("http://localhost:3123/").readText()
        println("MainActivity loaded ${webView.lastLoadedUrl}:\n$page")

        assertTrue(page, page.contains("<h1>Sea Drive</h1>"))
        assertEquals("http://localhost:3123", webView.lastLoadedUrl)
        assertNotNull(webView.getJavascriptInterface("Android"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("SeaDriveLocation"))
    }
}
