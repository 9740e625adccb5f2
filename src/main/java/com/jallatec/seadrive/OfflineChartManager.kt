/*
 * Downloads a chart as a grid of zipped MBTiles tiles, merges each tile into one local tiles
 * table, and reports progress and completion over EventBus. createChart records every non-empty
 * tile of the range in the chart's state and in tileIdToChart, then starts one download per tile.
 * Download events arrive on the main thread and are matched back to their chart by folder and tile
 * id; progress events feed a throttled byte total. Each finished file is unzipped and copied into
 * the tiles table on a single-thread executor, and once every tile is marked inserted the chart's
 * record is updated and ChartInsertedEvent is posted.
 */
package com.jallatec.seadrive

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The maps below are shared between the main-thread event handlers and the executor task in
 * saveChartData.
 */
class OfflineChartManager(val context: Context) {
    val downloader = AndroidDownloader(context)
    /**
     * Set while a progress post happened in the last 50 ms; the delayed runnable in
     * throttledSendProgressToWeb clears it.
     */
    private var progressNotificationThrottled: Boolean = false
    var charts = mutableMapOf<String, OfflineChart>()
    /**
     * Maps "folder/x-y" to chartId, where the folder is the chartId without hyphens, e.g. chart
     * "ab-12" with tile 3-5 gives key "ab12/3-5".
     */
    var tileIdToChart = mutableMapOf<String, String>()


