/*
 * Tests WebServer on its own, reached over HTTP at localhost:3123, with its outgoing client
 * rerouted to a MockWebServer that plays the backend. Each test gets a fresh server in
 * startServer, and both servers stop in stopServer. get builds requests to the local server. The
 * tests cover static files and their types, API forwarding, gunzipped POI answers, where tiles
 * come from for each TileSource, and setting the source from the page.
 */
package com.jallatec.seadrive

import android.app.Application
import android.content.ContentValues
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The server is built by its constructor here, so the application is a plain one that starts none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebServerTest : AppTest() {
    private val backend = MockWebServer()
    /**
     * Built anew before each test, with its client replaced right after.
     */
    private lateinit var server: WebServer

    @Before
    fun startServer() {
        server = WebServer(app)
        // The backend's requests go to the stand-in, whatever host the code names.
        server.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(backend.hostName).port(backend.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
    }

    @After
    fun stopServer() {
        server.stop()
        backend.shutdown()
    }

    /**
     * Each call uses a plain client without the interceptor, so it reaches the local server; build
     * adds headers or a method.
     */
    private fun get(path: String, build: Request.Builder.() -> Unit = {}): Response =
        OkHttpClient().newCall(Request.Builder().url("http://localhost:3123$path").apply(build).build()).execute()

    @Test
    fun staticFilesWithTheirTypesAndNothingOutsideTheBundle() {
        // Files written under filesDir/build are served from the site root.
        val bundle = File(app.filesDir, "build")
        val types = mapOf("a.css" to "text/css; charset=UTF-8", "a.js" to "application/javascript; charset=UTF-8",
            "a.mjs" to "application/javascript; charset=UTF-8", "a.png" to "image/png", "a.svg" to "image/svg+xml",
            "a.wasm" to "application/wasm", "a.data" to "application/octet-stream")
        for ((name, type) in types) {
            File(bundle, name).writeText(name)
            get("/$name").use {
                assertEquals(type, it.header("Content-Type"))
                assertEquals(name, it.body!!.string().trim())
            }
        }
        // Compared byte by byte, so the file must be served as unchanged binary.
        val image = byteArrayOf(-1, -40, 13, 10, 0, 10, -1, -39)
        File(bundle, "a.jpg").writeBytes(image)
        get("/a.jpg").use {
            assertEquals("image/jpeg", it.header("Content-Type"))
            assertEquals(image.toList(), it.body!!.bytes().toList())
        }
        // Each of these paths answers with the page itself.
        for (path in listOf("/", "/password-reset", "/verify")) {
            get(path).use { assertTrue(path, it.body!!.string().contains("<h1>Sea Drive</h1>")) }
        }
        // URL keeps the .. segment in the request, where OkHttp would resolve it before sending. A
        // file beside the bundle must not be reachable.
        val outside = URL("http://localhost:3123/../build.zip").openConnection() as HttpURLConnection
        assertEquals(404, outside.responseCode)
    }

    @Test
    fun apiGetCarriesQueryAndAuthorizationAndMapsStatusAndCookie() {
        // The backend's status and set-cookie must reach the caller unchanged.
        backend.enqueue(MockResponse().setResponseCode(201).setHeader("set-cookie", "s=1").setBody("""{"ok":true}"""))
        get("/api/v1/users?page=2") { header("authorization", "Bearer t") }.use {
            assertEquals(201, it.code)
            assertEquals("s=1", it.header("set-cookie"))
            assertEquals("""{"ok":true}""", it.body!!.string())
        }
        val sent = backend.takeRequest()
        // The query string and the authorization header are forwarded as sent.
        assertEquals("GET /api/v1/users?page=2 HTTP/1.1", sent.requestLine)
        assertEquals("Bearer t", sent.getHeader("authorization"))
        // An error status is passed on with its body rather than turned into another status.
        backend.enqueue(MockResponse().setResponseCode(409).setBody("""{"taken":true}"""))
        get("/api/v1/users").use {
            assertEquals(409, it.code)
            assertEquals("""{"taken":true}""", it.body!!.string())
        }
    }

    @Test
    fun apiPostPutAndDeleteCarryMethodAndBody() {
        repeat(3) { backend.enqueue(MockResponse().setResponseCode(404).setBody("{}")) }
        for (method in listOf("POST", "PUT", "DELETE")) {
            // DELETE goes without a body, while POST and PUT must arrive with theirs.
            val body = if (method == "DELETE") null else """{"name":"$method"}""".toRequestBody("application/json".toMediaType())
            get("/api/v1/marks") { method(method, body) }.use { assertEquals(404, it.code) }
            val sent = backend.takeRequest()
            assertEquals(method, sent.method)
            if (body != null) assertEquals("""{"name":"$method"}""", sent.body.readUtf8())
        }
    }

    @Test
    fun poiAnswersAreGunzipped() {
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("""{"pois":[]}""".toByteArray()) } }
        // The backend sends gzip bytes with no Content-Encoding header, so OkHttp leaves them
        // compressed and the server must unpack them.
        backend.enqueue(MockResponse().setBody(Buffer().write(zipped.toByteArray())))
        get("/api/v1/poi/near").use { assertEquals("""{"pois":[]}""", it.body!!.string().trim()) }
    }

    @Test
    fun tilesComeFromTheChartDatabaseOrTheBackendByTileSource() {
        // A tile stored in the chart database at zoom 8, column 3, row 250.
        OfflineChartDbHelper(app).writableDatabase.insert("tiles", null, ContentValues().apply {
            put("zoom_level", 8); put("tile_column", 3); put("tile_row", 250); put("tile_data", byteArrayOf(1, 2, 3))
        })
        get("/api/tiles?x=3&y=250&z=8").use {
            assertEquals("application/x-protobuf", it.header("Content-Type"))
            assertEquals(listOf<Byte>(1, 2, 3), it.body!!.bytes().toList())
        }
        // LOCAL answers 404 for a tile missing locally without calling the backend, as
        // requestCount 0 shows.
        server.tileSource = TileSource.LOCAL
        get("/api/tiles?x=4&y=250&z=8").use { assertEquals(404, it.code) }
        assertEquals(0, backend.requestCount)

        // HYBRID falls back to the backend's navTile for a missing tile and passes on a backend
        // 404.
        server.tileSource = TileSource.HYBRID
        backend.enqueue(MockResponse().setBody(Buffer().write(byteArrayOf(9))))
        backend.enqueue(MockResponse().setResponseCode(404))
        get("/api/tiles?x=4&y=250&z=8").use { assertEquals(listOf<Byte>(9), it.body!!.bytes().toList()) }
        assertEquals("/api/v1/navTile?z=8&x=4&y=250", backend.takeRequest().path)
        get("/api/tiles?x=5&y=250&z=8").use { assertEquals(404, it.code) }
    }

    @Test
    fun setTileSourceFromThePage() {
        val activity = startApp()
        // The page's "local" maps to TileSource.LOCAL on the server built in startServer.
        assertTrue(request(activity, "setTileSource", 4, """{"tileSource":"local"}""").last().contains("\"payload\":true"))
        assertEquals(TileSource.LOCAL, server.tileSource)
    }
}
