/*
 * Room DAO for KeyValue rows, looked up by keyName rather than by the generated uid.
 */
package com.jallatec.seadrive

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface KeyValueDao {
    @Insert
    fun insertAll(vararg keyValue: KeyValue)

    @Delete
    fun delete(keyValue: KeyValue)

    @Update
    fun updateKeyValue(vararg keyValue: KeyValue)

    /**
     * keyName has no unique constraint, so with duplicate keys LIMIT 1 returns just one row.
     */
    @Query("SELECT * FROM KeyValue WHERE keyName = :keyName LIMIT 1")
    fun findByKey(keyName: String): KeyValue

    @Query("SELECT EXISTS (SELECT 1 FROM KeyValue WHERE keyName = :keyName)")
    fun exists(keyName: String): Boolean
}
