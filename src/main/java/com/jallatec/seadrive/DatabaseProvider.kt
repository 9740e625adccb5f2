package com.jallatec.seadrive

import android.content.Context
import androidx.room.Room

/**
 * The app's one Room database, made once for the process.
 */
object DatabaseProvider {
    @Volatile
    private var INSTANCE: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
        INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "seadrive-database")
            .build().also { INSTANCE = it }
    }
}
