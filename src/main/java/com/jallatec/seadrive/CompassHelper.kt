package com.jallatec.seadrive

import android.hardware.GeomagneticField
import android.hardware.SensorManager

object CompassHelper {
    /**
     * Degrees east of true north that the magnetic north lies at this place, now.
     */
    fun calculateMagneticDeclination(latitude: Double, longitude: Double, altitude: Double): Float =
        GeomagneticField(latitude.toFloat(), longitude.toFloat(), altitude.toFloat(), System.currentTimeMillis()).declination

    /**
     * Moves each output value a small step towards its input, smoothing sensor noise.
     */
    fun lowPassFilter(input: FloatArray, output: FloatArray) {
        val alpha = 0.05f
        for (i in input.indices) {
            output[i] = output[i] + alpha * (input[i] - output[i])
        }
    }

    /**
     * The azimuth, in radians from -PI to PI, from gravity and the magnetic field.
     */
    fun calculateHeading(accelerometerReading: FloatArray, magnetometerReading: FloatArray): Float {
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        return orientation[0]
    }

    fun convertRadtoDeg(rad: Float): Float = Math.toDegrees(rad.toDouble()).toFloat()

    fun map180to360(angle: Float): Float = (angle + 360) % 360
}
