/*
 * Shows the HTML held in AppCore.currentContent in a web view, wrapped in a styled header and a
 * footer that carries the app version. AppCore.currentContentTitle, when set, becomes the bar
 * title. Both values are read once in onCreate, so they must be in AppCore before this screen
 * starts.
 */
package io.jalvibex.proximity.activity

import android.os.Bundle
import android.widget.TextView

import io.jalvibex.proximity.BuildConfig
import io.jalvibex.proximity.R
import io.jalvibex.proximity.core.AppCore
import io.jalvibex.proximity.utils.FixedWebView

class ConfigDetailActivity : SuperActivity() {

    // data
    val TAG: String = "ConfigDetailActivity"
    private var currentTitle : String? = null
    private var currentContent : String? = null

    /**
     * Opens the document, sets the body and footer styles, and opens the content div that FOOTER
     * closes.
     */
    val HEADER = "<html><head><style>body{font-family:Avenir-Book; font-size:17px; margin:20px; background-color:#FFFFFF; color:#06214D; } footer {\n" +
            "  text-align: center;\n" +
            "  padding: 10px;\n" +
            "  font-size:12px;\n" +
            "  color: #a4a4a4;\n" +
            "}</style><head><body><div id='content'>"
    /**
     * The word "build" here is a placeholder replaced in onCreate.
     */
    var FOOTER : String = "</div><footer>build</footer></body></html>"

    // widgets
    private lateinit var webView : FixedWebView
    private lateinit var textTitleNavBar : TextView

    // -----------------------
    // Methods Overrides
    // -----------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_detail)
        addBackNavigationButton(null)

        currentContent = AppCore.currentContent
        currentTitle = AppCore.currentContentTitle

        textTitleNavBar = findViewById(R.id.nav_top_bar_text_title)

        webView = findViewById(R.id.config_detail_webview)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        // With VERSION_NAME "2.1" and VERSION_CODE 40 the footer reads "version 2.1 (build p40)".
        FOOTER = FOOTER.replace("build", "version " + BuildConfig.VERSION_NAME + " (build p" + BuildConfig.VERSION_CODE + ")")

        if (!currentContent.isNullOrEmpty()) {
            val allContent = HEADER + currentContent + FOOTER
            webView.loadDataWithBaseURL(null, allContent, "text/html; charset=utf-8", "UTF-8", null)
        } else {
            // Used when the content is null or empty, so the page still shows the header, a
            // message and the version footer.
            val baseContent = "$HEADER No Content $FOOTER"
            webView.loadDataWithBaseURL(null, baseContent,"text/html; charset=utf-8", "UTF-8", null)
        }

        // "Details" is the default title, replaced below when a stored title exists.
        textTitleNavBar.text = "Details"
        if (!currentTitle.isNullOrEmpty()) {
            textTitleNavBar.text = currentTitle
        }

        setupMultiLanguage()
    }

    // -----------------------
    // Setup Methods
    // -----------------------

    fun setupMultiLanguage() {
        AppCore.translationAPI?.let {
            // Runs after the title is set, so it works on either the stored title or "Details".
            it.translateTextView(textTitleNavBar)
        }
    }
}
