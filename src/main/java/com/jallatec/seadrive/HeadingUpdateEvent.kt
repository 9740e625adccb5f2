package com.jallatec.seadrive

/**
 * Posted on EventBus with the compass heading, in whole degrees from true north.
 */
data class HeadingUpdateEvent(val heading: Int)
