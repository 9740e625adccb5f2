package com.jallatec.seadrive

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored key and value of the page's persistent storage.
 */
@Entity
data class KeyValue(
    @PrimaryKey(autoGenerate = true) val uid: Int? = null,
    val keyName: String?,
    var value: String?
)
