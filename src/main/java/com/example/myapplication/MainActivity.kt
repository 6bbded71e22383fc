/*
 * Hosts a JavaScript-enabled WebView that loads the page named by the web_url string resource and
 * exposes an AndroidBridge with its own PrinterManager to that page as the global Android. On
 * Android 12 and later it first asks for Bluetooth connect permission.
 */
package com.example.myapplication

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request does not block, so the page loads whether or not the user grants it.
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // This is registered before loadUrl so the page's scripts can find the object from their
        // first run.
        webView.addJavascriptInterface(AndroidBridge(this, PrinterManager(this)), "Android")
        setContentView(webView)
        webView.loadUrl(getString(R.string.web_url))
    }
}
