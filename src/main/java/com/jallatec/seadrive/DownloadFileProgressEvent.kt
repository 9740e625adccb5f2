package com.jallatec.seadrive

/**
 * Posted on EventBus while the file at path downloads, with the bytes read so far.
 */
data class DownloadFileProgressEvent(val path: String, val bytes: Long)
