/*
 * Shows one web page, taken from the launching intent, in a full-screen WebView under a toolbar
 * whose title also comes from the intent. onCreate reads both extras before initWebView loads the
 * URL. The activity forwards its resume and pause calls to the WebView and sends a user agent
 * built from the app's version name.
 */
package com.base.views.activities

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.base.R
import com.base.utilities.LanguageUtil

import timber.log.Timber

class WebViewActivity : BaseActivity(), View.OnClickListener {

  private var webViewURL: String? = null
  /**
   * Intent extra keys; callers must use these exact strings for the URL and title to be read.
   */
  private val INTENT_OPEN_URL_IN_WEB_VIEW = "openInWebView"
  private val INTENT_TITLE_IN_WEB_VIEW = "titleInWebView"
  private var title: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.layout_webview)

    findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this@WebViewActivity)

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_back)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
    }

    // Missing extras leave the URL and title null, so the toolbar shows no text.
    if (intent.getStringExtra(INTENT_OPEN_URL_IN_WEB_VIEW) != null) {
      webViewURL = intent.getStringExtra(INTENT_OPEN_URL_IN_WEB_VIEW)
    }

    if (intent.getStringExtra(INTENT_TITLE_IN_WEB_VIEW) != null) {
      title = intent.getStringExtra(INTENT_TITLE_IN_WEB_VIEW)
    }

    val toolbarTitleTV = findViewById<TextView>(R.id.toolbar_title)
    toolbarTitleTV.text = title

    initWebView()
  }

  override fun loadInitialData() {}

  override fun onResume() {
    super.onResume()
    // Full-screen is applied again on every resume, not just once at creation.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    // Forwarding the lifecycle lets the WebView pause and resume its own processing together with
    // the activity.
    findViewById<WebView>(R.id.webview).onResume()
  }

  override fun onPause() {
    super.onPause()
    this.findViewById<WebView>(R.id.webview).onPause()
  }

  private fun initWebView() {
    findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

    findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()

    // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it to
    // another app.
    findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
      }

      override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
        // Routes the request-based error callback into the older signature, so both error paths
        // end in one handler.
        onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
      }

      override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
      }
    }

    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      this.findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    // If the package lookup fails, the exception is only logged and versionName stays null.
    var versionName: String? = null
    try {
      versionName = packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
      Timber.d(e)
    }

    // For example, version name 2.3 gives the user agent "android-2.3".
    findViewById<WebView>(R.id.webview).settings.userAgentString = "android-" + versionName!!

    findViewById<WebView>(R.id.webview).loadUrl(webViewURL)
  }

  override fun onClick(v: View) {
    // Only the toolbar back row is registered with this listener.
    if (v.id == R.id.toolbar_arrow_back) onBackPressed()
  }

}
