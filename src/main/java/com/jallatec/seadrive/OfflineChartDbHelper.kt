/*
 * Creates and opens a SQLite file in mbtiles layout: a tiles table keyed on zoom, row and column,
 * and a name/value metadata table. SQLiteOpenHelper calls onCreate when the file has no schema
 * yet, and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. Both of
 * those drop the two tables and rebuild them, so every stored tile and metadata row is lost on any
 * version change.
 */
package com.jallatec.seadrive

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

private const val SQL_CREATE_TILES =
    "CREATE TABLE ${OfflineChartContract.TileEntry.TABLE_NAME} (" +
            "${OfflineChartContract.TileEntry.COLUMN_NAME_ZOOM_LEVEL} INTEGER," +
            "${OfflineChartContract.TileEntry.COLUMN_NAME_TILE_ROW} INTEGER," +
            "${OfflineChartContract.TileEntry.COLUMN_NAME_TILE_COLUMN} INTEGER," +
            "${OfflineChartContract.TileEntry.COLUMN_NAME_TILE_DATA} BLOB," +
            "PRIMARY KEY (zoom_level, tile_row, tile_column));"

private const val SQL_CREATE_METADATA =
    "CREATE TABLE ${OfflineChartContract.MetadataEntry.TABLE_NAME} (" +
            "${OfflineChartContract.MetadataEntry.COLUMN_NAME_NAME} TEXT," +
            "${OfflineChartContract.MetadataEntry.COLUMN_NAME_VALUE} TEXT)"

private const val SQL_CREATE_TILE_INDEXES = "CREATE INDEX index_tiles_zoom_row_column ON ${OfflineChartContract.TileEntry.TABLE_NAME} (zoom_level, tile_row, tile_column);"

private const val SQL_DELETE_TILES = "DROP TABLE IF EXISTS ${OfflineChartContract.TileEntry.TABLE_NAME}"
private const val SQL_DELETE_METADATA = "DROP TABLE IF EXISTS ${OfflineChartContract.MetadataEntry.TABLE_NAME}"


class OfflineChartDbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TILES)
        db.execSQL(SQL_CREATE_METADATA)
        // Runs after the tiles table exists, since the index refers to it.
        db.execSQL(SQL_CREATE_TILE_INDEXES)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(SQL_DELETE_TILES)
        db.execSQL(SQL_DELETE_METADATA)

        onCreate(db)
    }
    /**
     * Routes downgrades into the same drop-and-rebuild path, so opening with a lower version wipes
     * the data instead of throwing as SQLiteOpenHelper does by default.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }
    companion object {
        // If you change the database schema, you must increment the database version
        const val DATABASE_VERSION = 1
        /**
         * Changing this name opens a new, empty database file rather than renaming the existing
         * one.
         */
        const val DATABASE_NAME = "offline-chart.mbtiles"
    }
}
