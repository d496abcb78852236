/*
 * Shows one web page under a title bar with a close button. Callers pass the title and URL as
 * intent extras keyed by the companion constants. Views are looked up lazily, the back key walks
 * the WebView history before closing, and the WebView is destroyed along with the activity.
 */
package com.taptap.payment.checkout.page.checkout

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.taptap.payment.checkout.R

class PaymentWebViewActivity : Activity() {
    companion object {
        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }

    /**
     * These lookups are first read after setContentView in onCreate, so they find the inflated
     * views.
     */
    private val closeView by lazy { this.findViewById<ImageView>(R.id.close) }
    private val titleView by lazy { this.findViewById<TextView>(R.id.title) }
    private val webView by lazy { this.findViewById<WebView>(R.id.web_view) }
    /**
     * Only onCreate reads these on the main thread, so the lazy values skip synchronization.
     */
    private val intentTitle by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(INTENT_PARAMS_TITLE) }
    private val url by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(INTENT_PARAMS_URL) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null)
        setContentView(contentView)
        closeView.setOnClickListener { finish() }
        titleView.text = intentTitle;
        // A missing or empty URL leaves the page blank; the fallback to an empty string only
        // satisfies the nullable type.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url ?: "")
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Transparent, so the layout background shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The default back handling, which closes the activity, runs only when the page has no
        // history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();//返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
