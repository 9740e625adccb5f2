package com.jallatec.seadrive

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

object FileUtils {
    /**
     * The display name and size in bytes that the content resolver gives for uri; a uri it does not
     * describe gives its last path segment and 0.
     */
    fun getFileNameAndSize(contentResolver: ContentResolver, uri: Uri): Pair<String, Long> {
        var name = uri.lastPathSegment ?: ""
        var size = 0L
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0) ?: name
                size = cursor.getLong(1)
            }
        }
        return Pair(name, size)
    }

    fun readTextFromUri(contentResolver: ContentResolver, uri: Uri): String =
        contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
}
