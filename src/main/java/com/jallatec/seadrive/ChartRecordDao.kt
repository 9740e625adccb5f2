/*
 * Room DAO for ChartRecord rows, found and tested by their chartId key.
 */
package com.jallatec.seadrive

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ChartRecordDao {
    /**
     * Inserting a chartId that is already stored aborts with a constraint error, as chartId is the
     * primary key.
     */
    @Insert
    fun insertAll(vararg chartRecord: ChartRecord)

    @Delete
    fun delete(chartRecord: ChartRecord)

    @Update
    fun updateChartRecord(vararg chartRecord: ChartRecord)

    @Query("SELECT * FROM  ChartRecord WHERE chartId = :chartId LIMIT 1")
    fun findByChartId(chartId: String): ChartRecord

    @Query("SELECT EXISTS (SELECT 1 FROM ChartRecord WHERE chartId = :chartId)")
    fun exists(chartId: String): Boolean
}
