package com.jallatec.seadrive

/**
 * One x-y tile of an offline chart download.
 */
class ChartTile(val x: Int, val y: Int) {
    var inserted: Boolean = false
    var downloadedBytes: Long = 0
}
