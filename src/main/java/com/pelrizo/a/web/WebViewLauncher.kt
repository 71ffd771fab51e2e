/*
 * open hands the URL as the "url" extra to WebViewActivity, which shows it full-screen in a
 * WebView.
 */
package com.pelrizo.a.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

object WebViewLauncher {
    fun open(activity: Activity, url: String) {
        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra("url", url))
    }
}

/** An in-app page that loads the URL it is given. */
class WebViewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // With a WebViewClient set, links load in this WebView rather than opening in a browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Without the url extra this throws, so start the screen through open.
        webView.loadUrl(intent.getStringExtra("url")!!)
    }
}
