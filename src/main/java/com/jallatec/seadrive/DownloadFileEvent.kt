package com.jallatec.seadrive

/**
 * Posted on EventBus when the file at path is wholly downloaded.
 */
data class DownloadFileEvent(val path: String)
