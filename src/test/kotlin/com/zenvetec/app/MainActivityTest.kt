/*
 * Drives MainActivity under Robolectric and checks it from outside. It checks which URL the
 * WebView loads and which bridge objects it registers. It also checks how its WebViewClient and
 * WebChromeClient answer load errors, links, downloads and location prompts, and how the error
 * screen's buttons change the server address. The top-level helpers find views by their position
 * in MainActivity's layout and feed the clients hand-made requests and errors, so each test builds
 * an activity with start() before using them.
 */
package com.zenvetec.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The app's screens, as MainActivity builds them: the WebView, then the error screen. */
val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
/**
 * These read children 0 and 1 of root, so a change to the order in which MainActivity adds its
 * views breaks every helper built on them.
 */
val MainActivity.web get() = root.getChildAt(0) as WebView
val MainActivity.problem get() = root.getChildAt(1) as ViewGroup

/**
 * setup() takes the activity through create, start and resume, so the first page load has already
 * been asked for when this returns. Each call builds a new activity, which is how the tests check
 * what a restart reads from the saved preferences.
 */
fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Only the URL and the main-frame flag vary; the clients always get a plain GET with a gesture and
 * no redirect.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The page fails to load, as the WebView reports it. */
fun fail(act: MainActivity, mainFrame: Boolean = true) =
    shadowOf(act.web).webViewClient.onReceivedError(act.web, request("https://hub.example/app", mainFrame),
        object : WebResourceError() {
            override fun getErrorCode() = -2
            // This description is what the error screen prints after its first line, as the
            // error-screen test checks.
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Child 2 of the error screen is the row of buttons; this picks the first child whose text
    // equals label, and it throws NoSuchElementException when none does.
    private fun button(act: MainActivity, label: String) =
        (act.problem.getChildAt(2) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }
            .first { (it as? TextView)?.text == label }

    // Opens the server dialog the way a person would: a main-frame failure first, so the error
    // screen and its Server address button are up, then the typed text and the chosen dialog
    // button.
    private fun askServer(act: MainActivity, typed: String, which: Int) {
        fail(act)
        button(act, "Server address").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(typed)
        dialog.getButton(which).performClick()
        // Runs what the click posted to the main looper, such as a new page load, before the
        // caller reads lastLoadedUrl.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun opensTheServersAppWithBothBridges() {
        val act = start()
        assertEquals("https://hub.example/app", shadowOf(act.web).lastLoadedUrl)
        assertTrue(shadowOf(act.web).getJavascriptInterface("ZenvetecApp") is Scanner.Bridge)
        assertTrue(shadowOf(act.web).getJavascriptInterface("ZenvetecPair") is Pairing.Bridge)
        // commit() writes at once, so the activity built next reads hub2 and loads it with /app
        // appended.
        act.getSharedPreferences("zenvetec", 0).edit().putString("server", "https://hub2.example").commit()
        assertEquals("https://hub2.example/app", shadowOf(start().web).lastLoadedUrl)
    }

    @Test fun serverAddressIsSavedKeptAndForgotten() {
        val act = start()
        askServer(act, "  ", AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://hub.example/app", shadowOf(act.web).lastLoadedUrl)
        askServer(act, "hub2.example", AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://hub2.example/app", shadowOf(act.web).lastLoadedUrl)
        assertEquals("https://hub2.example/app", shadowOf(start().web).lastLoadedUrl)
        askServer(act, "hub3.example", AlertDialog.BUTTON_NEGATIVE)
        assertEquals("https://hub2.example/app", shadowOf(start().web).lastLoadedUrl)
        askServer(act, "hub3.example", AlertDialog.BUTTON_NEUTRAL)
        assertEquals("https://hub.example/app", shadowOf(act.web).lastLoadedUrl)
        assertEquals("https://hub.example/app", shadowOf(start().web).lastLoadedUrl)
    }

    @Test fun errorScreenShowsMainFrameFailuresAndTriesAgain() {
        val act = start()
        // Only main-frame failures show the screen; a failed subframe resource leaves it hidden.
        fail(act, mainFrame = false)
        assertEquals(View.GONE, act.problem.visibility)
        fail(act)
        assertEquals(View.VISIBLE, act.problem.visibility)
        // The message names the server without /app, then a blank line, then the WebView's error
        // description.
        assertEquals("Can't reach Zenvetec at https://hub.example\n\nnet::ERR_NAME_NOT_RESOLVED",
            (act.problem.getChildAt(1) as TextView).text.toString())
        // Try again loads the app's start URL rather than the page last loaded, which is why
        // another page is loaded first.
        act.web.loadUrl("https://hub.example/app/rooms")
        button(act, "Try again").performClick()
        assertEquals(View.GONE, act.problem.visibility)
        assertEquals("https://hub.example/app", shadowOf(act.web).lastLoadedUrl)
    }

    @Test fun linksAndDownloadsLeaveOnlyForOtherSitesAndApks() {
        val act = start()
        val client = shadowOf(act.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(act.web, request("https://hub.example/app/rooms")))
        // nextStartedActivity takes intents off Robolectric's queue, so null here shows the in-app
        // link started nothing, and each later check sees only its own intent.
        assertNull(shadowOf(act).nextStartedActivity)
        // Another host, and an .apk even on the server's own host, both go to ACTION_VIEW with the
        // URL unchanged and return true so the WebView does not load them itself.
        for (url in listOf("https://other.example/", "https://hub.example/files/zenvetec.apk")) {
            assertTrue(client.shouldOverrideUrlLoading(act.web, request(url)))
            val sent = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action); assertEquals(url, sent.dataString)
        }
        // A download is handed to an activity with its URL as the data.
        shadowOf(act.web).downloadListener.onDownloadStart("https://hub.example/report.pdf", "", "", "application/pdf", 10)
        assertEquals("https://hub.example/report.pdf", shadowOf(act).nextStartedActivity.dataString)
        // With history present, Back goes back once in the WebView and keeps the activity open.
        shadowOf(act.web).setCanGoBack(true)
        @Suppress("DEPRECATION") act.onBackPressed()
        assertEquals(1, shadowOf(act.web).goBackInvocations)
        assertFalse(act.isFinishing)
    }

    @Test fun locationOnlyForTheServerAndAsTheOsAnswers() {
        val act = start()
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val chrome = shadowOf(act.web).webChromeClient
        // Another origin is refused at once. The server's origin triggers a runtime request led by
        // ACCESS_FINE_LOCATION, and the denial reaches the callback as false.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://hub.example", callback)
        val asked = shadowOf(act).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_DENIED })
        // Once the OS holds the permission, the server's next prompt is allowed without another
        // denial.
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt("https://hub.example", callback)
        assertEquals(listOf("https://other.example" to false, "https://hub.example" to false, "https://hub.example" to true), answers)
    }
}
