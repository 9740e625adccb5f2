/*
 * Connects a WebView's JavaScript client to native Android services. The client calls
 * nativeRequest with a JSON message holding a requestType and a messageId; the method runs the
 * matching native action, and most branches answer by queueing a call to
 * window.seaDrive.nativeResponse that carries the same messageId. Native events from EventBus
 * (location, heading, chart insert and download progress) and calls from the activity become push
 * events or late replies through the same queue. drainQueue runs queued scripts one at a time on
 * the WebView's thread, and only once the first nativeRequest has marked the client ready, so
 * anything queued earlier waits for a later drain. Purchases, tracks, charts and stored key-value
 * pairs are handed to their managers or to the database DAO.
 */
package com.jallatec.seadrive

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Owns the request dispatcher, the outgoing script queue and the update flags; every reply or push
 * goes through queuedMessages followed by drainQueue.
 */
class NativeBridge(
    private val mContext: Context,
    private val webView: WebView,
    private val activity: MainActivity,
    private val purchaseManager: PurchaseManager
) {
    /**
     * Set to true by each nativeRequest and never set back to false here, so the first request
     * from the client opens the queue for good.
     */
    private var javascriptReady = false
    /**
     * Gates sendLocationUpdate; turned on by getLocations and off by stopLocations.
     */
    private var wantsLocationUpdates = false
    /**
     * Gates sendHeadingUpdate; turned on by getHeadings and off by stopHeadings.
     */
    private var wantsHeadingUpdates = false
    /**
     * Synchronized because nativeRequest runs on the WebView's JavaScript bridge thread while the
     * EventBus handlers and the drain run on the main thread, and both add to and remove from this
     * list.
     */
    private var queuedMessages: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val db = DatabaseProvider.getDatabase(mContext)
    /**
     * Holds the messageId of the pending authGoogle request until sendGoogleAuth or
     * sendGoogleAuthFailed answers it and resets it to null.
     */
    private var googleSignInMessageId: Int? = null

    private var trackManager: TrackManager? = null


    init {
        // Register for location and heading updates
        EventBus.getDefault().register(this)

        trackManager = TrackManager(mContext)
    }

    /**
     * MAIN delivers on the main thread, so location pushes queue from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocationChanged(event: LocationUpdateEvent) {
        sendLocationUpdate(event.location)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHeadingChanged(event: HeadingUpdateEvent) {
        sendHeadingUpdate(event.heading)
    }

    /**
     * Completes a chartDownload request: the event carries the messageId that nativeRequest handed
     * to OfflineChartManager.createChart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChartInsert(event: ChartInsertedEvent) {
        chartDownloaded(event.messageId, event.bytesOnDisk, event.chartId)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChartDownloadProgress(event: DownloadFileProgressClientEvent) {
        chartDownloadProgress(event.chartId, event.bytes)
    }

    private fun setJavascriptReady(isReady: Boolean) {
        javascriptReady = isReady
    }

    /**
     * Sends at most one script per posted runnable and re-posts itself for the rest, so messages
     * run in FIFO order without blocking the main thread; if the client is not ready the queue is
     * left intact for a later call.
     */
    private fun drainQueue() {
        if (!javascriptReady) {
            println("Javascript not ready on client")
            return
        }

        if (queuedMessages.size > 0) {
            webView.post {
                // Checked again inside the runnable because several drainQueue calls may each post
                // a runnable and an earlier one can empty the list first; without it
                // queuedMessages[0] would throw on an empty list.
                if (queuedMessages.size > 0) {
                    webView.evaluateJavascript(queuedMessages[0], null);
                    queuedMessages.removeAt(0)
                    drainQueue()
                }
            }
        }
    }

    /**
     * Entry point called from JavaScript. Expects text like
     * {"requestType":"getLocations","messageId":7,"payload":{...}}; the branches below are
     * independent ifs, and since enum constants are singletons, the identity check matches exactly
     * one of them.
     */
    @JavascriptInterface
    fun nativeRequest(message: String) {
        val messageObj = JSONObject(message)
        // valueOf throws IllegalArgumentException when the name is not a NativeRequestType
        // constant, so an unknown request aborts the call before any branch runs.
        val requestType = NativeRequestType.valueOf(messageObj.get("requestType") as String)
        // The cast needs the JSON number to parse as an Int; a value like 7.5 or one too large for
        // Int fails the cast.
        val messageId = messageObj.get("messageId") as Int

        // Marks the client ready on every request; this does not drain by itself, so messages
        // queued earlier go out with the next drainQueue call.
        setJavascriptReady(true)

        if (requestType === NativeRequestType.getSafeAreaOffsets) {
            sendSafeAreaOffsets(messageId)
        }

        // No direct reply: readings arrive later as LocationUpdate pushes through
        // onLocationChanged.
        if (requestType === NativeRequestType.getLocations) {
            wantsLocationUpdates = true
            activity.startTracking()
        }

        if (requestType === NativeRequestType.stopLocations) {
            wantsLocationUpdates = false
            activity.stopTracking()
        }

        // Heading requests only toggle the flag; pushes come from onHeadingChanged.
        if (requestType === NativeRequestType.getHeadings) {
            wantsHeadingUpdates = true
        }

        if (requestType === NativeRequestType.stopHeadings) {
            wantsHeadingUpdates = false
        }

        if (requestType === NativeRequestType.shareContent) {
            val content = messageObj.getJSONObject("payload").getString("text")
            // optString yields an empty string when asFileWithName is missing, which selects the
            // plain text share below.
            val filename = messageObj.getJSONObject("payload").optString("asFileWithName")

            if (filename != "") {
                shareFile(mContext, messageId, content, filename)
            } else {
                shareText(messageId, messageObj.getJSONObject("payload").getString("text"))
            }
        }


        if (requestType === NativeRequestType.openSettings) {
            activity.openAppSystemSettings()
            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            // The JSON text is embedded in a single-quoted JavaScript string, so the client
            // receives it as a string to parse.
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }

        // Returns the stored value spliced raw into the payload, so it must itself be JSON text;
        // with a stored value of {"a":1} the reply is {"messageId":3, "payload":{"a":1}}, and a
        // missing key gives a reject reply instead.
        if (requestType === NativeRequestType.persistGetItem) {
            val key = messageObj.getJSONObject("payload").getString("key")
            val dao = db.keyValueDao()
            val record = dao.exists(key)
            val value = dao.findByKey(key)

            val json =
                Json { encodeDefaults = true }
            val returnStr = if (record)
                """{"messageId":${messageId}, "payload":${value.value}}"""
            else
                """{"messageId":${messageId}, "reject":true}"""

            // Encoding through the String serializer wraps the reply in double quotes and escapes
            // inner quotes, giving a valid JavaScript string literal.
            val encodedReturn = json.encodeToString(String.serializer(), returnStr)

            queuedMessages.add("window.seaDrive.nativeResponse(${encodedReturn})")
            drainQueue()
        }

        // Upserts: an existing row has its value replaced and is updated, otherwise a new KeyValue
        // row is inserted; the reply is always true.
        if (requestType === NativeRequestType.persistSetItem) {
            val key = messageObj.getJSONObject("payload").getString("key")
            val content = messageObj.getJSONObject("payload").getString("value")
            val dao = db.keyValueDao()
            val record = dao.exists(key)
            val value = dao.findByKey(key)

            if (record) {
                value.value = content
                dao.updateKeyValue(value)
            } else {
                val newRecord = KeyValue(keyName = key, value = content)
                dao.insertAll(newRecord)
            }

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }

        // Deletes the row found by key and replies true without checking that the key existed.
        if (requestType === NativeRequestType.persistRemoveItem) {
            val dao = db.keyValueDao()
            val key = messageObj.getJSONObject("payload").getString("key")
            dao.delete(dao.findByKey(key))

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }

        // The reply is deferred: the messageId is kept until the activity calls sendGoogleAuth or
        // sendGoogleAuthFailed.
        if (requestType === NativeRequestType.authGoogle) {
            googleSignInMessageId = messageId
            activity.signInGoogle()
        }

        // The purchase branches pass messageId to PurchaseManager and queue no reply here.
        if (requestType === NativeRequestType.purchasesIsProEntitled) {
            purchaseManager.purchasesIsProEntitled(messageId)
        }

        if (requestType === NativeRequestType.purchasesRestore) {
            purchaseManager.restorePurchases(messageId)
        }

        if (requestType === NativeRequestType.purchasesGetPackages) {
            purchaseManager.getPackages(messageId)
        }

        if (requestType === NativeRequestType.purchasesCanMakePayment) {
            purchaseManager.canMakePayments(messageId)
        }

        if (requestType === NativeRequestType.purchasesPurchasePackage) {
            val packageIdentifier = messageObj.getJSONObject("payload").getString("packageIdentifier")
            purchaseManager.purchasePackage(messageId, packageIdentifier, activity)
        }

        if (requestType === NativeRequestType.purchasesSetUser) {
            val userGuid = messageObj.getJSONObject("payload").getString("userGuid")
            val userEmail = messageObj.getJSONObject("payload").getString("userEmail")
            val userDisplayName = messageObj.getJSONObject("payload").getString("userDisplayName")
            purchaseManager.setUser(messageId, userGuid, userEmail, userDisplayName)
        }

        if (requestType === NativeRequestType.purchasesLogoutUser) {
            purchaseManager.logout(messageId)
        }

        // Opens an email draft; ACTION_SENDTO with a bare mailto: URI limits the chooser to email
        // apps, and the body is prefilled with manufacturer, model, OS release and the user UUID.
        // No reply is queued.
        if (requestType === NativeRequestType.sendFeedbackEmail) {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val version = Build.VERSION.RELEASE
            val userUuid = messageObj.getJSONObject("payload").getString("userUuid")

            // Create an intent for sending an email
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example")) // Set the recipient
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sea Drive Lite Feedback") // Set the subject
            val content =
                "$manufacturer, $model, $version, User UUID $userUuid" + " \n\n\n";
            intent.putExtra(Intent.EXTRA_TEXT, content) // Set the initial content.
            mContext.startActivity(intent)
        }

        // requestReviewFlow only fetches a ReviewInfo and does not show the review dialog; the
        // listener replies true if that fetch succeeded and false otherwise, after nativeRequest
        // has returned.
        if (requestType === NativeRequestType.requestReview) {
            val reviewManager = ReviewManagerFactory.create(mContext)
            val request = reviewManager.requestReviewFlow()

            request.addOnCompleteListener { task: Task<ReviewInfo?> ->
                val returnString = if (task.isSuccessful)
                    """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
                else
                    """
                {
                    "messageId": $messageId,
                    "payload": false
                }
            """.trimIndent()

                val returnObj = JSONObject(returnString)
                queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
                drainQueue()
            }
        }

        // The track branches need trackId in the payload and queue no reply; the safe calls skip
        // them if trackManager is null.
        if (requestType === NativeRequestType.createTrack) {
            val trackId = messageObj.getJSONObject("payload").getString("trackId")
            trackManager?.createTrack(trackId)
        }

        if (requestType === NativeRequestType.updateTrack) {
            val trackId = messageObj.getJSONObject("payload").getString("trackId")
            val pos = messageObj.getJSONObject("payload").getString("position")
            // A trailing comma is appended, so a position of "p" is passed as "p,".
            trackManager?.updateTrack(trackId, "$pos,")
        }

        if (requestType === NativeRequestType.deleteTrack) {
            val trackId = messageObj.getJSONObject("payload").getString("trackId")
            trackManager?.deleteTrack(trackId)
        }

        if (requestType === NativeRequestType.pauseTrack) {
            val trackId = messageObj.getJSONObject("payload").getString("trackId")
            trackManager?.pauseTrack(trackId)
        }

        // Replies with the track text as a JSON string payload; inner double quotes are escaped
        // first so the JSON stays well formed, then the whole reply is turned into a JavaScript
        // string literal.
        if (requestType === NativeRequestType.getTrack) {
            val trackId = messageObj.getJSONObject("payload").getString("trackId")
            val nativeTrack = trackManager?.getTrack(trackId)

            if (nativeTrack != null) {
                try {
                    val returnStr = """
                {
                    "messageId": $messageId,
                    "payload": "${nativeTrack.replace("\"", "\\\"")}"
                }
            """.trimIndent()

                    val json =
                        Json { encodeDefaults = true }
                    val encodedReturn = json.encodeToString(String.serializer(), returnStr)
                    queuedMessages.add("window.seaDrive.nativeResponse(${encodedReturn})")
                    drainQueue()
                } catch (e: Exception) {
                    // On failure, or below when no track text is returned, only a log line is
                    // printed and the client gets no reply for this messageId.
                    println("Error getTrack failed to create JSON " + e.message)
                }
            } else {
                println("Error getTrack failed to get track string")
            }
        }

        // Hands the recording state to whatever subscriber builds the notification via
        // TrackRecordingEvent and replies true without waiting for it.
        if (requestType === NativeRequestType.updateAndroidNotification) {
            // Grab data sent from the app
            val trackActive = messageObj.getJSONObject("payload").getBoolean("trackActive")
            val trackPaused = messageObj.getJSONObject("payload").getBoolean("trackPaused")
            val trackDuration = messageObj.getJSONObject("payload").getString("trackDuration")
            val trackDistance = messageObj.getJSONObject("payload").getString("trackDistance")

            // setup the notification
            EventBus.getDefault().post(
                TrackRecordingEvent(
                    trackActive,
                    trackPaused,
                    trackDuration,
                    trackDistance
                )
            )

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }

        // Bounds arrive as strings and go through toInt, which throws NumberFormatException for
        // text like "12.5"; emptyTiles is JSON array text decoded by Gson. The reply comes later
        // through ChartInsertedEvent and chartDownloaded with this messageId.
        if (requestType === NativeRequestType.chartDownload) {
            val chartId = messageObj.getJSONObject("payload").getString("chartId")
            val minX = messageObj.getJSONObject("payload").getString("minX")
            val maxX = messageObj.getJSONObject("payload").getString("maxX")
            val minY = messageObj.getJSONObject("payload").getString("minY")
            val maxY = messageObj.getJSONObject("payload").getString("maxY")
            val emptyTiles = messageObj.getJSONObject("payload").getString("emptyTiles")

            // Deserialize the JSON string to a TypeArray
            val gson = Gson()
            val emptyTileArray = gson.fromJson(emptyTiles, Array<String>::class.java)
            println("Empty tiles: " + emptyTiles)

            val chartManager = OfflineChartManager.getInstance(mContext)
            chartManager.createChart(messageId, chartId, minX.toInt(), maxX.toInt(), minY.toInt(), maxY.toInt(), emptyTileArray)
        }

        if (requestType === NativeRequestType.setTileSource) {
            val tileSource = messageObj.getJSONObject("payload").getString("tileSource")
            println("String is " + tileSource)

            // Uppercased so the client's name matches the enum constant, e.g. "abc" becomes "ABC";
            // valueOf throws for names with no matching constant.
            val enumString = tileSource.uppercase()
            val tileSourceEnum = TileSource.valueOf(enumString)

            EventBus.getDefault().post(
                SetTileSourceEvent(
                    tileSourceEnum
                )
            )

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }

        // Replies true right after posting DeleteChartEvent, not after the tiles are gone.
        if (requestType === NativeRequestType.chartDelete) {
            val chartId = messageObj.getJSONObject("payload").getString("chartId")
            val deleteTiles = messageObj.getJSONObject("payload").getString("deleteTiles")

            // Deserialize the JSON string to a TypeArray
            val gson = Gson()
            val deleteTileArray = gson.fromJson(deleteTiles, Array<String>::class.java)
            println("Delete chart tiles: " + deleteTiles)

            // The chart manager deletes the tiles, so it must exist before the event is posted
            OfflineChartManager.getInstance(mContext)
            // Post on the event bus
            EventBus.getDefault().post(
                DeleteChartEvent(
                    chartId, deleteTileArray
                )
            )

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        }
    }

    /**
     * Answers the pending authGoogle request with a reject and then clears the stored messageId.
     */
    fun sendGoogleAuthFailed() {
        val returnString = """
                {
                    "messageId": $googleSignInMessageId,
                    "reject": true
                }
            """.trimIndent()
        val returnObj = JSONObject(returnString)
        queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
        drainQueue()
        googleSignInMessageId = null
    }

    /**
     * Builds the success reply by putting the account values into JSON text, reparsing it and
     * sending it as a JavaScript string literal; the stored messageId is cleared afterwards.
     */
    fun sendGoogleAuth(userId: String, idToken: String, fullName: String, email: String) {
        val returnString = """
                {
                    "messageId": $googleSignInMessageId,
                    "payload": {
                        "oAuthId": "$userId",
                        "oAuthToken": "$idToken",
                        "displayName": "$fullName",
                        "email": "$email"
                    }
                }
            """.trimIndent()
        val returnObj = JSONObject(returnString)
        queuedMessages.add("window.seaDrive.nativeResponse(${jsStringLiteral(returnObj.toString())})")
        drainQueue()
        googleSignInMessageId = null
    }

    /**
     * Both offsets are fixed at zero.
     */
    private fun sendSafeAreaOffsets(messageId: Int) {
        val returnObj = JSONObject(
            """
            {
                "messageId": $messageId,
                "payload": {
                    "topOffset": 0,
                    "bottomOffset": 0
                }
            }
        """.trimIndent()
        )
        queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
        drainQueue()
    }

    /**
     * Opens the system chooser with a null title and replies true as soon as it is launched, not
     * when sharing finishes; a null id or text only logs an error.
     */
    private fun shareText(messageId: Int?, text: String?) {
        if (messageId != null && text != null) {

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(
                    Intent.EXTRA_TITLE,
                    "Share a link to the current chart location on Sea Drive."
                )
                type = "text/plain"
            }

            val shareIntent = Intent.createChooser(sendIntent, null)
            mContext.startActivity(shareIntent)

            val returnObj = JSONObject(
                """
                {
                    "messageId": $messageId,
                    "payload": true
                }
            """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        } else {
            Log.e("NativeBridge", "An invalid share text message was received")
        }
    }

    /**
     * Writes the text to a file under the app-specific external Documents directory in SharedFiles
     * and shares it through FileProvider; a file with the same name is overwritten, and a write
     * failure returns with no reply.
     */
    private fun shareFile(context: Context, messageId: Int?, text: String?, fileName: String?) {
        if (messageId != null && text != null && fileName != null) {
            // Create a file in the app's external documents directory
            val sharedFilesDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SharedFiles")
            // mkdirs returns false when the directory already exists, which is why its result is
            // not used.
            sharedFilesDir.mkdirs()
            val fileToShare = File(sharedFilesDir, fileName);

            println(fileToShare.absolutePath)

            // Write text data to the file with SD card exception checking
            try {
                FileOutputStream(fileToShare).use { it.write(text.toByteArray()) }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            // Write text data to the file with SD card exception checking
            try {
                FileOutputStream(fileToShare).use { it.write(text.toByteArray()) }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            // The authority is packageName + ".provider", which must match a FileProvider declared
            // in the manifest or getUriForFile throws IllegalArgumentException.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", fileToShare)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app temporary read access to the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(shareIntent)

            val returnObj = JSONObject(
                """
            {
                "messageId": $messageId,
                "payload": true
            }
        """.trimIndent()
            )
            queuedMessages.add("window.seaDrive.nativeResponse('${returnObj}')")
            drainQueue()
        } else {
            Log.e("NativeBridge", "An invalid share file message was received")
        }
    }

    /**
     * Builds a geolocation-like coords object; altitude and altitudeAccuracy are fixed at 0 and 1
     * and heading comes from the bearing. A null location turns each interpolated field into the
     * text null, which parses as JSON null.
     */
    private fun sendLocationUpdate(location: Location?) {
        // Don't send unless updates were requested
        if (!wantsLocationUpdates) {
            return
        }

        val responseObj = JSONObject(
            """
                {
                    "pushEvent": "LocationUpdate",
                    "payload": {
                        "coords": {
                            "accuracy": ${location?.accuracy},
                            "altitude": 0,
                            "altitudeAccuracy": 1,
                            "heading": ${location?.bearing},
                            "latitude": ${location?.latitude},
                            "longitude": ${location?.longitude},
                            "speed": ${location?.speed}
                        }
                    }
                }
            """.trimIndent()
        )

        queuedMessages.add("window.seaDrive.nativeResponse('${responseObj}')")
        drainQueue()
    }

    /**
     * Pushed only while heading updates are wanted; the heading is an Int, so the payload holds a
     * whole number.
     */
    private fun sendHeadingUpdate(heading: Int) {
        // Don't send unless updates were requested
        if (!wantsHeadingUpdates) {
            return
        }

        val responseObj = JSONObject(
            """
                {
                    "pushEvent": "HeadingUpdate",
                    "payload": {
                        "heading": $heading
                    }
                }
            """.trimIndent()
        )

        queuedMessages.add("window.seaDrive.nativeResponse('${responseObj}')")
        drainQueue()
    }

    /**
     * Not gated by wantsLocationUpdates, so the client is told about a denied permission even
     * without an active request.
     */
    fun sendLocationPermissionError() {
        val resObj = """
            {
                "pushEvent": "LocationError",
                "payload": {
                    "reason": "Location permission denied or restricted"
                }
            }
        """.trimIndent()

        val response = JSONObject(resObj)
        queuedMessages.add("window.seaDrive.nativeResponse('${response}')")
        drainQueue()
    }

    /**
     * Reads a GPX file picked through a content URI and pushes metadata and contents as two
     * JavaScript string arguments.
     */
    fun importGpx(contentResolver: ContentResolver, uri: Uri) {

        val result = FileUtils.getFileNameAndSize(contentResolver, uri)
        val fileName = result.first
        val fileSize = result.second
        val gpx = ImportGpx("ImportGpxFile", fileName, null, fileSize)

        // 26214400 is 25 × 1024 × 1024; a larger file gets errorMessage set and its content is not
        // read, so an empty string is sent.
        if (result.second > 26214400) { // 25 MB
            gpx.errorMessage = "FileTooLargeException"
        }

        val content = if (gpx.errorMessage == null) FileUtils.readTextFromUri(contentResolver, uri) else ""

        val json = Json.Default.encodeToString(ImportGpx.serializer(), gpx)
        // trim strips the whitespace the raw string adds around the content.
        var gpxContent = """
                $content
            """.trim()

        val regex = Regex("[\n\r]+")
        // Each run of line breaks becomes one space, e.g. "<a>\r\n<b>" becomes "<a> <b>".
        gpxContent = gpxContent.replace(regex, " ")

        queuedMessages.add("window.seaDrive.nativeResponse(${jsStringLiteral(json)}, ${jsStringLiteral(gpxContent)})")
        drainQueue()
    }

    /**
     * Encodes any text as a double-quoted, escaped JSON string, which JavaScript also reads as a
     * string literal.
     */
    private fun jsStringLiteral(value: String): String =
        Json.Default.encodeToString(String.serializer(), value)

    /**
     * Push event telling the client a shared item with this id is ready to import.
     */
    fun sharedContent(shareId: String) {
        val resObj = """
            {
                "shareId": "$shareId",
                "pushEvent": "ImportSharedItem"
            }
        """.trimIndent()

        val response = JSONObject(resObj)
        queuedMessages.add("window.seaDrive.nativeResponse(${jsStringLiteral(response.toString())})")
        drainQueue()
    }

    /**
     * lat and long are inserted unquoted, so they reach the client as JSON numbers, e.g. "51.5"
     * becomes 51.5.
     */
    fun sharedLocation(lat: String, long: String) {
        val resObj = """
            {
                "pushEvent": "ImportSharedLocation",
                "lat": $lat,
                "long": $long
            }
        """.trimIndent()

        val response = JSONObject(resObj)
        queuedMessages.add("window.seaDrive.nativeResponse(${jsStringLiteral(response.toString())})")
        drainQueue()
    }

    // Asks the client to persist its state
    fun requestPersistence() {
        val resObj = """
            {
                "pushEvent": "RequestStatePersistence"
            }
        """.trimIndent()

        val response = JSONObject(resObj)
        queuedMessages.add("window.seaDrive.nativeResponse('${response}')")
        drainQueue()
    }

    /**
     * Completes the chartDownload request carrying this messageId, reporting the bytes the chart
     * takes on disk.
     */
    private fun chartDownloaded(messageId: Int, bytesOnDisk: Long, chartId: String) {
        val resObj =
            """
            {
                "messageId": $messageId,
                "payload": {
                    "chartInserted": true,
                    "bytesOnDisk": $bytesOnDisk
                }
            }
        """.trimIndent()

        val response = JSONObject(resObj)
        
        queuedMessages.add("window.seaDrive.nativeResponse('${response}')")
        println("Send chart download complete. Chart ID " + chartId + " with bytes: " + bytesOnDisk);
        drainQueue()
    }

    /**
     * Push event reporting the byte count carried by the download progress event for a chart.
     */
    private fun chartDownloadProgress(chartId: String, totalBytesDownloaded: Long) {
        val resObj =
            """
            {
                "pushEvent": "ChartDownloadProgress",
                "chartId": $chartId,
                "totalBytesDownloaded": $totalBytesDownloaded
            }
        """.trimIndent()

        val response = JSONObject(resObj)

        queuedMessages.add("window.seaDrive.nativeResponse('${response}')")
        drainQueue()
    }

    /**
     * Serialized by importGpx; errorMessage is a var so the size check can set it after
     * construction, and a null value is written as JSON null.
     */
    @Serializable
    data class ImportGpx(
        val pushEvent: String,
        val fileName: String,
        var errorMessage: String?,
        val fileSize: Long
    )
}
