/*
 * Runs as a foreground service that, once started with ACTION_START, collects location fixes on an
 * IO coroutine scope, posts each fix as a LocationUpdateEvent on the default EventBus and
 * refreshes an ongoing notification. The notification text comes from track status copied out of
 * TrackRecordingEvent posts. Accelerometer and magnetic-field readings feed CompassHelper to
 * compute a heading. After the first fix, that heading is corrected by a declination taken from
 * the latest fix and posted as HeadingUpdateEvent. ACTION_STOP removes the notification and stops
 * the service, and onDestroy then releases EventBus, the coroutine scope and the sensors.
 */
package com.jallatec.seadrive

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.IBinder
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.LocationServices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LocationService : Service(), SensorEventListener {
  private lateinit var locationClient: LocationClient
  /**
   * Last posted true heading, in whole degrees after wrapping.
   */
  var trueHeading: Int = 0
  private lateinit var sensorManager: SensorManager
  /**
   * Recomputed from each fix and stays 0 until the first one arrives.
   */
  private var magneticDeclination : Float = 0f
  /**
   * Written by the location collector; while it is null, onSensorChanged computes a heading but
   * posts nothing.
   */
  private var lastKnownLocation: Location? = null
  private var heading: Float = 0f
  /**
   * SupervisorJob keeps one failing child from cancelling the scope; onDestroy cancels the whole
   * scope.
   */
  private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  //filter
  private val accelerometerReading: FloatArray = FloatArray(3)
  /**
   * Both arrays start as zeros and are passed to CompassHelper.lowPassFilter on every sensor
   * event, so they carry state from one reading to the next.
   */
  private val magnetometerReading: FloatArray = FloatArray(3)

  //Track Session observed variables
  private var trackActiveCopy = false
  /**
   * Latest values from TrackRecordingEvent, read only when notification text is built.
   */
  private var trackPausedCopy = false
  private var trackDurationCopy = ""
  private var trackDistanceCopy = ""
  /**
   * Returning null means clients can only start this service, never bind to it.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }
  override fun onCreate() {
    super.onCreate()
    EventBus.getDefault().register(this)
    locationClient = DefaultLocationClient(
      applicationContext,
      LocationServices.getFusedLocationProviderClient(applicationContext)
    )
  }
  /**
   * A null intent or any other action falls through and does nothing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when(intent?.action) {
      ACTION_START -> start()
      ACTION_STOP -> stop()
    }
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * MAIN mode delivers these copies on the main thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun setRecordingStatus(event: TrackRecordingEvent) {


    trackActiveCopy = event.trackActive
    trackPausedCopy = event.trackPaused
    trackDurationCopy = event.trackDuration
    trackDistanceCopy = event.trackDistance
  }

  private fun start() {
    // This builder is shared with the collector below, which swaps in a fresh view and reposts it.
    val notification = NotificationCompat.Builder(this, "SeaDriveLocation")
    val customNotificationView = RemoteViews(packageName, R.layout.track_notification)
    notification.setCustomContentView(customNotificationView)
      .setSmallIcon(R.drawable.ic_stat_name)
      .setOngoing(true)

    //set up text for custom view
    var activeDescription = if (trackActiveCopy) {
      if (!trackPausedCopy)  {
        "Recording"
      } else "Paused"
    } else {
      "Not Recording"
    }
    // Active and unpaused gives Recording, active and paused gives Paused, and inactive gives Not
    // Recording.
    customNotificationView.setTextViewText(R.id.rightTextView, activeDescription)
    val notificationManager: NotificationManager = getSystemService(
      Context.NOTIFICATION_SERVICE) as NotificationManager



    // The catch prints the error and then ends the flow, so no further fixes arrive after a
    // failure.
    locationClient.getLocationUpdates(1000L)
      .catch { e -> e.printStackTrace() }
      .onEach { location ->
        println("got location")
        // A new view for each fix, so the notification does not grow by the actions set below.
        val customNotificationView = RemoteViews(packageName, R.layout.track_notification)
        notification.setCustomContentView(customNotificationView)
        // The event is posted before lastKnownLocation changes.
        EventBus.getDefault().post(LocationUpdateEvent(location));
        lastKnownLocation = location
        customNotificationView.setTextViewText(R.id.leftTextView2, "Distance: " + trackDistanceCopy)
        activeDescription = if (trackActiveCopy) {
          if (!trackPausedCopy)  {
            "Recording"
          } else "Paused"
        } else {
          "Not Recording"
        }
        customNotificationView.setTextViewText(R.id.rightTextView, activeDescription)
        // The right-hand second line shows the duration only while a track is active.
        activeDescription = if (trackActiveCopy) {
          trackDurationCopy
        } else {
          ""
        }
        customNotificationView.setTextViewText(R.id.rightTextView2, activeDescription)
        // Id 1 matches startForeground, so each update replaces the foreground notification.
        notificationManager.notify(1, notification.build())
        magneticDeclination = CompassHelper.calculateMagneticDeclination(location.latitude, location.longitude, location.altitude)
      }
      .launchIn(serviceScope)
    // launchIn returns at once, so this runs before any fix has been collected.
    startForeground(1, notification.build())
    // Set only here, which is why onDestroy checks isInitialized.
    sensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // A device without this sensor returns null and registration is skipped; the last argument is
    // the maximum report latency.
    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { accelerometer->
      sensorManager.registerListener(
        this, accelerometer, SensorManager.SENSOR_DELAY_GAME, 1
      )
    }
    sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also { magneticField->
      sensorManager.registerListener(
        this,
        magneticField,
        SensorManager.SENSOR_DELAY_GAME,
        1
      )
    }
  }
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    //do nothing
  }
  /**
   * Each event refreshes only one filtered array, but the heading is recomputed from both every
   * time.
   */
  override fun onSensorChanged(event: SensorEvent) {
    if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
      val reading: FloatArray = event.values.copyOf()
      CompassHelper.lowPassFilter(reading, accelerometerReading)
    } else if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
      val reading = event.values.copyOf()
      CompassHelper.lowPassFilter(reading, magnetometerReading)
    }

    heading = CompassHelper.calculateHeading(
      accelerometerReading, magnetometerReading
    )
    heading = CompassHelper.convertRadtoDeg(heading)
    heading = CompassHelper.map180to360(heading)

    if(lastKnownLocation != null) {
        // Truncates toward zero. Example: 350 plus a declination of 15 gives 365, wrapped to 5, and
        // 5 plus a declination of -15 gives -10, wrapped to 350.
        trueHeading = (heading + magneticDeclination).toInt()
        if(trueHeading > 360) {
          trueHeading -= 360
        }
        if(trueHeading < 0) {
          trueHeading += 360
        }
        EventBus.getDefault().post(HeadingUpdateEvent(trueHeading))
    }
  }

  private fun stop() {
    // Removes the notification as well.
    stopForeground(STOP_FOREGROUND_REMOVE)
    // Stopping the service leads to onDestroy, which releases the listeners and the scope.
    stopSelf()
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
    serviceScope.cancel()
    if (::sensorManager.isInitialized) {
      sensorManager.unregisterListener(this)
    }
  }
  companion object {
    const val ACTION_START = "ACTION_START"
    const val ACTION_STOP = "ACTION_STOP"
  }
}
