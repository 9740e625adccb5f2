package com.jallatec.seadrive

import android.provider.BaseColumns

// Database scheme for offline charts is compliant with mbtiles
object OfflineChartContract {
    // Table contents (metadata)
    object MetadataEntry : BaseColumns {
        /**
         * A name and value pair table. The table and column names follow the mbtiles layout, so
         * other mbtiles readers can open the file.
         */
        const val TABLE_NAME = "metadata"
        const val COLUMN_NAME_NAME = "name"
        const val COLUMN_NAME_VALUE = "value"
    }
    // Table contents
    object TileEntry : BaseColumns {
        /**
         * Tile coordinates are stored per zoom level. Renaming a column breaks compatibility with
         * the mbtiles layout.
         */
        const val TABLE_NAME = "tiles"
        const val COLUMN_NAME_ZOOM_LEVEL = "zoom_level"
        const val COLUMN_NAME_TILE_COLUMN = "tile_column"
        const val COLUMN_NAME_TILE_ROW = "tile_row"
        const val COLUMN_NAME_TILE_DATA = "tile_data"
    }
}
