/*
 * Hosts the app as one full-screen WebView that loads the configured server's /app page, with a
 * native error screen laid over it when a main-frame load fails. The server address comes from
 * private preferences and is read again on every access, so isServer, URL filtering and open all
 * follow a saved change at once. Navigation stays inside the WebView only for the server's own
 * origin and path prefix, while other links and downloads go to external apps. Geolocation prompts
 * from the server are answered after the OS permission dialog through pendingGeo, and a second
 * permission flow reports its result to the page by script.
 */
package com.zenvetec.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** The whole app: a single full-screen WebView onto <server>/app. */
@SuppressLint("SetJavaScriptEnabled")
class MainActivity : Activity() {
    private val prefs: SharedPreferences by lazy { getSharedPreferences("zenvetec", MODE_PRIVATE) }

    private val pairing by lazy { Pairing(this) }
    /**
     * Read on every access rather than cached, so an address saved in askServer applies on the
     * next open without recreating the activity; the default address is used when no preference is
     * stored.
     */
    private val server: String
        get() = (prefs.getString("server", null) ?: "https://hub.example").trimEnd(*charArrayOf())

    private lateinit var web: WebView
    private lateinit var problem: LinearLayout
    private lateinit var problemText: TextView

    // Pending geolocation callback while the OS permission dialog is up.
    private var pendingGeo: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // Converts dp to pixels, truncating; at density 2.75, dp(24) gives 66.
        val dp = { v: Int -> (v * density).toInt() }

        val root = FrameLayout(this).apply { setBackgroundColor(NAVY) }
        // Keep session cookies across launches.
        CookieManager.getInstance().setAcceptCookie(true)

