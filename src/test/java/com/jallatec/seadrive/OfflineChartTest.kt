/*
 * Builds chart archives, each a zipped mbtiles database, serves them from a local MockWebServer
 * and drives chart downloads and deletes through the page's requests. tileRows and putTile read
 * and write the offline chart database's tiles table. chartZip and chartServer supply the chart
 * files. The test classes check which tiles get merged, which charts report completion, and what a
 * delete or a version change leaves behind.
 */
package com.jallatec.seadrive

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** (zoom, column, row) of every row in the offline chart database's tiles table. */
fun AppTest.tileRows(): List<Triple<Int, Int, Int>> =
    OfflineChartDbHelper(app).readableDatabase.rawQuery("SELECT zoom_level, tile_column, tile_row FROM tiles ORDER BY 1, 2, 3", null).use {
        // Rows are sorted by zoom, column and row, so lists compare regardless of insert order.
        // The sequence ends when the cursor runs out, and use closes the cursor.
        generateSequence { if (it.moveToNext()) Triple(it.getInt(0), it.getInt(1), it.getInt(2)) else null }.toList()
    }

fun SQLiteDatabase.putTile(zoom: Int, column: Int, row: Int) {
    insert("tiles", null, ContentValues().apply {
        // One byte of tile data is enough, since the tests only look at which rows exist.
        put("zoom_level", zoom); put("tile_column", column); put("tile_row", row); put("tile_data", byteArrayOf(7))
    })
}

/** x-y.mbtiles.zip holding x-y.mbtiles, whose tiles table has the chart tile at zoom 8 (a file with no tiles table if not tiles), and its size. */
fun chartZip(x: Int, y: Int, tiles: Boolean = true): Pair<ByteArray, Long> {
    // The temp file is deleted so that openOrCreateDatabase creates the database at that path
    // itself.
    val file = File.createTempFile("$x-$y", ".mbtiles").apply { delete() }
    SQLiteDatabase.openOrCreateDatabase(file, null).use {
        it.execSQL("CREATE TABLE ${if (tiles) "tiles" else "other"} (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
        // Rows are stored flipped: zoom 8 has 256 rows, so chart tile 3-5 becomes row 255 - 5 =
        // 250.
        if (tiles) it.putTile(8, x, 255 - y)
    }
    val zip = ByteArrayOutputStream()
    ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("$x-$y.mbtiles")); it.write(file.readBytes()) }
    // The second value is the uncompressed mbtiles size, which the download answer must report as
    // bytesOnDisk.
    return Pair(zip.toByteArray(), file.length())
}

/** The chart file server that offline_tile_base_url names, serving the zips by path. */
fun chartServer(zips: Map<String, Pair<ByteArray, Long>>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            zips[request.path]?.let { MockResponse().setBody(Buffer().write(it.first)) } ?: MockResponse().setResponseCode(404)
    }
    // Binds a fixed loopback port, so each test shuts its server down before another can start.
    start(InetAddress.getByName("127.0.0.1"), 3124)
}

@RunWith(RobolectricTestRunner::class)
class ChartDownloadTest : AppTest() {
    @Test
    fun downloadMergesEveryNonEmptyTileAndAnswersWithBytesOnDisk() {
        val zips = mapOf("/charts/3-5.mbtiles.zip" to chartZip(3, 5), "/charts/3-7.mbtiles.zip" to chartZip(3, 7))
        val charts = chartServer(zips)
        val activity = startApp()

        // The chart spans x 3 and y 5 to 7, with 3-6 listed empty. Only 3-5 and 3-7 are fetched,
        // giving two requests and rows 250 and 248.
        val chart = """{"chartId":"c-1","minX":"3","maxX":"3","minY":"5","maxY":"7","emptyTiles":"[\"3-6\"]"}"""
        val scripts = request(activity, "chartDownload", 11, chart) + awaitSent(activity, "chartInserted")

        // bytesOnDisk is the sum of the two mbtiles sizes, not of the zip sizes.
        val bytes = zips.values.sumOf { it.second }
        assertTrue(scripts.first(), scripts.first().contains("\"pushEvent\":\"ChartDownloadProgress\""))
        assertEquals("window.seaDrive.nativeResponse('{\"messageId\":11,\"payload\":{\"chartInserted\":true,\"bytesOnDisk\":$bytes}}')", scripts.last())
        assertEquals(2, charts.requestCount)
        assertEquals(listOf(Triple(8, 3, 248), Triple(8, 3, 250)), tileRows())
        var record: ChartRecord? = null
        // The DAO is called on its own thread, which is joined before the record is read.
        Thread { record = DatabaseProvider.getDatabase(app).chartRecordDao().findByChartId("c-1") }.apply { start(); join() }
        assertEquals(ChartRecord("c-1", true, bytes), record)

        // Downloaded again, as after a delete, the chart completes again.
        val again = request(activity, "chartDownload", 12, chart) + awaitSent(activity, "\"messageId\":12,\"payload\":{\"chartInserted\"")
        charts.shutdown()
        // The repeat answers with the same bytesOnDisk and differs only in messageId.
        assertEquals(scripts.last().replace(":11,", ":12,"), again.last())
    }
}

