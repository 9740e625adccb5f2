package com.jallatec.seadrive

/**
 * Posted on EventBus to delete the given x-y tiles of a chart from the offline chart database.
 */
class DeleteChartEvent(val chartId: String, val tiles: Array<String>)
