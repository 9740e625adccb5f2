/*
 * Hosts a WebView that loads a web app from localhost port 3123 and exposes a NativeBridge object
 * to its JavaScript as Android. Setup in onCreate runs in a fixed order: web view, purchase
 * manager, bridge, sign-in client, cursor window size, then the launch intent. onNewIntent reuses
 * the same handleIntentData routing for later links and files. Public methods start and stop
 * LocationService, open app settings and begin Google sign-in, and permission, sign-in and pause
 * results go back through the bridge. isTracking is the shared flag that stops start and stop from
 * repeating.
 */
package com.jallatec.seadrive

import android.Manifest.permission
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.database.CursorWindow
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class MainActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView

    /**
     * Public and nullable. Every use goes through ?. except registration in onCreate and the
     * sign-in failure path, so calls made before onCreate assigns it do nothing.
     */
    var nativeBridge: NativeBridge? = null
    private lateinit var purchaseManager: PurchaseManager
    /**
     * Set only after all permissions pass and cleared in stopTracking, so repeated start or stop
     * calls return without sending a second service intent.
     */
    private var isTracking = false;
    /**
     * Request code sent with the permission prompt; onRequestPermissionsResult does not compare
     * against it.
     */
    private val locationPermissionCode = 2

    private lateinit var mGoogleSignInClient: GoogleSignInClient

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        if (intent?.data != null) {
            (intent?.data)?.let { handleIntentData(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The launch intent's data is handled at the end of setup, once the bridge exists.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        WebView.setWebContentsDebuggingEnabled(false)

        myWebView = findViewById(R.id.web_view)
        myWebView.settings.apply {
            // Must be on for the page to call the Android interface and for the injected marker
            // function to run.
            javaScriptEnabled = true;
        }

        // Created first because the bridge constructor takes it.
        purchaseManager = PurchaseManager(this, myWebView);
        nativeBridge = NativeBridge(this, myWebView, this, purchaseManager)

        myWebView.webViewClient = object : WebViewClient() {
            // Runs after every finished page load, including loads started by handleIntentData, so
            // the marker function is redefined on each page.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                myWebView.evaluateJavascript("window.seaDriveIsNative = function() {return true}", null) // Allow JS to know we are in native mode
            }
        }
        // Registered before the first loadUrl; objects added this way are visible as
        // window.Android to pages loaded afterwards.
        myWebView.addJavascriptInterface(nativeBridge!!, "Android")
        myWebView.loadUrl("http://localhost:3123")

        // Asking for an ID token and email fills account.idToken and account.email in
        // handleSignInResult; otherwise those reach the bridge as empty strings.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Perform custom settings on the CursorWindow class
        try {
            // Reflection on a private static field. If the field is missing or inaccessible, the
            // catch prints the trace and setup continues with the default window size.
            @SuppressLint("SoonBlockedPrivateApi") val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.isAccessible = true
            // 50 * 1024 * 1024 = 52,428,800 bytes per cursor window.
            val cursorWindowSizeInBytes = 50 * 1024 * 1024 // 50MB
            field[null] = cursorWindowSizeInBytes
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Handle intent importing data
        if (intent?.data != null) {
            (intent?.data)?.let { handleIntentData(it) }
        }
    }

    fun handleIntentData(uri: Uri) {
        println(uri.toString().contains("app.harbor.example"))
        println(uri)

        // App link: shared content or a page of the web app
        val linkHost = uri.host?.lowercase()
        // Scheme and host are compared ignoring case, and a null host never matches.
        val isAppLink = (uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)) &&
            (linkHost == "app.harbor.example" || linkHost == "app-qa.harbor.example")
        if (isAppLink) {
            val linkPath = uri.path
            val linkQuery = uri.query
            println("Link path: $linkPath, and query: $linkQuery")
            // Matched against the whole URI string, so /share anywhere in the path or query
            // selects this branch.
            if (uri.toString().contains("/share")) {
                val markId = uri.getQueryParameter("id")
                if (markId != null) {
                    this.nativeBridge?.sharedContent(markId)
                }
                // A share can carry both an id and a location. Each is sent on its own when
                // present, and a missing lat or long skips the location call.
                if (uri.toString().contains("long=")) {
                    // This is a location-based share.
                    val lat = uri.getQueryParameter("lat")
                    val long = uri.getQueryParameter("long")
                    if (lat != null && long != null) {
                        this.nativeBridge?.sharedLocation(lat, long)
                    }
                }
            } else {
                // Keeps the link's path and query but swaps scheme and host for the local server,
                // so the web app navigates in place.
                myWebView.loadUrl("http://localhost:3123$linkPath" + if (linkQuery != null) "?$linkQuery" else "")
            }
        } else {
            // Anything else is treated as a GPX file to import
            println("Importing GPX $uri")
            // Any URI that is not a matching link, whatever its scheme, is passed here with the
            // content resolver used to read it.
            this.nativeBridge?.importGpx(this.contentResolver, uri)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun openAppSystemSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        startActivity(intent)
    }

    // Function to check and request permission.
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun checkMultiplePermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    @SuppressLint("InlinedApi")
    fun startTracking() {
        val permissionsToRequest = mutableListOf<String>()

        permissionsToRequest.add(permission.ACCESS_FINE_LOCATION)
        permissionsToRequest.add(permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) {
            permissionsToRequest.add(permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= 34) {
            permissionsToRequest.add(permission.FOREGROUND_SERVICE_LOCATION)
        }

        if (!checkMultiplePermissions(permissionsToRequest.toTypedArray())) {
            ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), locationPermissionCode) // Will refire this when we gain permission
            return
        }

        // Checked after the permission step, so a prompt that is still pending or denied never
        // sets the flag.
        if (isTracking) {
            return
        }

        isTracking = true
        val intent = Intent(applicationContext, LocationService::class.java)
        intent.action = "ACTION_START"
        startService(intent)

        // The window flag change is posted to the UI thread, so callers on other threads can use
        // this method. The screen stays on until stopTracking clears the flag.
        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Mirrors startTracking: does nothing unless tracking, then sends ACTION_STOP through
     * startService and clears keep-screen-on.
     */
    fun stopTracking() {
        if (!isTracking) {
            return
        }
        isTracking = false
        val intent = Intent(applicationContext, LocationService::class.java)
        intent.action = "ACTION_STOP"
        startService(intent)

        runOnUiThread {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Runs for any request code. The result arrays are not read; the current permission state is
     * queried instead.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    override fun onRequestPermissionsResult(
                requestCode: Int, permissions: Array<out String>,
                grantResults: IntArray
            ) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
                // Only fine location and, on API 33+ where it exists, notifications are rechecked
                // here. On success, startTracking repeats its own full permission check.
                if (checkMultiplePermissions(
                        listOfNotNull(
                            permission.ACCESS_FINE_LOCATION,
                            if (Build.VERSION.SDK_INT >= 33) permission.POST_NOTIFICATIONS else null,
                        ).toTypedArray()
                    )
                ) {
                    println("Granted permission for background location")
                    startTracking()
                } else {
                    println("Denied permission for background location")
                    nativeBridge?.sendLocationPermissionError()
                }
            }

    override fun onPause() {
        println("MainActivity onPause trigger requestPersistence")
        // Asked on every pause, before the superclass handling.
        this.nativeBridge?.requestPersistence()
        super.onPause()
    }

    fun signInGoogle() {
        val signInIntent: Intent = mGoogleSignInClient.getSignInIntent()
        // The result comes back through onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch.
            val account = completedTask.getResult(ApiException::class.java)
            // A null account or null field becomes an empty string, so sendGoogleAuth always gets
            // four non-null values.
            val id = account?.id ?: ""
            val displayName = account?.displayName ?: ""
            val email = account?.email ?: ""
            val idToken = account?.idToken ?: ""

            // Signed in successfully, show authenticated UI.
            this.nativeBridge?.sendGoogleAuth(id, idToken, displayName, email)
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.e("failed code=", e.statusCode.toString())
            nativeBridge!!.sendGoogleAuthFailed()
        }
    }

    companion object {
        // Google Signin activity request code
        const val RC_SIGN_IN: Int = 9001
    }
}
