package com.jallatec.seadrive

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Whether an offline chart is downloaded, and how many bytes its tiles take.
 */
@Entity
data class ChartRecord(
    @PrimaryKey val chartId: String,
    val isDownloaded: Boolean?,
    val chartBytes: Long?
)
