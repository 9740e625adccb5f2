package com.jallatec.seadrive

/**
 * Posted on EventBus when every tile of a chart is in the offline chart database.
 */
data class ChartInsertedEvent(val chartId: String, val bytesOnDisk: Long, val messageId: Int)