/** The chart manager lives as long as the JVM, with the first test's context: these charts are fetched in a class of their own. */
@RunWith(RobolectricTestRunner::class)
class ChartTileSharingTest : AppTest() {
    @Test
    fun aTileSharedByTwoChartsCompletesBothAndAFailedMergeCompletesNone() {
        // Chart a needs 3-5, and b needs 3-5 and 3-6. Chart c's only zip holds no tiles table, so
        // its merge fails.
        val charts = chartServer(mapOf("/charts/3-5.mbtiles.zip" to chartZip(3, 5), "/charts/3-6.mbtiles.zip" to chartZip(3, 6),
            "/charts/4-5.mbtiles.zip" to chartZip(4, 5, tiles = false)))
        val activity = startApp()
        var scripts = request(activity, "chartDownload", 1, """{"chartId":"a","minX":"3","maxX":"3","minY":"5","maxY":"5","emptyTiles":"[]"}""") +
            request(activity, "chartDownload", 2, """{"chartId":"b","minX":"3","maxX":"3","minY":"5","maxY":"6","emptyTiles":"[]"}""") +
            request(activity, "chartDownload", 3, """{"chartId":"c","minX":"4","maxX":"4","minY":"5","maxY":"5","emptyTiles":"[]"}""")
        // c's unpacked file appearing shows c has been processed. The wait also needs two
        // completions.
        val failed = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "c/4.5.mbtiles")
        scripts += waitUntil(activity) { failed.exists() && (scripts + it).count { script -> script.contains("chartInserted") } >= 2 }
        // An empty task on the single-thread executor returns only after every task queued before
        // it, so anything c would send has been sent.
        OfflineChartManager.getInstance(app).singleThreadExecutor.submit {}.get()
        scripts += sent(activity)
        charts.shutdown()
        // Only a and b complete, each once, and c never answers chartInserted.
        assertEquals(listOf(1, 2), scripts.filter { it.contains("chartInserted") }.map { Regex("\"messageId\":(\\d+)").find(it)!!.groupValues[1].toInt() }.sorted())
    }
}

@RunWith(RobolectricTestRunner::class)
class ChartDeleteTest : AppTest() {
    @Test
    fun deleteRemovesTheTilesRowsAtZooms8To14Only() {
        val activity = startApp()
        OfflineChartDbHelper(app).writableDatabase.apply {
            // Each of these lies under tile 3-5. At zoom z the column is 3 × 2^(z-8) and the
            // flipped row is 2^z - 1 - 5 × 2^(z-8), e.g. zoom 9 gives column 6 and row 511 - 10 =
            // 501.
            putTile(8, 3, 250); putTile(9, 6, 501); putTile(14, 192, 16063)
            // Tile 4-5 at zoom 8 belongs to no deleted tile and must survive.
            putTile(8, 4, 250)
        }
        assertTrue(request(activity, "chartDelete", 3, """{"chartId":"c-1","deleteTiles":"[\"3-5\"]"}""").last().contains("\"payload\":true"))
        // The answer can arrive before the rows are gone, so the test polls.
        waitUntil(activity) { tileRows().size == 1 }
        assertEquals(listOf(Triple(8, 4, 250)), tileRows())
    }

    @Test
    fun aChartDatabaseOfAnotherVersionStartsOverEmpty() {
        // Version 2 is stored on the open database, and a new helper opening it must then find the
        // tiles table empty.
        OfflineChartDbHelper(app).writableDatabase.apply { putTile(8, 3, 250); version = 2 }
        assertEquals(emptyList<Triple<Int, Int, Int>>(), tileRows())
    }
}
