/*
 * Checks location tracking end to end: the page asks for locations, the permission result starts
 * LocationService, and fixes sent through the captured fused-provider callback come back to the
 * page as pushed scripts. tracking sets up everything up to the first location request and hands
 * each test the activity, the running service and a send function. The tests cover stopping, a
 * refused permission, an older SDK, compass headings and the track notification. The last test
 * drives the track file calls without any service.
 */
package com.jallatec.seadrive

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Looper
import android.os.Parcel
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LocationTest : AppTest() {
    /**
     * One fix used by every test. Its 59.9 and 10.7 are also the point at which the compass test
     * looks up declination.
     */
    private val fix = Location("fused").apply { latitude = 59.9; longitude = 10.7; accuracy = 5f; bearing = 90f; speed = 2f }

    /** The page asks for locations and the user grants them; the fused provider is stood in for, and send gives it a fix. */
    private fun tracking(test: (activity: MainActivity, service: LocationService, send: (Location) -> Unit) -> Unit) {
        // The static stub below returns this mock, so the service's location request lands here
        // and can be captured.
        val client = mock(FusedLocationProviderClient::class.java)
        // The static stub lasts only inside use, so other tests get the real LocationServices
        // back.
        mockStatic(LocationServices::class.java).use { services ->
            services.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(any(Context::class.java)) }.thenReturn(client)
            val activity = startApp()
            request(activity, "getLocations")
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            // Granting in the shadow application first makes the app's own permission checks pass
            // when the result arrives.
            shadowOf(app).grantPermissions(*asked)
            activity.onRequestPermissionsResult(2, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
            // Builds the service from the intent the activity started and runs onCreate and then
            // onStartCommand with start id 1. The stop in the first test uses id 2.
            val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            val request = ArgumentCaptor.forClass(LocationRequest::class.java)
            val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
            // timeout lets verify retry for up to 5000 ms, so a request made off the test thread
            // still counts. The captors keep both the request and the callback.
            verify(client, timeout(5000)).requestLocationUpdates(request.capture(), callback.capture(), any(Looper::class.java))
            // Updates are asked for every 1000 ms.
            assertEquals(1000L, request.value.intervalMillis)
            // send wraps one fix in a LocationResult and calls the captured callback directly, as
            // the provider would.
            test(activity, service) { callback.value.onLocationResult(LocationResult.create(listOf(it))) }
        }
    }

    @Test
    fun grantedLocationsRunTheForegroundServiceAndArePushedUntilStopped() = tracking { activity, service, send ->
        assertNotNull(shadowOf(service).lastForegroundNotification)
        send(fix)
        val update = awaitSent(activity, "LocationUpdate").last()
        // Only latitude, longitude and speed are checked, in that order and with the fix's values.
        assertTrue(update, update.contains("\"latitude\":59.9,\"longitude\":10.7,\"speed\":2"))

        request(activity, "stopLocations")
        // Stopping goes through another service start carrying ACTION_STOP. The test hands that
        // intent to the built service itself.
        val stop = shadowOf(app).nextStartedService
        assertEquals(LocationService.ACTION_STOP, stop.action)
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun refusedLocationsPushLocationError() {
        val activity = startApp()
        request(activity, "getLocations")
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        activity.onRequestPermissionsResult(2, asked, IntArray(asked.size) { PackageManager.PERMISSION_DENIED })
        // A denied result must push LocationError and start no service.
        assertTrue(sent(activity).last().contains("\"pushEvent\":\"LocationError\""))
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun grantedLocationStartsTrackingWhereNotificationsNeedNoPermission() {
        val sdk = Build.VERSION.SDK_INT
        // SDK 32 is below API 33, where posting notifications became a runtime permission, so
        // granting location alone must start tracking.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val activity = startApp()
            request(activity, "getLocations")
            val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
            shadowOf(app).grantPermissions(*asked)
            activity.onRequestPermissionsResult(2, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
            assertEquals(LocationService.ACTION_START, shadowOf(app).nextStartedService?.action)
        } finally {
            // SDK_INT is static and shared with later tests, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun compassHeadingFromTrueNorthIsPushed() {
        // The accelerometer and magnetometer are added before tracking starts, so they already
        // exist when the service is created.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        tracking { activity, service, send ->
            request(activity, "getHeadings")
            // The fix gives the position for declination. Waiting for its update keeps it ahead of
            // the sensor readings.
            send(fix)
            awaitSent(activity, "LocationUpdate")
            // Lying flat, with the magnetic field along the device's x axis: it faces magnetic west. The readings
            // are smoothed, so they are given until the filtered gravity is more than a tenth of g.
            repeat(30) {
                for ((type, values) in listOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(22f, 0f, -40f))) {
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build())
                }
            }
            // The heading is the first integer after "heading" in the newest script, and it may be
            // negative.
            val heading = Regex("\"heading\":(-?\\d+)").find(sent(activity).last())!!.groupValues[1].toInt()
            val declination = GeomagneticField(59.9f, 10.7f, 0f, System.currentTimeMillis()).declination
            // True heading is magnetic heading plus declination: with a declination of 3 degrees,
            // the pushed value must be 272, 273 or 274.
            assertTrue("$heading", abs(heading - (270 + declination)) <= 1)
            service.onDestroy()
            // Destroying the service must unregister its sensor listeners.
            assertTrue(!sensors.hasListener(service))
        }
    }

    @Test
    fun notificationShowsTrackStateDurationAndDistanceAtTheNextFix() = tracking { activity, _, send ->
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Inflates the notification's custom content view into a throwaway FrameLayout and reads
        // one TextView. A missing notification or view yields the string "null", so waitUntil
        // keeps polling.
        fun shown(id: Int) = manager.getNotification(1)?.contentView?.apply(app, FrameLayout(app))?.findViewById<TextView>(id)?.text.toString()
        // Size is the content view's parcelled size in bytes; the parcel is recycled once
        // measured.
        fun size() = Parcel.obtain().run { manager.getNotification(1).contentView.writeToParcel(this, 0); dataSize().also { recycle() } }
        val sizes = mutableListOf<Int>()
        for ((state, flags, duration) in listOf(Triple("Recording", "true, false", "01:02"), Triple("Paused", "true, true", "01:02"),
                Triple("Not Recording", "false, false", "01:02"), Triple("Recording", "true, false", "01:03"))) {
            // flags carries trackActive and trackPaused as JSON literals.
            val (active, paused) = flags.split(", ")
            request(activity, "updateAndroidNotification", 3,
                """{"trackActive":$active,"trackPaused":$paused,"trackDuration":"$duration","trackDistance":"3.4 nm"}""")
            // The notification takes up the new track state at the next fix, hence a send before
            // each check.
            send(fix)
            // Duration is shown whenever a track is active, paused or not, e.g. "01:02" for
            // Paused, and is blank for Not Recording.
            val shownDuration = if (active == "true") duration else ""
            waitUntil(activity) { shown(R.id.rightTextView) == state && shown(R.id.rightTextView2) == shownDuration }
            assertEquals(state, shown(R.id.rightTextView))
            assertEquals(shownDuration, shown(R.id.rightTextView2))
            assertEquals("Distance: 3.4 nm", shown(R.id.leftTextView2))
            // The fourth pass shows texts as long as the first's, so the two sizes can be
            // compared.
            sizes += size()
        }
        // Each fix shows its own view, so a notification as long as the first is as large.
        assertEquals(sizes.first(), sizes.last())
    }

    @Test
    fun tracksAreWrittenInSegmentsReadAndDeleted() {
        val activity = startApp()
        request(activity, "createTrack", 1, """{"trackId":"t1"}""")
        // "pause" stands for a pauseTrack call between updates; every other entry is a position
        // sent with updateTrack.
        for (position in listOf("[1,2]", "[3,4]", "pause", "[5,6]")) {
            if (position == "pause") request(activity, "pauseTrack", 2, """{"trackId":"t1"}""")
            else request(activity, "updateTrack", 2, """{"trackId":"t1","position":"$position"}""")
        }
        val track = request(activity, "getTrack", 3, """{"trackId":"t1"}""").last()
        // The payload is a JSON string inside the escaped script. The pause closes the first
        // segment with its last point repeated, and the later segment holds its only point twice.
        assertTrue(track, track.contains("\\\"payload\\\": \\\"[[[1,2],[3,4],[3,4]],[[5,6],[5,6]]]\\\""))
        request(activity, "deleteTrack", 4, """{"trackId":"t1"}""")
        // Deleting removes the track's file under filesDir.
        assertTrue(!File(app.filesDir, "tracks/track-t1.json").exists())

        request(activity, "createTrack", 5, """{"trackId":"t2"}""")
        // A new track reads as one empty segment, and a pause with no points adds a second empty
        // one.
        for ((step, empty) in listOf("getTrack" to "[[]]", "pauseTrack" to "[[],[]]")) {
            if (step == "pauseTrack") request(activity, step, 6, """{"trackId":"t2"}""")
            val read = request(activity, "getTrack", 7, """{"trackId":"t2"}""").last()
            assertTrue(read, read.contains("\\\"payload\\\": \\\"$empty\\\""))
        }
    }
}
