/*
 * Exercises the bridge requests that need no account, namely storage, safe-area offsets, settings,
 * sharing, feedback mail and review, plus how app links and opened content URIs reach the page.
 * Each test starts the app, sends requests through AppTest.request and checks the scripts the page
 * got or the intent the app started. Pushes wait for the page's first request, so tests that
 * expect one send a request first. A content provider registered under the gpx.test authority
 * supplies the GPX files.
 */
package com.jallatec.seadrive

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTest() {
    /**
     * Takes the next intent the activity started, so each call consumes one launch.
     */
    private fun startedBy(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun storageSetsGetsUpdatesAndRemoves() {
        val activity = startApp()
        assertTrue(request(activity, "persistSetItem", 1, """{"key":"k","value":"{\"a\":1}"}""").last().contains("\"payload\":true"))
        // A second set of k replaces its value, so message 3 reads back a as 2.
        request(activity, "persistSetItem", 2, """{"key":"k","value":"{\"a\":2}"}""")
        // This answer is a double-quoted script with escaped JSON and a space after the comma,
        // unlike the single-quoted answers of most other requests.
        assertEquals(listOf("window.seaDrive.nativeResponse(\"{\\\"messageId\\\":3, \\\"payload\\\":{\\\"a\\\":2}}\")"),
            request(activity, "persistGetItem", 3, """{"key":"k"}"""))
        request(activity, "persistRemoveItem", 4, """{"key":"k"}""")
        // After removal a get rejects just as it does for a key never set.
        assertTrue(request(activity, "persistGetItem", 5, """{"key":"k"}""").last().contains("\\\"reject\\\":true"))
    }

    @Test
    fun getOfKeyNeverSetRejects() {
        val activity = startApp()
        assertTrue(request(activity, "persistGetItem", 7, """{"key":"missing"}""").last().contains("\\\"messageId\\\":7, \\\"reject\\\":true"))
    }

    @Test
    fun safeAreaOffsets() {
        val activity = startApp()
        assertEquals(listOf("window.seaDrive.nativeResponse('{\"messageId\":1,\"payload\":{\"topOffset\":0,\"bottomOffset\":0}}')"),
            request(activity, "getSafeAreaOffsets"))
    }

    @Test
    fun openSettingsShowsTheAppDetails() {
        val activity = startApp()
        assertTrue(request(activity, "openSettings").last().contains("\"payload\":true"))
        val intent = startedBy(activity)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The data is a package: URI naming this app, so the details page shown is the app's own.
        assertEquals("package:com.jallatec.seadrive", intent.dataString)
    }

    @Test
    fun shareTextOpensChooser() {
        val activity = startApp()
        assertTrue(request(activity, "shareContent", 1, """{"text":"look here"}""").last().contains("\"payload\":true"))
        val chooser = startedBy(activity)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The send intent carrying the text is nested in the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("look here", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareFileWritesItAndSharesItThroughTheProvider() {
        val activity = startApp()
        assertTrue(request(activity, "shareContent", 1, """{"text":"<gpx/>","asFileWithName":"route.gpx"}""").last().contains("\"payload\":true"))
        // The text is written to SharedFiles/<asFileWithName> under the external Documents folder
        // and shared by a content URI under the provider's shared_files path.
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SharedFiles/route.gpx")
        assertEquals("<gpx/>", file.readText())
        val send = startedBy(activity)
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.jallatec.seadrive.provider/shared_files/route.gpx", uri.toString())
    }

    @Test
    fun feedbackEmailCarriesDeviceAndUser() {
        val activity = startApp()
        request(activity, "sendFeedbackEmail", 1, """{"userUuid":"u-42"}""")
        val intent = startedBy(activity)
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("mailto:", intent.dataString)
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("User UUID u-42"))
    }

    @Test
    fun reviewWithoutPlayStoreAnswersFalse() {
        val activity = startApp()
        assertEquals(listOf("window.seaDrive.nativeResponse('{\"messageId\":9,\"payload\":false}')"), request(activity, "requestReview", 9))
    }

    @Test
    fun answersWaitForThePagesFirstRequest() {
        // The app link in the launch intent is held back, so nothing is sent at start. The first
        // request then brings the shared-item push ahead of its own answer.
        val activity = startApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.harbor.example/share?id=abc")))
        assertEquals(emptyList<String>(), sent(activity))
        val scripts = request(activity, "getSafeAreaOffsets", 5)
        assertEquals(2, scripts.size)
        assertTrue(scripts[0].contains("ImportSharedItem"))
        assertTrue(scripts[1].contains("\"messageId\":5"))
    }

    @Test
    fun appLinksPushSharedItemAndLocationOrOpenTheirPage() {
        val activity = startApp()
        request(activity, "getSafeAreaOffsets")
        // A share link with lat and long pushes two events in order: the item id, then the
        // coordinates as numbers.
        activity.handleIntentData(Uri.parse("https://app.harbor.example/share?id=m1&lat=59.5&long=10.25"))
        val scripts = sent(activity)
        assertTrue(scripts[0], scripts[0].contains("\\\"shareId\\\":\\\"m1\\\""))
        assertTrue(scripts[1], scripts[1].contains("\\\"lat\\\":59.5,\\\"long\\\":10.25"))
        // A link that is not a share link instead reloads the web view at the same path and query
        // on the local page server.
        activity.handleIntentData(Uri.parse("https://app-qa.harbor.example/verify?token=t"))
        assertEquals("http://localhost:3123/verify?token=t", shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun otherUrisAreImportedAsGpxAndLargeOnesFlagged() {
        registerGpxProvider()
        val activity = startApp()
        request(activity, "getSafeAreaOffsets")
        // The sizes come from the provider's SIZE column, not from the stream length. 1000 passes,
        // while 26214401 is flagged FileTooLargeException and sent with empty content.
        activity.handleIntentData(Uri.parse("content://gpx.test/small.gpx"))
        activity.handleIntentData(Uri.parse("content://gpx.test/large.gpx"))
        val scripts = sent(activity)
        // The file's newlines come through as spaces in the script, as the expected content shows.
        assertEquals("window.seaDrive.nativeResponse(\"{\\\"pushEvent\\\":\\\"ImportGpxFile\\\",\\\"fileName\\\":\\\"small.gpx\\\",\\\"errorMessage\\\":null,\\\"fileSize\\\":1000}\", \"<gpx> <trk/> </gpx>\")", scripts[0])
        assertTrue(scripts[1], scripts[1].contains("\\\"errorMessage\\\":\\\"FileTooLargeException\\\""))
        assertTrue(scripts[1], scripts[1].endsWith(", \"\")"))
    }

    @Test
    fun pauseAsksThePageToPersistItsState() {
        // Built by hand so the controller stays at hand for pause.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        val activity = controller.setup().get()
        request(activity, "getSafeAreaOffsets")
        controller.pause()
        // The push carries no message id, as it answers no request.
        assertEquals(listOf("window.seaDrive.nativeResponse('{\"pushEvent\":\"RequestStatePersistence\"}')"), sent(activity))
    }

    /** content://gpx.test/<name>: a small GPX document, whose size the provider gives as 1000 bytes, or 25 MB and one byte for large.gpx. */
    private fun registerGpxProvider() {
        val provider = object : ContentProvider() {
            override fun onCreate() = true
            // Returns one row of name and size for any uri, ignoring projection and selection.
            override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
                MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                    // 26214401 is 25 × 1024 × 1024 + 1.
                    addRow(arrayOf<Any>(uri.lastPathSegment!!, if (uri.lastPathSegment == "large.gpx") 26214401L else 1000L))
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        }
        // attachInfo runs onCreate and binds the provider to the authority before the shadow
        // resolver is told of it.
        provider.attachInfo(app, ProviderInfo().apply { authority = "gpx.test" })
        ShadowContentResolver.registerProviderInternal("gpx.test", provider)
        for (name in listOf("small.gpx", "large.gpx")) {
            // Both URIs stream the same three-line document; only the reported size differs.
            shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://gpx.test/$name"), "<gpx>\n<trk/>\n</gpx>".byteInputStream())
        }
    }
}
