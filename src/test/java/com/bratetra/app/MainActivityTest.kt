/*
 * Shared helpers build WebResourceRequest objects, switch the active network's internet capability
 * and advance the main looper; CachingTest uses them too. The tests drive the bottom bar, the back
 * key, pull-to-refresh and WebViewClient callbacks, then check the WebView shadow's last loaded
 * URL, reload and goBack counts, the latest toast and whether the activity is finishing. Each test
 * builds its own activity, so state such as a pending exit press or offline status starts fresh.
 */
package com.bratetra.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** A request as WebView hands it to the WebViewClient. */
fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), mainFrame: Boolean = true) =
    object : WebResourceRequest {
        // Only URL, method, headers and main-frame flag vary; redirect and gesture are always
        // false.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

/** Gives the device's active network internet access, as a connected phone has, or takes it away. */
fun setOnline(activity: MainActivity, online: Boolean = true) {
    // Replaces the active network's capabilities; with online false the set is empty, so the
    // activity treats the device as offline.
    val cm = activity.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Runs main-looper tasks due within the given time; 0 runs only what is already due.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    private val client = shadowOf(webView).webViewClient

    // performClick runs the click listener synchronously, so assertions can follow at once.
    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun startsOnHomePageWithBottomBar() {
        // The home URL has no trailing slash, and later checks compare it exactly.
        assertEquals("https://site.example", shadowOf(webView).lastLoadedUrl)
        for (id in listOf(R.id.btnHomeLayout, R.id.btnZhibinLayout, R.id.btnYiboLayout, R.id.btnExitLayout)) {
            assertNotNull(activity.findViewById<View>(id))
        }
    }

    @Test
    fun bottomBarLoadsPages() {
        // Each of the other two bar buttons loads its own fixed page under /authors/.
        tap(R.id.btnZhibinLayout)
        assertEquals("https://site.example/authors/first/index.html", shadowOf(webView).lastLoadedUrl)
        tap(R.id.btnYiboLayout)
        assertEquals("https://site.example/authors/second/index.html", shadowOf(webView).lastLoadedUrl)
        tap(R.id.btnHomeLayout)
        assertEquals("https://site.example", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun exitNeedsTwoTapsWithinTwoSeconds() {
        tap(R.id.btnExitLayout)
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // 2001 ms is just past the two-second window, so the next tap counts as a first press
        // again.
        idleFor(2001)
        tap(R.id.btnExitLayout)
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)

        // A finished page load clears the pending press, so the tap after it still does not exit
        // and only the following one does.
        client.onPageFinished(webView, "https://site.example")
        tap(R.id.btnExitLayout)
        assertFalse(activity.isFinishing)

        tap(R.id.btnExitLayout)
        assertTrue(activity.isFinishing)
    }

    private fun pressBack() {
        // Both down and up are sent, as a real key press delivers them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backGoesBackThenNeedsTwoPresses() {
        // With history the press goes back once and shows no toast; without it, back follows the
        // same two-press exit as the bar button.
        shadowOf(webView).setCanGoBack(true)
        pressBack()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())

        shadowOf(webView).setCanGoBack(false)
        pressBack()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloadsOnlyOnline() {
        // The listener sits in a private field of SwipeRefreshLayout, so it is read by reflection.
        val listener = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipeRefresh, "mListener")
        swipeRefresh.isRefreshing = true
        listener.onRefresh()
        // The fresh activity is offline, so a refresh toasts, clears the spinner and never
        // reloads.
        assertEquals("当前无网络，无法刷新", ShadowToast.getTextOfLatestToast())
        assertFalse(swipeRefresh.isRefreshing)
        assertEquals(0, shadowOf(webView).reloadInvocations)

        setOnline(activity)
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Robolectric's WebView never scrolls, so the page stays at the top and the gesture is allowed.
        assertNotNull(ReflectionHelpers.getField<Any?>(swipeRefresh, "mChildScrollUpCallback"))
        assertFalse(swipeRefresh.canChildScrollUp())
    }

    @Test
    fun offSiteLinksAreBlocked() {
        // Same-host and subdomain links return false and WebView loads them without a toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://site.example/a.html")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://x.site.example/")))
        assertEquals(0, ShadowToast.shownToastCount())
        // othersite.example ends with the text "site.example" but is still blocked, so matching is
        // by host label, not a plain suffix.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://othersite.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertEquals("不允许访问本网站以外的链接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadErrorsStopSpinnerAndToastForMainFrame() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        swipeRefresh.isRefreshing = true
        // A failed subresource only stops the spinner; a main-frame failure also shows a toast.
        client.onReceivedError(webView, request("https://site.example/a.png", mainFrame = false), error)
        assertFalse(swipeRefresh.isRefreshing)
        assertEquals(0, ShadowToast.shownToastCount())

        swipeRefresh.isRefreshing = true
        client.onReceivedError(webView, request("https://site.example/"), error)
        assertFalse(swipeRefresh.isRefreshing)
        assertEquals("页面加载失败，请检查网络", ShadowToast.getTextOfLatestToast())
    }
}
