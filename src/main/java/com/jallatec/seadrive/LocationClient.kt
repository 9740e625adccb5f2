package com.jallatec.seadrive

import android.location.Location
import kotlinx.coroutines.flow.Flow

interface LocationClient {
    /**
     * Location fixes, asked for every interval milliseconds, until the flow is no longer collected.
     */
    fun getLocationUpdates(interval: Long): Flow<Location>
}
