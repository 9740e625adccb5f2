/*
 * Room database of KeyValue and ChartRecord tables at schema version 1, with one DAO for each.
 */
package com.jallatec.seadrive

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [KeyValue::class, ChartRecord::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun keyValueDao(): KeyValueDao
    abstract fun chartRecordDao(): ChartRecordDao
}
