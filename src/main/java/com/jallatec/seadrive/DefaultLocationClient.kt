/*
 * Turns the fused provider's callbacks into a cold Flow. Each collection registers its own
 * high-accuracy request and callback, and removes the callback when the collector stops.
 */
package com.jallatec.seadrive

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Location fixes from the fused location provider. The updates are removed when the flow ends.
 */
class DefaultLocationClient(
    private val context: Context,
    private val client: FusedLocationProviderClient
) : LocationClient {

    @SuppressLint("MissingPermission")
    override fun getLocationUpdates(interval: Long): Flow<Location> = callbackFlow {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval).build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Only the newest fix of each batch is sent; trySend drops it instead of
                // suspending when the channel buffer is full.
                result.locations.lastOrNull()?.let { trySend(it) }
            }
        }
        client.requestLocationUpdates(request, callback, context.mainLooper)
        // Keeps the flow open until cancellation; callbackFlow throws if its block returns without
        // awaitClose.
        awaitClose { client.removeLocationUpdates(callback) }
    }
}
