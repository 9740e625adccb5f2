/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.jallatec.seadrive

class TileProducer
