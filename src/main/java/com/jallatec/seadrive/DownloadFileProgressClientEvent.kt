package com.jallatec.seadrive

/**
 * Posted on EventBus for the page with the bytes of a chart downloaded so far.
 */
data class DownloadFileProgressClientEvent(val chartId: String, val bytes: Long)
