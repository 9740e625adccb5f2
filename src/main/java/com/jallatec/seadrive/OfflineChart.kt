/*
 * Holds one chart's request id, tile bounds and empty-tile names, plus mutable tile, index,
 * description, inserted and disk-size state that starts empty, false and zero.
 */
package com.jallatec.seadrive

class OfflineChart(
    val nativeBridgeMessageId: Int,
    val chartId: String,
    val minX: Int,
    val maxX: Int,
    val minY: Int,
    val maxY: Int,
    val emptyTiles: Array<String>) {

    var tiles: MutableList<ChartTile> = mutableListOf()
    var tileIndex: MutableMap<String, Int> = mutableMapOf()
    var textDescriptions: MutableMap<String, String> = mutableMapOf()
    var inserted: Boolean = false

    var bytesOnDisk: Long = 0
}
