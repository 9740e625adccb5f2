/*
 * Stores each track as a text file, tracks/track-<id>.json under the app's files directory, grown
 * one line at a time and turned into a JSON-like array of segments only when read. The file must
 * first be opened with "[[" for appends to take effect; a pause closes the current segment and
 * starts another with "],[". Reading adds closing brackets and strips all whitespace without
 * touching the file.
 */
package com.jallatec.seadrive

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter

class TrackManager(private val context: Context) {

    fun updateTrack(trackId: String, updateString: String) {
        val trackPersistenceFile = File(context.filesDir, "tracks/track-$trackId.json")

        // Appends only to a file that createTrack has made; for an unknown id the update is
        // dropped without error.
        if (trackPersistenceFile.exists()) {
            try {
                val persistence = FileWriter(trackPersistenceFile, true)

                persistence.append("$updateString\n")
                persistence.close()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun createTrack(trackId: String) {
        val trackPersistenceFolder = File(context.filesDir, "tracks")

        println("Writing track persistence file: $trackPersistenceFolder")
        try {
            trackPersistenceFolder.mkdirs()
            val trackFile = File(trackPersistenceFolder, "track-$trackId.json")
            // Writing replaces any existing file for this id, so creating a track twice discards
            // its earlier lines.
            trackFile.writeText("[[\n")
        } catch (e: Exception) {
            e.printStackTrace()
            println("Failed to create empty track file: $e")
        }
    }

    fun deleteTrack(trackId: String) {
        val trackPersistenceFile = File(context.filesDir, "tracks/track-$trackId.json")

        println("Deleting track persistence file: $trackPersistenceFile")
        if (trackPersistenceFile.exists()) {
            try {
                trackPersistenceFile.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                println("Failed to delete track persistence file: $e")
            }
        }
    }

    fun getTrack(trackId: String): String? {
        val trackPersistenceFile = File(context.filesDir, "tracks/track-$trackId.json")

        println("Reading track persistence file: $trackPersistenceFile")
        return try {
            var lastLine = ""
            val output = trackPersistenceFile.readText()

            // The file is read a second time only to find its last line. Example: lines "[[",
            // "{a}," and "{b}," give the last line "{b},", so the result is "[[{a},{b},{b}]]",
            // with the last position appearing twice in place of a trailing comma.
            BufferedReader(FileReader(trackPersistenceFile)).use { reader ->
                reader.lines().forEach { lastLine = it }
            }

            // A track ending in a segment separator is closed as is; otherwise the trailing comma is
            // dropped, and a track with no position yet does not repeat its opening brackets
            if(lastLine == "],[") {
                (output+"]]").filterNot { it.isWhitespace() }
            } else {
                (output + lastLine.trim(',').trim().removePrefix("[[") + "]]").filterNot { it.isWhitespace() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println("Failed to read track persistence file: $e")
            // A missing or unreadable file yields null rather than an exception.
            null
        }
    }

    fun pauseTrack(trackId: String) {
        val trackPersistenceFile = File(context.filesDir, "tracks/track-$trackId.json")

        try {
            var lastLine = ""
            // A missing file throws here and is caught, so nothing is appended.
            BufferedReader(FileReader(trackPersistenceFile)).use { reader ->
                reader.lines().forEach { lastLine = it }
                // Repeats the last line without its trailing comma (the opening brackets of a track
                // with no position yet are not repeated), then starts a new segment with "],[",
                // which getTrack recognises.
                updateTrack(trackId,(lastLine.trim(',').trim().removePrefix("[[") + "\n],["))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
