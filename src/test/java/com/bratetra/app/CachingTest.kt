/*
 * Runs MainActivity under Robolectric and calls its installed WebViewClient's
 * shouldInterceptRequest directly, while a local HttpServer receives the site's plain-http
 * requests through the JVM proxy properties. The handler reads the mutable status, type and body
 * fields on every request, so a test changes the next reply by assigning them between loads. It
 * records each request's headers in seen for later checks. The last test drives PageCache on its
 * own with a small byte limit, backdated file times and a second instance over the same directory.
 */
package com.bratetra.app

import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/**
 * The offline page cache, driven through the WebViewClient that MainActivity installs. The site's
 * host does not resolve here, so the JVM's proxy settings send its http requests to a local server.
 */
@RunWith(RobolectricTestRunner::class)
class CachingTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh activity,
     * client and server; the client comes from the WebView's shadow, so calls reach exactly what
     * the activity installed.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val client = shadowOf(webView).webViewClient
    /**
     * Directory the activity's cache writes into; tests assert on its file count, e.g. six files
     * after three stored URLs.
     */
    private val cacheDir = File(activity.cacheDir, "webcache")

    /**
     * Port 0 lets the OS choose a free port, which is then published through http.proxyPort.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Only the "/" handler appends here, so requests to /moved never show up; seen[0] is the first
     * fetch and seen[1] the next.
     */
    private val seen = mutableListOf<Headers>()
    /**
     * Read on each request, so assignments made between loads change only the replies that follow.
     */
    private var status = 200
    private var type = "text/html"
    private var body = "<p>page</p>".toByteArray()

    init {
        server.createContext("/") { exchange ->
            seen += exchange.requestHeaders
            exchange.responseHeaders.add("Content-Type", type)
            // Fixed validators let a stored copy carry an ETag and Last-Modified for later
            // conditional requests.
            exchange.responseHeaders.add("ETag", "\"v1\"")
            exchange.responseHeaders.add("Last-Modified", LAST_MODIFIED)
            exchange.responseHeaders.add("Set-Cookie", "seen=1")
            // HttpServer treats -1 as "no body" and 0 as chunked, so a 304 or empty body must use
            // -1.
            val length = if (status == 304 || body.isEmpty()) -1L else body.size.toLong()
            exchange.sendResponseHeaders(status, length)
            if (length > 0) exchange.responseBody.write(body)
            exchange.close()
        }
        // Answers with a redirect to another host, which the client is expected to leave to
        // WebView.
        server.createContext("/moved") { exchange ->
            exchange.responseHeaders.add("Location", "http://other.example/")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
        }
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
        // The built activity counts as offline until its network is given internet capability.
        setOnline(activity)
    }

    /**
     * Clearing the proxy properties keeps later tests in the same JVM, including one that set port
     * 1, from reaching a stopped server.
     */
    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Builds a main-frame request; a null result means the client declined it and WebView loads it
     * itself.
     */
    private fun load(url: String = PAGE, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        client.shouldInterceptRequest(webView, request(url, method, headers))

    /**
     * Reads the whole stream and closes it.
     */
    private fun WebResourceResponse.text() = data.use { it.readBytes().decodeToString() }

    @Test
    fun onlineGetIsFetchedStoredAndServed() {
        CookieManager.getInstance().setCookie("http://site.example", "sid=42")
        // Accept-Language is forwarded while Accept-Encoding is dropped, so the server is never
        // asked for brotli.
        val page = load(headers = mapOf("Accept-Language" to "zh-CN", "Accept-Encoding" to "br"))!!
        assertEquals("text/html", page.mimeType)
        assertEquals("UTF-8", page.encoding)
        assertEquals("<p>page</p>", page.text())
        val sent = seen.single()
        assertEquals("sid=42", sent.getFirst("Cookie"))
        assertEquals(WebSettings.getDefaultUserAgent(activity), sent.getFirst("User-Agent"))
        assertEquals("zh-CN", sent.getFirst("Accept-Language"))
        assertNull(sent.getFirst("Accept-Encoding"))
        // The server's Set-Cookie is merged into CookieManager after the fetch.
        assertEquals("sid=42; seen=1", CookieManager.getInstance().getCookie(PAGE))

        // Quoted charset parameter: "text/css; charset=\"GBK\"" must split into mimeType text/css
        // and encoding GBK, quotes removed.
        type = "text/css; charset=\"GBK\""
        val css = load("http://site.example/a.css")!!
        assertEquals("text/css", css.mimeType)
        assertEquals("GBK", css.encoding)
        type = "image/png"
        // No charset and not HTML gives a null encoding, unlike the UTF-8 default seen for
        // text/html.
        assertNull(load("http://site.example/a.png")!!.encoding)
        assertEquals(6, cacheDir.list()!!.size)
    }

    @Test
    fun storedPageIsRevalidated() {
        load()!!.text()
        // The 304 reply carries no body, so the text must come from the stored copy; the second
        // request sends the stored validators, the first sent none.
        status = 304
        body = ByteArray(0)
        assertEquals("<p>page</p>", load()!!.text())
        assertEquals("\"v1\"", seen[1].getFirst("If-None-Match"))
        assertEquals(LAST_MODIFIED, seen[1].getFirst("If-Modified-Since"))
        assertNull(seen[0].getFirst("If-None-Match"))
    }

    @Test
    fun failuresFallBackToStoredCopy() {
        load()!!.text()
        body = "<p>new</p>".toByteArray()
        // A 500, an empty 200 body, a body one byte over 12 MiB and a refused connection on port 1
        // each fall back to the stored page, while an unstored URL gives null.
        status = 500
        assertEquals("<p>page</p>", load()!!.text())
        assertNull(load("http://site.example/other.html"))
        status = 200
        body = ByteArray(0)
        assertEquals("<p>page</p>", load()!!.text())
        body = ByteArray(12 * 1024 * 1024 + 1)
        assertEquals("<p>page</p>", load()!!.text())
        System.setProperty("http.proxyPort", "1")
        assertEquals("<p>page</p>", load()!!.text())
        assertNull(load("http://site.example/other.html"))
    }

    @Test
    fun otherRequestsAreLeftToWebView() {
        // POST, a Range header, a subdomain, another host and ftp are declined without any
        // request; the redirect does reach the server but is declined and unrecorded.
        assertNull(load(method = "POST"))
        assertNull(load(headers = mapOf("Range" to "bytes=0-10")))
        assertNull(load("http://x.site.example/"))
        assertNull(load("http://other.example/"))
        assertNull(load("ftp://site.example/a.txt"))
        assertNull(load("http://site.example/moved"))
        assertTrue(seen.isEmpty())
        // A PDF is fetched once but neither returned nor stored.
        type = "application/pdf"
        assertNull(load("http://site.example/a.pdf"))
        assertEquals(1, seen.size)
        assertTrue(cacheDir.list()!!.isEmpty())
    }

    @Test
    fun offlineServesStoredCopyWithOneNoticeAPage() {
        load()!!.text()
        setOnline(activity, false)
        assertEquals("<p>page</p>", load()!!.text())
        assertEquals("<p>page</p>", load()!!.text())
        // The toast is shown only after queued main-looper work runs.
        idleFor(0)
        assertEquals("当前无网络，正在显示已缓存内容", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        // A new page start resets the notice, so the next offline hit shows a second toast; seen
        // stays at one, proving offline loads never hit the network.
        client.onPageStarted(webView, PAGE, null)
        load()!!.text()
        idleFor(0)
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(load("http://site.example/other.html"))
        assertEquals(1, seen.size)
    }

    @Test
    fun pageCacheKeepsEntriesAndDropsLeastRecentlyUsed() {
        val dir = File(activity.cacheDir, "test")
        fun save(cache: PageCache, url: String) = cache.newTempFile().also { it.writeBytes(ByteArray(300)) }
            .let { cache.saveFromFile(url, it, "text/plain; charset=utf-8", "\"e\"", LAST_MODIFIED) }
        // Limit 900 bytes with 300-byte bodies: after a and b are backdated and a is read, saving
        // c evicts b, the least recently used.
        val cache = PageCache(dir, 900)
        save(cache, "a")
        save(cache, "b")
        dir.listFiles()!!.forEach { it.setLastModified(System.currentTimeMillis() - if (it.name.endsWith(".meta")) 120_000 else 60_000) }
        cache.get("a")
        save(cache, "c")
        assertNull(cache.get("b"))
        assertEquals("\"e\"", cache.get("a")!!.etag)
        // 720 is 80% of the 900-byte limit.
        assertTrue(dir.listFiles()!!.sumOf { it.length() } <= 720)

        // A new instance over the same directory must recover body, charset from the content type,
        // and both validators from disk.
        val again = PageCache(dir, 900).get("c")!!
        assertArrayEquals(ByteArray(300), again.file.readBytes())
        assertEquals("utf-8", again.charset)
        assertEquals(listOf("text/plain; charset=utf-8", "\"e\"", LAST_MODIFIED), listOf(again.contentType, again.etag, again.lastModified))
        cache.clear()
        assertTrue(dir.list()!!.isEmpty())
    }

    companion object {
        /**
         * Plain http so the proxy properties apply.
         */
        private const val PAGE = "http://site.example/index.html"
        private const val LAST_MODIFIED = "Sat, 01 Aug 2026 00:00:00 GMT"
    }
}