        web = WebView(this).apply {
            setBackgroundColor(NAVY)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                // Appends an app marker to the stock user agent, so every request from this
                // WebView carries it.
                userAgentString += " ZenvetecApp/0.3.1"
                setGeolocationEnabled(true)
            }
            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                    // Only our own server may use native GPS.
                    val mine = isServer(Uri.parse(origin.trimEnd(*charArrayOf())))
                    // Other origins are refused and the decision is not retained (last argument
                    // false), so the page is asked again on its next request.
                    if (!mine) { callback.invoke(origin, false, false); return }
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false); return
                    }
                    // Keeps the WebView callback until onRequestPermissionsResult answers with
                    // REQ_GEO; both fine and coarse location are requested.
                    pendingGeo = { granted -> callback.invoke(origin, granted, false) }
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQ_GEO)
                }
            }
            // Downloads are handed to the OS.
            setDownloadListener { url, _, _, _, _ ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
            // The Scanner's sink hops to the UI thread because evaluateJavascript must run there,
            // while JavaScript bridge methods are called on a background thread.
            addJavascriptInterface(Scanner(this@MainActivity) { js ->
                runOnUiThread { web.evaluateJavascript(js, null) }
            }.Bridge(), "ZenvetecApp")
            addJavascriptInterface(pairing.Bridge(), "ZenvetecPair")

            webViewClient = object : WebViewClient() {
                // Only the server's own pages load inside the WebView; anything
                // else, and any .apk link, is handed to the OS.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url
                    if (isServer(url) && url.toString().startsWith(server) && !url.path.orEmpty().endsWith(".apk")) return false
                    // runCatching swallows the failure when no app handles the link; returning
                    // true cancels the WebView load either way.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
                    return true
                }
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only main-frame failures, and not while pairing asks for quiet.
                    if (request.isForMainFrame && !pairing.quiet)
                        // Subresource failures are ignored so a missing image or script never
                        // covers a page that did load.
                        showProblem("Can't reach Zenvetec at $server\n\n${error.description}")
                }
                override fun onPageFinished(view: WebView, url: String) {
                    // Writes cookies to storage after each page so the session survives the
                    // process being killed.
                    CookieManager.getInstance().flush()
                }
            }
        }

        // Error page (shown when the server is unreachable).
        problemText = TextView(this).apply {
            setTextColor(Color.parseColor("#D6E2F0")); textSize = 15f; setLineSpacing(0f, 1.2f)
        }
        problem = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(NAVY)
            // Hidden until showProblem; open hides it again before reloading.
            visibility = View.GONE
            addView(TextView(this@MainActivity).apply {
                text = "Zenvetec"; setTextColor(Color.WHITE); textSize = 22f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setPadding(0, 0, 0, dp(10))
            })
            addView(problemText)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, dp(18), 0, 0)
                addView(pill("Try again", true) { open() })
                // Fixed 10dp spacer between the two buttons.
                addView(View(this@MainActivity), LinearLayout.LayoutParams(dp(10), 1))
                addView(pill("Server address", false) { askServer() })
            })
        }

        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Added after the WebView, so when visible it draws on top of it within the FrameLayout.
        root.addView(problem, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        root.setOnApplyWindowInsetsListener { v, insets ->
            // Pad the content around the system bars and the display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and later the padding covers both system bars and the display cutout;
                // older releases fall back to the deprecated system-window insets.
                val b = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                v.setPadding(b.left, b.top, b.right, b.bottom)
                insets
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                insets
            }
        }

        // After recreation the WebView page and back stack come from the bundle written in
        // onSaveInstanceState instead of reloading /app.
        if (savedInstanceState != null) web.restoreState(savedInstanceState)
        else open()
    }

    // Rounded filled or outlined button for the error screen.
    private fun pill(label: String, filled: Boolean, onClick: () -> Unit): Button = Button(this).apply {
        // A null stateListAnimator removes the default press elevation animation from the flat
        // pill.
        text = label; isAllCaps = false; textSize = 15f; stateListAnimator = null
        setTextColor(if (filled) Color.WHITE else Color.parseColor("#8CCBFF"))
        val dp = resources.displayMetrics.density
        setPadding((18 * dp).toInt(), (10 * dp).toInt(), (18 * dp).toInt(), (10 * dp).toInt())
        background = GradientDrawable().apply {
            cornerRadius = 10 * dp
            if (filled) setColor(Color.parseColor("#1E88E5"))
            else { setColor(Color.TRANSPARENT); setStroke((1 * dp).toInt(), Color.parseColor("#8CCBFF")) }
        }
        setOnClickListener { onClick() }
    }

    /**
     * Hides the error screen before loading so a retry shows the WebView; a new main-frame failure
     * brings the screen back through onReceivedError.
     */
    private fun open() { problem.visibility = View.GONE; web.loadUrl("$server/app") }

    // True when the URL has the same scheme, host and port as the configured server.
    private fun isServer(u: Uri): Boolean {
        val s = Uri.parse(server)
        fun port(x: Uri) = if (x.port != -1) x.port else if (x.scheme.equals("http", true)) 80 else 443
        // A URI without a host, such as a mailto: link, never matches.
        return u.scheme.equals(s.scheme, true) && u.host != null &&
            u.host.equals(s.host, true) && port(u) == port(s)
    }

    private fun showProblem(msg: String) {
        problemText.text = msg
        problem.visibility = View.VISIBLE
    }

    private fun askServer() {
        val input = EditText(this).apply {
            setText(server); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle("Zenvetec server")
            .setMessage("The address of your Zenvetec server, e.g. https://hub.example")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                var v = input.text.toString().trim().trimEnd(*charArrayOf())
                if (v.isNotEmpty() && !v.startsWith("http://") && !v.startsWith("https://")) v = "https://$v"
                if (v.isNotEmpty() && Uri.parse(v).host != null) {
                    prefs.edit().putString("server", v).apply(); open()
                }
            }
            .setNeutralButton("Default") { _, _ -> prefs.edit().remove("server").apply(); open() }
            .setNegativeButton("Cancel", null).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_GEO) {
            // Either fine or coarse being granted counts as allowed; an empty result from a
            // cancelled dialog denies.
            val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
            // Clearing the slot keeps a repeated result from invoking the same WebView callback
            // twice.
            pendingGeo?.invoke(granted); pendingGeo = null
        } else if (requestCode == OrientPair.REQ_PERM) {
            // Reports the location permission outcome back to the page.
            val fine = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
            // Requires every requested permission to be granted; an empty array from an
            // interrupted request reports false.
            val ok = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                     && (fine < 0 || grantResults[fine] == PackageManager.PERMISSION_GRANTED)
            // Calls the page hook only if the page defines it, passing true or false.
            web.evaluateJavascript("window.onZenvetecPerm&&onZenvetecPerm($ok)", null)
        }
    }

    /**
     * Stores WebView history in the bundle so onCreate can restore it.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // While the error screen is showing, or with no history, Back falls through to the
        // default, which finishes the activity.
        if (problem.visibility == View.GONE && web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /**
     * Flushes cookies when the activity leaves the foreground, in addition to the flush after each
     * page load.
     */
    override fun onPause() { super.onPause(); CookieManager.getInstance().flush() }

    companion object {
        // Background of the main view and the error screen.
        private val NAVY = Color.parseColor("#0B1F3A")
        /**
         * Request code matched in onRequestPermissionsResult to answer the pending geolocation
         * prompt.
         */
        private const val REQ_GEO = 4711
    }
}
