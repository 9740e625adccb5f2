/*
 * Runs a local NanoHTTPD server on port 3123 that serves a web bundle unpacked from the app's
 * assets, serves vector tiles and proxies calls to a remote backend. On construction it registers
 * for EventBus events, replaces files/build with a fresh copy extracted from the bundled archive,
 * opens the tile database and only then starts listening. Each request goes through serve, which
 * picks one of three routes by path. /api/tiles reads from the SQLite tiles table and may fall
 * back to a remote download, other /api paths are forwarded with OkHttp, and everything else is
 * read from files/build. The tileSource field, changed by SetTileSourceEvent, decides whether a
 * tile missing from the database may be fetched online.
 */
package com.jallatec.seadrive;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class WebServer extends NanoHTTPD {
    /**
     * One OkHttp client is shared by every proxied API call and every remote tile download, so
     * connections can be reused across requests.
     */
    OkHttpClient client = new OkHttpClient();
    public final String TAG = getClass().getSimpleName();
    private final Context context;
    /**
     * Media type given to every request body forwarded for POST and PUT, whatever type the
     * incoming request declared.
     */
    public final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read on every tile request. LOCAL restricts tiles to the database, and any other value lets
     * a database miss be fetched from the backend. Starts as HYBRID.
     */
    public TileSource tileSource = TileSource.HYBRID;

    /**
     * EventBus delivers this on the main thread, while serve runs on server threads, so the new
     * source applies from the next tile request onward.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetTileSourceEvent(SetTileSourceEvent event) {
        System.out.println("Tile source set to " + event.getSource());
        tileSource = event.getSource();
    }

    private final OfflineChartDbHelper dbHelper;

    public WebServer(Context context) throws IOException {
        // The listening port is fixed at 3123, so the frontend must call that port.
        super(3123);
        // Registering first means the object receives tile source events as soon as it exists,
        // before the server starts.
        EventBus.getDefault().register(this);
        this.context = context;
        this.dbHelper = new OfflineChartDbHelper(context);

        // extract the bundle from the assets
        String buildRoot = findBundlePath();
        String archiveName = context.getFilesDir().getAbsolutePath() + "/build.zip";
        String target = context.getFilesDir().getAbsolutePath() + "/";

        // The old extraction and archive are removed first, so files left from a previous bundle
        // cannot be served after an update.
        deleteRecursive(new File(context.getFilesDir().getAbsoluteFile()+"/build"));
        deleteRecursive(new File(context.getFilesDir().getAbsoluteFile()+"/build.zip"));

        context.getFilesDir().list();

        // Copy errors are only logged, so the unzip step runs even when the copy failed.
        copyFileFromAssets(buildRoot, archiveName);
        new UnzipUtil(archiveName, target).unzip();

        // Opens the database once, writable, before any tile query asks for a readable one.
        dbHelper.getWritableDatabase();
        // Started last, so no request is served before the context, database and bundle are ready.
        start(5000, false);
    }

    // Read Body from POST/PUT and return it as String
    public String getBodyContents(IHTTPSession session) {
        try {
            JSONObject returnObject = new JSONObject();
            Map<String, String> parseBody = new HashMap<>();
            // NanoHTTPD's parseBody puts a POST body under the key postData. For PUT it writes the
            // body to a temporary file and stores that file's path under content.
            session.parseBody(parseBody);

            String postDataStr = parseBody.get("postData");

            // For PUT we need to read the file
            if (session.getMethod() == Method.PUT) {
                String fileName = parseBody.get("content");
                System.out.println("Parse this file " + fileName);
                // The PUT body is read back from the temporary file, so its line endings are
                // normalized to "\n" by getStringFromFile.
                postDataStr = getStringFromFile(fileName);
            }

            System.out.println("POST/PUT data is " + postDataStr);
            // A missing body yields "{}", so the forwarded request still carries valid JSON.
            if (postDataStr == null) {
                return new JSONObject().toString();
            }
            // Parsing and re-serializing lets only a JSON object through. Anything else throws and
            // ends at the empty string below.
            JSONObject jsonObject = new JSONObject(postDataStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()){
                String key = keys.next();
                returnObject.put(key, jsonObject.get(key));
            }
            return jsonObject.toString();
        }
        catch (Exception e) {
            System.out.println("Failed getting body str: " + e.getLocalizedMessage());
        }
        // Reached only on an exception, for example a body that is not a JSON object or a failed
        // file read. Callers then forward an empty body.
        return "";
    }


    /**
     * Splits a raw query string into a map without URL decoding. Pairs that do not split into
     * exactly two parts are dropped, and a repeated key keeps its last value:
     * "x=3&y=5&flag&z=2&z=4" gives {x=3, y=5, z=4}.
     */
    public static Map<String, String> parseQueryParameters(String queryString) {
        Map<String, String> parameters = new HashMap<>();

        // Split the query string into parameter pairs
        String[] pairs = queryString.split("&");

        // Iterate over the pairs
        for (String pair : pairs) {
            // Split each pair into key and value
            String[] keyValue = pair.split("=");

            // Add the parameter to the parameters map
            if (keyValue.length == 2) {
                parameters.put(keyValue[0], keyValue[1]);
            }
        }

        return parameters;
    }

    /**
     * Looks up one tile by column, row and zoom, all passed as strings bound to the ?
     * placeholders. It returns the tile_data blob of the first matching row, or null when no row
     * matches.
     */
    public byte[] getBlobData(String x, String y, String z) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "tile_data"
        };

        String selection = "tile_column = ? AND tile_row = ? AND zoom_level = ?";
        String[] selectionArgs = {
                x,
                y,
                z
        };

        Cursor cursor = db.query(
                "tiles",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        byte[] blobData = null;

        // moveToFirst returns false on an empty result, which leaves blobData null; the caller
        // treats that as a miss.
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow("tile_data");
            blobData = cursor.getBlob(columnIndex);
        }
        // The cursor is closed on both paths, while the database itself is left open for later
        // requests.
        if (cursor != null) cursor.close();
        return blobData;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String parameters = session.getQueryParameterString();

            Response response = null;
            System.out.println("HTTP handler: " + uri + ", parameters: " + parameters + "," +
                    "request type: " + session.getMethod() + session.getHeaders());

            // Tile requests carry x, y and z as query parameters. For example,
            // /api/tiles?x=10&y=20&z=5 queries tile_column 10, tile_row 20 and zoom_level 5.
            if (uri.matches("^/api/tiles.*")) {
                Map<String, String> p = parseQueryParameters(parameters);
                byte[] blobData = getBlobData(p.get("x"), p.get("y"), p.get("z"));

                // In LOCAL mode a miss is answered with 404 and never downloaded. Both outcomes
                // get the CORS header, so the frontend can read either one.
                if (tileSource == TileSource.LOCAL) {
                    if (blobData == null) {
                        response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not Found");
                    } else {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(blobData);
                        response = newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/x-protobuf", inputStream, blobData.length);
                    }
                    response.addHeader("Access-Control-Allow-Origin", "*");
                }
                    // Online
                else {
                    // Outside LOCAL mode a stored tile is still preferred, and only a miss costs a
                    // network call.
                    if (blobData != null) {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(blobData);
                        response = newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/x-protobuf", inputStream, blobData.length);
                        response.addHeader("Access-Control-Allow-Origin", "*");
                    } else {
                        // Download from backend
                        response = getRemoteTile(p.get("x"), p.get("y"), p.get("z"));
                    }
                }
            }

            else if (uri.matches("^/api.*")) {
                System.out.println("Handling API call");
                try {
                    Request request = null;
                    // The original query string is appended before the URL is built, so the
                    // backend sees the same parameters.
                    if (parameters != null) {
                        uri += "?" + parameters;
                    }
                    String url = "https://jallatec.com" + uri;
                    // NanoHTTPD stores header names in lower case, so "authorization" finds the
                    // header whatever case the client sent. A missing header is forwarded as an
                    // empty value.
                    String authHeader = session.getHeaders().getOrDefault("authorization", "");
                    switch (session.getMethod()) {
                        case GET:
                            request = new Request.Builder()
                                    .url(url)
                                    .get()
                                    .addHeader("authorization", authHeader == null ? "" : authHeader)
                                    .build();
                            break;
                        case POST:
                            // getBodyContents returns "" on failure, so a malformed body is
                            // forwarded as an empty JSON-typed body rather than rejected.
                            RequestBody body = RequestBody.create(getBodyContents(session), JSON);
                            request = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .addHeader("authorization", authHeader == null ? "" : authHeader)
                                    .build();
                            break;
                        case PUT:
                            body = RequestBody.create(getBodyContents(session), JSON);
                            request = new Request.Builder()
                                    .url(url)
                                    .put(body)
                                    .addHeader("authorization", authHeader == null ? "" : authHeader)
                                    .build();
                            break;
                        case DELETE:
                            request = new Request.Builder()
                                    .url(url)
                                    .delete()
                                    .addHeader("authorization", authHeader == null ? "" : authHeader)
                                    .build();
                            break;
                    }

                    // The call is synchronous, so the server thread waits for the backend before
                    // answering.
                    okhttp3.Response r = client.newCall(request).execute();

                    String responseStr = null;
                    // Responses from /api/v1/poi/ are gzip-compressed

                    if (uri.matches("^/api/v1/poi/.*")) {
                        responseStr = gzipBytesToString(r.body().bytes());
                    } else {
                        responseStr = r.body().string();
                    }

                    int protocolStatusCode = r.code();

                    System.out.println(responseStr);

                    Response.IStatus toSendStatus = null;
                    // Known codes map to NanoHTTPD's constants; for example, 404 becomes
                    // Status.NOT_FOUND.
                    switch (protocolStatusCode) {
                        case 200: toSendStatus = Response.Status.OK; break;
                        case 201: toSendStatus = Response.Status.CREATED; break;
                        case 202: toSendStatus = Response.Status.ACCEPTED; break;
                        case 301: toSendStatus = Response.Status.REDIRECT; break;
                        case 303: toSendStatus = Response.Status.REDIRECT_SEE_OTHER; break;
                        case 304: toSendStatus = Response.Status.NOT_MODIFIED; break;
                        case 307: toSendStatus = Response.Status.TEMPORARY_REDIRECT; break;
                        case 400: toSendStatus = Response.Status.BAD_REQUEST; break;
                        case 401: toSendStatus = Response.Status.UNAUTHORIZED; break;
                        case 403: toSendStatus = Response.Status.FORBIDDEN; break;
                        case 404: toSendStatus = Response.Status.NOT_FOUND; break;
                        case 405: toSendStatus = Response.Status.METHOD_NOT_ALLOWED; break;
                        case 500: toSendStatus = Response.Status.INTERNAL_ERROR; break;
                        case 501: toSendStatus = Response.Status.NOT_IMPLEMENTED; break;
                        case 503: toSendStatus = Response.Status.SERVICE_UNAVAILABLE; break;
                        // Any other status is passed on with its own code and reason.
                        default: toSendStatus = new Response.IStatus() {
                            // For a 429 whose reason phrase is "Too Many Requests", the
                            // description becomes "429 Too Many Requests".
                            @Override public String getDescription() { return protocolStatusCode + " " + r.message(); }
                            @Override public int getRequestStatus() { return protocolStatusCode; }
                        };
                    }
                    // The body is always labeled as JSON, whatever type the backend sent.
                    Response nanoHTTPDResp = newFixedLengthResponse(toSendStatus, "application/json; charset=utf-8", responseStr);
                    nanoHTTPDResp.addHeader("content-type", "application/json; charset=utf-8");
                    // Of the backend's headers, only set-cookie is copied back; all others are
                    // dropped.
                    if (r.header("set-cookie") != null) {
                        nanoHTTPDResp.addHeader("set-cookie", r.header("set-cookie"));
                    }
                    return nanoHTTPDResp;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A network failure is answered with NanoHTTPD's default, an empty 200
                    // response.
                    return newFixedLengthResponse("");
                }
            } // if (uri.matches("^/api.*"))

            // All other routes, serve the static file...
            else {
                // These paths are frontend routes with no file of their own, so they all load
                // index.html.
                if (Objects.equals(uri, "/") || Objects.equals(uri, "/password-reset") || Objects.equals(uri, "/verify")) {
                    uri = "/index.html";
                }
                // For example, /static/app.js maps to files/build/static/app.js.
                String bundlePath = context.getFilesDir() + "/build" + uri;

                try {
                    // Canonical paths resolve "..", so "/../build.zip" becomes files/build.zip.
                    // That path lacks the files/build/ prefix and gets a 404. The trailing
                    // separator in the base also keeps a sibling such as files/build2 out.
                    if (!isInsideBundle(bundlePath)) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not Found");
                    }
                    // PNG and SVG files are streamed in chunks rather than read into memory.
                    if (uri.matches(".*png$|.*.svg$")) {
                        File file = new File(bundlePath);
                        FileInputStream fis = new FileInputStream(file);
                        if (uri.matches(".*png$")) {
                            return newChunkedResponse(Response.Status.OK, "image/png", fis);
                        } else {
                            return newChunkedResponse(Response.Status.OK, "image/svg+xml", fis);
                        }
                    }

                    else {
                        String inputLine = null;
                        // HTML is the default type, and the checks below override it by extension.
                        String mimeType = "text/html; charset=UTF-8";

                        if (uri.matches(".*css$")) {
                            mimeType = "text/css; charset=UTF-8";
                        }
                        if (uri.matches(".*js$")) {
                            mimeType = "application/javascript; charset=UTF-8";
                        }
                        // A name ending in ".mjs" already matches the .js test above and gets the
                        // same type.
                        if (uri.matches(".*mjs$")) {
                            mimeType = "application/javascript; charset=UTF-8";
                        }

                        if (uri.matches(".*wasm$")) {
                            File file = new File(bundlePath);
                            FileInputStream fis = new FileInputStream(file);
                            return newChunkedResponse(Response.Status.OK, "application/wasm", fis);
                        }
                        if (uri.matches(".*data$")) {
                            File file = new File(bundlePath);
                            FileInputStream fis = new FileInputStream(file);
                            return newChunkedResponse(Response.Status.OK, "application/octet-stream", fis);
                        } else if (!uri.matches(".*(html|css|js)$")) {
                            // Other files, fonts and images among them, are sent as they are, with their own type.
                            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(bundlePath));
                        } else {
                            // The file is read as text line by line, so every line of the body
                            // ends in "\n".
                            inputLine = getStringFromFile(bundlePath);
                        }
                        return newFixedLengthResponse(Response.Status.OK, mimeType, inputLine);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure here, such as a missing file, gives 400 with an empty body
                    // rather than 404.
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST,"",null);
                }
            }
            return response;
        } catch (Exception e) {
            System.out.println("Webserver error: " + e.getLocalizedMessage());
            // Errors outside the inner handlers, such as a failing tile database query, also end
            // in an empty 400.
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "", null);
        }
    }


    // Helpers for loading files from disk
    public static String convertStreamToString(InputStream is) throws Exception {
        // Uses the default charset. readLine drops "\n", "\r\n" or "\r", and a single "\n" is
        // appended to each line, so "a\r\nb" becomes "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        while ((line = reader.readLine()) != null) {
            stringBuilder.append(line).append("\n");
        }

        // Closing the reader also closes the stream that was passed in.
        reader.close();

        return stringBuilder.toString();
    }

    /**
     * Holds the whole file in memory. It is used for the text files of the bundle and for PUT
     * bodies.
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Checks that a resolved path lies under files/build. serve calls it before any static file is
     * opened.
     */
    private boolean isInsideBundle(String path) throws IOException {
        String base = new File(context.getFilesDir(), "build").getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(base);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. A missing path is ignored, since delete just returns false.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                System.out.println("Delete " + child);
                deleteRecursive(child);
            }

        fileOrDirectory.delete();
    }

    /**
     * Scans the asset root for names of the form build-<digits>…, such as build-42.zip. If several
     * match, the last one in list order wins. With no match, or on an IOException, the empty
     * string is returned.
     */
    public String findBundlePath() {
        final AssetManager assetManager = context.getAssets();
        String[] files;
        String ret = "";
        try {
            files = assetManager.list("");
            for (String f : files) {
                if (f.matches("^build-[0-9]+(.*)")) {
                    ret = f;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return ret;
    }


    /**
     * Streams an asset to a file in 1 KB chunks, overwriting any existing file. Failures are
     * logged rather than thrown, and the finally block closes both streams.
     */
    public void copyFileFromAssets(String assetsFilePath,String targetFileFullPath) {
        System.out.println("Copy " + assetsFilePath + " to " + targetFileFullPath);
        final AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        int length = -1;
        byte[] buffer = new byte[1024];
        try {
            inputStream = assetManager.open(assetsFilePath);
            File targetFile = new File(targetFileFullPath);
            fileOutputStream = new FileOutputStream(targetFile);
            while((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer,0,length);
            }

            fileOutputStream.flush();
        }
        catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        finally {
            try {
                if (inputStream != null) inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Inflates a gzip body and joins its lines with a newline before each one, so "a\nb" comes out
     * as "\na\nb".
     */
    private String gzipBytesToString(byte[] compressed) throws IOException {
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis));
        String outStr = "";
        String line;
        while ((line=bf.readLine())!=null) {
            outStr += "\n" + line;
        }
        return outStr;
    }

    /**
     * Asks the backend for one tile. The 404 set here stays unless the backend answers exactly
     * 200. An IOException or a missing body, which raises NullPointerException, also leaves the
     * 404 in place.
     */
    private Response getRemoteTile(String x, String y, String z) {
        String url = "https://jallatec.com/api/v1/navTile?z="+ z + "&x="+x+"&y="+y;
        Response response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404 Not Found");
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        try {
            okhttp3.Response r = client.newCall(request).execute();
            byte[] responsebytes = r.body().bytes();
            if (r.code() == 200) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responsebytes);

                // The CORS header is added only to a successful download.
                response = newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/x-protobuf", inputStream, responsebytes.length);
                response.addHeader("Access-Control-Allow-Origin", "*");
            }
        }
        catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return response;
    }
}
