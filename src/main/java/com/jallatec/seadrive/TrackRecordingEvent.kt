/*
 * Immutable data class holding recording flags, with duration and distance as strings.
 */
package com.jallatec.seadrive

data class TrackRecordingEvent(
    val trackActive: Boolean,
    val trackPaused: Boolean,
    val trackDuration: String,
    val trackDistance: String
)
