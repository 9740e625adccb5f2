/*
 * Immutable data class that holds the single TileSource it was given.
 */
package com.jallatec.seadrive

data class SetTileSourceEvent(
    val source: TileSource
)
