/*
 * Names three tile source modes as constants, with no behaviour attached.
 */
package com.jallatec.seadrive;

public enum TileSource {LOCAL, HYBRID, REMOTE}
