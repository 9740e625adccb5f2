/*
 * Carries one location fix that LocationService posts on EventBus.
 */
package com.jallatec.seadrive

import android.location.Location

data class LocationUpdateEvent(val location: Location) {

}
