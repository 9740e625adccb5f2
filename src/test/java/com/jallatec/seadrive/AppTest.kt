package com.jallatec.seadrive

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.WebView
import java.util.concurrent.FutureTask
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its launcher does and drives the page's side of the bridge.
 */
abstract class AppTest {
    private val bridgeThread = HandlerThread("JavaBridge").apply { start() }
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** EventBus lives as long as the JVM: what it handed to the main looper is delivered before the next test resets the looper. */
    @After
    fun deliverPending() = shadowOf(Looper.getMainLooper()).idle()

    fun startApp(intent: Intent? = null): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    /** Sends a request as the page does, on a looper thread of its own as the WebView's bridge thread is, and returns what the page got. */
    fun request(activity: MainActivity, type: String, messageId: Int = 1, payload: String = "{}"): List<String> {
        val message = """{"requestType":"$type","messageId":$messageId,"payload":$payload}"""
        val call = FutureTask { activity.nativeBridge!!.nativeRequest(message) }
        Handler(bridgeThread.looper).post(call)
        call.get()
        return sent(activity)
    }

    /** Runs the main looper until it is idle and returns each script the page was sent meanwhile. */
    fun sent(activity: MainActivity): List<String> {
        val webView = shadowOf(activity.findViewById<WebView>(R.id.web_view))
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        var last = webView.lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val script = webView.lastEvaluatedJavascript
            if (script !== last && script != null) scripts.add(script)
            last = script
        }
        return scripts
    }

    /** Runs the main looper until check holds, for ten seconds at most, and returns the scripts the page was sent meanwhile. */
    fun waitUntil(activity: MainActivity, check: (List<String>) -> Boolean): List<String> {
        val scripts = mutableListOf<String>()
        val end = System.currentTimeMillis() + 10_000
        while (!check(scripts) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            scripts += sent(activity)
        }
        return scripts
    }

    fun awaitSent(activity: MainActivity, text: String) = waitUntil(activity) { scripts -> scripts.any { it.contains(text) } }
}
