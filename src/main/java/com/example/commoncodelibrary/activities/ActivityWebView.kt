package com.example.commoncodelibrary.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import evtavik.com.pctomobiletransfer.R

/** Shows the page in the extra "links" inside the app, under a toolbar titled with the extra "title". */
open class ActivityWebView : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = pageTitle()
        toolbar.setNavigationOnClickListener { finish() }

        val webView: WebView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // Links followed on the page stay in this view instead of opening a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(pageUrl())
    }

    protected open fun pageTitle(): String = intent.getStringExtra("title") ?: ""

    protected open fun pageUrl(): String = intent.getStringExtra("links") ?: ""
}