    companion object {
        @Volatile
        private var INSTANCE: OfflineChartManager? = null
        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // inside synchronized keeps two threads from each building an instance.
        fun getInstance(context: Context): OfflineChartManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: OfflineChartManager(context.applicationContext).also { INSTANCE = it }
        }
    }

    init {
        // Registering here means the @Subscribe handlers start receiving events as soon as the
        // instance is built.
        EventBus.getDefault().register(this)
    }

    val dbHelper = OfflineChartDbHelper(context)
    /**
     * One thread, so tile merges into the shared tiles table run one at a time, in the order
     * downloads complete.
     */
    val singleThreadExecutor = Executors.newSingleThreadExecutor()
    private val db = DatabaseProvider.getDatabase(context)


    /**
     * Both ranges are inclusive and tiles in emptyTiles are skipped; e.g. x 3..4, y 5..5 with
     * emptyTiles ["4-5"] queues only tile 3-5, at index 0. The handlers rebuild the lookup key
     * from the downloaded file's parent folder name, so downloads are given the hyphen-free id.
     */
    fun createChart(nativeBridgeMessageId: Int, chartId: String, minX: Int, maxX: Int, minY: Int, maxY: Int, emptyTiles: Array<String>) {
        val id = removeHyphensFromChartId(chartId)
        val chart = OfflineChart(nativeBridgeMessageId, chartId, minX, maxX, minY, maxY, emptyTiles)
        charts[chartId] = chart

        var numTiles = 0
        val baseUrl = context.getString(R.string.offline_tile_base_url)
        for (x in minX..maxX) {
            for (y in minY..maxY) {
                val tileId = "$x-$y"
                val filename = "$baseUrl/$tileId.mbtiles.zip"
                if (emptyTiles.contains(tileId)) {
                    continue
                }
                // Keyed by the download's folder and tile, so a tile shared by several charts
                // maps to each of them.
                tileIdToChart["$id/$tileId"] = chartId
                // Records the tile's position in tiles so handlers can find its ChartTile without
                // a scan.
                chart.tileIndex[tileId] = numTiles
                chart.tiles.add(ChartTile(x, y))
                downloader.downloadFile(filename, id)
                numTiles += 1
            }
        }
        println("Number of tiles to insert for chartId $chartId: ${numTiles + 1}")

        // The record starts undownloaded with zero bytes; tileInserted overwrites it once all
        // tiles are merged.
        val chartRecord = ChartRecord(chartId = chartId, isDownloaded = false, chartBytes = 0)
        // A chart downloaded again, after a delete or a failed download, starts its record over.
        if (db.chartRecordDao().exists(chartId)) db.chartRecordDao().updateChartRecord(chartRecord) else db.chartRecordDao().insertAll(chartRecord)
    }

    fun removeHyphensFromChartId(chartId: String): String {
        return chartId.replace("-", "")
    }

    /**
     * Runs on the executor after each successful merge and completes the chart only when no tile
     * is left un-inserted.
     */
    private fun tileInserted(chartId: String, tileId: String) {
        val chart = charts[chartId] ?: return
        val i = chart.tileIndex[tileId]
        if (i != null) {
            chart.tiles[i].inserted = true
        }

        if (chart.tiles.any { !it.inserted }) {
            return
        }
        chart.inserted = true

        println("All tiles for $chartId now inserted, file size is ${chart.bytesOnDisk}")
        val chartRecordDao = db.chartRecordDao()
        chartRecordDao.updateChartRecord(ChartRecord(chartId = chartId, isDownloaded = true, chartBytes = chart.bytesOnDisk))
        EventBus.getDefault().post(ChartInsertedEvent(chartId, chart.bytesOnDisk, chart.nativeBridgeMessageId))

        // Read back only for the log line below.
        val updatedChartRecord = chartRecordDao.findByChartId(chartId)
        println("Updated chart Id ${updatedChartRecord.chartId} isDownloaded: ${updatedChartRecord.isDownloaded} bytes: ${updatedChartRecord.chartBytes}")
    }


    /**
     * Splits "x-y" into two ints; any other part count throws, and toInt throws on non-digits, so
     * "-1-2" is rejected as three parts.
     */
    private fun getTileCoordsFromTileId(tileId: String): Pair<Int, Int> {
        val parts = tileId.split("-")
        if (parts.size != 2) {
            throw IllegalArgumentException("Input tileId must contain exactly two numbers separated by a hyphen")
        }

        val x = parts[0].toInt()
        val y = parts[1].toInt()

        return Pair(x, y)
    }

    private fun getTileIdFromUrl(url: String): String? {
        // Takes the first "/x-y." with one to three digits per side, e.g. ".../12-240.mbtiles.zip"
        // gives "12-240"; null when nothing matches.
        val regex = """\/(\d{1,3}-\d{1,3})\.""".toRegex()
        val matchResult = regex.find(url)
        return matchResult?.groupValues?.getOrNull(1)
    }

    private fun removeSpecialCharsFromString(string: String): String {
        return string.filter { it in ('a'..'z') || it in ('A'..'Z') }
    }

    /**
     * Unzips into Downloads/<id>, adds the tile's .mbtiles size to the chart's total, renames
     * x-y.mbtiles to x.y.mbtiles, then copies its tiles rows into the app database, all on the
     * executor.
     */
    private fun saveChartData(chartId: String, downloadPath: String, x: Int, y: Int) {
        singleThreadExecutor.execute {

            print("Saving chart data to database - $x-$y")

            val cleanChartId = removeHyphensFromChartId(chartId)
            val downloadUri = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), cleanChartId)
            downloadUri.path?.let { extractZipFile(downloadPath, it) }
            val mbTilesUri = Uri.withAppendedPath(downloadUri, "$x-$y.mbtiles")

            // New total is the chart's earlier bytesOnDisk plus this file's size, which
            // getFileSize gives as 0 for a missing file.
            val fileSize: Long? = mbTilesUri.path?.let {
                getFileSize(it).let { size ->
                    charts[chartId]?.bytesOnDisk?.plus(size)
                }
            }

            charts[chartId]?.bytesOnDisk = fileSize!!

            val db = dbHelper.writableDatabase
            val mbFileName = "$x.$y.mbtiles"
            val newPath = renameFile(mbTilesUri.path.toString(), mbFileName)

            // ATTACH comes before beginTransaction, because older SQLite versions refuse to attach a
            // database while a transaction is open.
            db.execSQL("ATTACH DATABASE ? AS FOO;", arrayOf(newPath))
            try {
                db.beginTransaction()
                // Where a row breaks a uniqueness rule on tiles, OR REPLACE swaps it in instead of
                // aborting the copy.
                db.execSQL("INSERT OR REPLACE INTO tiles(zoom_level, tile_row, tile_column, tile_data) SELECT zoom_level, tile_row, tile_column, tile_data FROM FOO.tiles")
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                // Returning here skips tileInserted, so this tile stays un-inserted; finally still
                // ends the transaction and detaches.
                return@execute
            } finally {
                db.endTransaction()
                db.execSQL("DETACH DATABASE FOO")
            }

            tileInserted(chartId, "$x-$y")


        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileDownloadComplete(event: DownloadFileEvent) {
        // Events whose path has no tile id, or whose folder/tile key is unknown, are ignored.
        val tileId = getTileIdFromUrl(event.path)
        tileId?.let {
            val tileCoords = getTileCoordsFromTileId(it)
            val chartId = tileIdToChart["${File(event.path).parentFile?.name}/$it"]
            if (chartId != null) {
                saveChartData(chartId, event.path, tileCoords.first, tileCoords.second)
            }
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadFileProgress(event: DownloadFileProgressEvent) {
        val tileId = getTileIdFromUrl(event.path)
        if (tileId != null) {
            val chartId = tileIdToChart["${File(event.path).parentFile?.name}/$tileId"]
            if (chartId != null) {
                val chart = charts[chartId]
                chart?.let {
                    val tileIndex = it.tileIndex[tileId]
                    if (tileIndex != null) {
                        // The tile's byte count is overwritten with the event's value, not added
                        // to.
                        charts[chartId]?.tiles?.get(tileIndex)?.downloadedBytes = event.bytes
                        throttledSendProgressToWeb(chartId)
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteChart(event: DeleteChartEvent) {
        // Runs on an IO coroutine so the many deletes and the VACUUM stay off the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            val db = dbHelper.writableDatabase
            val tilesToDelete = mutableListOf<Triple<Int, Int, Int>>()

            for (tile in event.tiles) {
                val (x, y) = getTileCoordsFromTileId(tile)
                // Each tile id is taken as a zoom 8 tile and expanded through zoom 14:
                // 1+4+...+4096 = 5461 rows per tile.
                val parentTile = Triple(x, y, 8)
                val childTiles = getChildTiles(parentTile, 14)
                tilesToDelete.addAll(childTiles)
            }

            println("Total database rows to delete ${tilesToDelete.size}")

            // Deletes in transactions of 1000 statements, so 5461 rows become six chunks, the last
            // 5000..5461; a failing chunk is rolled back and logged while later chunks still run.
            val chunkSize = 1000
            var startIndex = 0

            while (startIndex < tilesToDelete.size) {
                val endIndex = minOf(startIndex + chunkSize, tilesToDelete.size)
                val chunk = tilesToDelete.subList(startIndex, endIndex)
                db.beginTransaction()
                try {
                    for (tile in chunk) {
                        db.execSQL(
                            "DELETE FROM tiles WHERE zoom_level = ? AND tile_row = ? AND tile_column = ?",
                            arrayOf(tile.third.toString(), tile.second.toString(), tile.first.toString())
                        )
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    println("Error deleting chart: ${e.message}")
                } finally {
                    db.endTransaction()
                    println("Delete chunk starting $startIndex  end $endIndex")
                }

                startIndex += chunkSize
            }


            println("Finished delete chart for ${event.chartId}")
            // VACUUM rebuilds the file to give back space freed by the deletes; it must run
            // outside a transaction, which holds here.
            db.execSQL("VACUUM;")

        }
    }

    /**
     * At each zoom z a tile covers a 2^(z-zoom) square block from (x·2^(z-zoom), y·2^(z-zoom)),
     * including the tile itself at z = zoom. E.g. (3,5,8) to zoom 9 gives (3,250,8), then x 6..7
     * with rows 501 and 500. A tile already at or past the target is returned unflipped.
     */
    private fun getChildTiles(tile: Triple<Int, Int, Int>, targetZoom: Int): List<Triple<Int, Int, Int>> {
        val childTiles = mutableListOf<Triple<Int, Int, Int>>()
        val (x, y, zoom) = tile
        // Collect the covered tiles at every zoom level from the tile's own zoom up to the target zoom
        if (zoom >= targetZoom) {
            return listOf(tile)
        }
        if (zoom <= targetZoom) {
            for (z in zoom..targetZoom) {
                val numChildTiles = 2.0.pow(z - zoom).toInt()
                val startX = x * numChildTiles
                val startY = y * 2.0.pow(z - zoom).toInt()
                for (childX in 0 until numChildTiles) {
                    for (childY in 0 until numChildTiles) {
                        val tx = startX + childX
                        val ty = startY + childY

                        childTiles.add(Triple(tx, flippedY(ty, z), z))
                    }
                }
                if (z == targetZoom) {
                    break
                }
            }
        }
        return childTiles
    }

    /**
     * Converts a top-origin row to the bottom-origin TMS row MBTiles stores, and back: y 5 at zoom
     * 8 gives 256-1-5 = 250.
     */
    fun flippedY(y: Int, zoom: Int): Int {
        return 2.0.pow(zoom).toInt() - 1 - y
    }


    /**
     * At most one post per 50 ms across all charts; updates inside that window are dropped, not
     * queued, so the next post carries the newer total.
     */
    private fun throttledSendProgressToWeb(chartId: String) {
        if (progressNotificationThrottled) {
            return
        }
        progressNotificationThrottled = true
        Handler(Looper.getMainLooper()).postDelayed({
            progressNotificationThrottled = false
        }, 50)

        sendProgressToWeb(chartId)
    }

    /**
     * Sums downloadedBytes over the chart's tiles; an unknown chart posts 0.
     */
    private fun sendProgressToWeb(chartId: String) {
        val chart = charts[chartId]


        var totalDownloadedBytes = 0L
        chart?.let {
            for (t in chart.tiles) {
                totalDownloadedBytes += t.downloadedBytes
            }
        }


        EventBus.getDefault().post(DownloadFileProgressClientEvent(chartId, totalDownloadedBytes))
    }


    /**
     * Copies each file entry in 1 KB reads; any exception, including the SecurityException, is
     * printed and swallowed, leaving whatever was already extracted.
     */
    private fun extractZipFile(zipFilePath: String, destinationDirectory: String) {
        val buffer = ByteArray(1024)
        val destinationDir = File(destinationDirectory)
        val canonicalDestinationPath = destinationDir.canonicalPath

        try {
            if (!destinationDir.exists()) {
                destinationDir.mkdirs()
            }

            val zipInputStream = ZipInputStream(FileInputStream(zipFilePath))
            var zipEntry: ZipEntry? = zipInputStream.nextEntry

            while (zipEntry != null) {
                val entryName = zipEntry.name
                val newFile = File(destinationDir, entryName)

                val canonicalNewFilePath = newFile.canonicalPath
                // Canonical paths resolve "../" in entry names before the prefix check.
                if (!canonicalNewFilePath.startsWith(canonicalDestinationPath)) {
                    throw SecurityException("Zip entry '$entryName' tries to extract outside of the destination directory.")
                }

                if (!zipEntry.isDirectory) {
                    val outputStream = FileOutputStream(newFile)
                    var len: Int
                    while (zipInputStream.read(buffer).also { len = it } > 0) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.close()
                } else {
                    newFile.mkdirs()
                }
                zipEntry = zipInputStream.nextEntry
            }

            zipInputStream.closeEntry()
            zipInputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getFileSize(filePath: String): Long {
        val file = File(filePath)
        // A missing file counts as 0 bytes.
        return if (file.exists()) file.length() else 0L
    }

    /**
     * Renames within the same directory and returns the new absolute path, or null if renameTo
     * fails or throws.
     */
    private fun renameFile(filePath: String, newFileName: String): String? {
        try {
            val file = File(filePath)
            val directory = file.parentFile
            val newFile = File(directory, newFileName)
            return if (file.renameTo(newFile)) {
                newFile.absolutePath // Return the new file path if renaming is successful
            } else {
                null // Return null if renaming fails
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
