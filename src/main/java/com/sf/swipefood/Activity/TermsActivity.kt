/*
 * Loads the terms page into a WebView from the address held in appSettings.paramab. onCreate
 * parses the adset extra and calls loadTerms. If the device is online and collectRiskData passes,
 * loadTerms shows the loader, enables JavaScript, attaches TermsWebViewClient and loads the page;
 * if paramab is null or empty, it shows the empty view instead. The client hides the loader when a
 * page finishes and switches to the empty view on load errors. With no connection, a snackbar
 * offers a retry.
 */
package com.sf.swipefood.Activity

import android.annotation.TargetApi
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.sf.swipefood.Connection.Model.DataArDetails
import com.sf.swipefood.R

import app.security.SecurityHelper

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_terms.*

class TermsActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var gson: Gson

    private lateinit var appUtils: SecurityHelper
    private lateinit var appSettings: DataArDetails

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)

        appUtils = SecurityHelper()
        gson = Gson()
        // The adset extra is required; paramab from it is the only setting read.
        appSettings = gson.fromJson(intent.getStringExtra("adset"), DataArDetails::class.java)
        loadTerms()
        ibBack.setOnClickListener(this)
    }

    private fun loadTerms() {
        // Resets both views first, so when collectRiskData returns false nothing is loaded and the
        // screen stays blank with no message.
        hideLoader()
        if (appUtils.isNetworkConnected(this)) {
            if (appUtils.collectRiskData(this, null)) {
                if (rlLoader != null) {
                    rlLoader.visibility = View.VISIBLE
                }
                if (lvEmptyView != null) {
                    lvEmptyView.visibility = View.GONE
                }
                val webSettings = wvTerms.settings
                // JavaScript is enabled for every page loaded here, including pages reached
                // through links.
                webSettings.javaScriptEnabled = true
                webSettings.loadsImagesAutomatically = true

                // The client is attached before loadUrl so this load's finish and error callbacks
                // reach it.
                wvTerms.webViewClient = TermsWebViewClient()
                if (!appSettings.paramab.isNullOrEmpty()) {
                    wvTerms.loadUrl(appSettings.paramab!!)
                    wvTerms.requestFocus()
                } else {
                    showEmptyView()
                }
            }
        } else {
            // Offline, RETRY calls loadTerms again, which checks connectivity again before
            // loading.
            val snackbar: Snackbar =
                Snackbar.make(rlTerms, getString(R.string.internet_error), Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RETRY") {
                loadTerms()
            }
            snackbar.setActionTextColor(Color.RED)
            val snackbarView: View = snackbar.view
            val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView
            textView.setTextColor(Color.YELLOW)
            snackbar.show()
        }
    }

    override fun onClick(view: View) {
        when {
            view.id == R.id.ibBack -> {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    internal inner class TermsWebViewClient : WebViewClient() {
        // Only the loader is hidden, so an empty view shown for a failed load stays.
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (rlLoader != null) {
                rlLoader.visibility = View.GONE
            }
        }

        /**
         * The older error callback toasts the description and then swaps to the empty view.
         */
        @Suppress("DEPRECATION")
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            Toast.makeText(this@TermsActivity, description, Toast.LENGTH_SHORT).show()

            hideLoader()
            showEmptyView()
        }

        /**
         * On API 23 and up this variant shows the empty view without a toast.
         */
        @TargetApi(android.os.Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            hideLoader()
            showEmptyView()
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Keep navigation inside this WebView
            view.loadUrl(url)
            // Returning true means the WebView does not handle the URL itself, so the loadUrl
            // above is what keeps every link inside this view.
            return true
        }
    }

    private fun hideLoader() {
        if (rlLoader != null) {
            rlLoader.visibility = View.GONE
        }
        if (lvEmptyView != null) {
            lvEmptyView.visibility = View.GONE
        }
    }

    // Also used when paramab is missing, so a blank address and a failed load look the same.
    private fun showEmptyView() {
        if (rlLoader != null) {
            rlLoader.visibility = View.GONE
        }
        if (lvEmptyView != null) {
            lvEmptyView.visibility = View.VISIBLE
        }
    }
}
