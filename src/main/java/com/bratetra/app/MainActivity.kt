/*
 * Hosts the site in a WebView with shortcut buttons, pull-to-refresh and a double-press exit, and
 * sends the site's own GET requests through a disk cache so pages seen before still open offline.
 * Every request WebView makes passes through interceptRequest. Online, it goes to fetchAndCache,
 * which sends a conditional request with HttpURLConnection, copies cookies both ways, writes the
 * body to a temp file and stores it through PageCache. Offline or after a failure, the request is
 * answered from the existing PageCache entry when there is one. A null result anywhere on this
 * path leaves the request to WebView's own loader. The flags doubleBackToExitPressedOnce,
 * doubleExitPressedOnce and offlineNoticeShown are shared between the page callbacks and the
 * button and back handlers.
 */
package com.bratetra.app

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
        private const val HOME_URL = "https://site.example"
        /**
         * Compared exactly by interceptRequest, while isSiteUrl also accepts any subdomain of it.
         */
        private const val SITE_HOST = "site.example"
        private const val ZHIBIN_URL = "https://site.example/authors/first/index.html"
        private const val YIBO_URL = "https://site.example/authors/second/index.html"

        /**
         * Size budget handed to PageCache: 300 × 1024 × 1024 = 314,572,800 bytes.
         */
        private const val MAX_CACHE_BYTES = 300L * 1024 * 1024
        /**
         * A body larger than 12 × 1024 × 1024 = 12,582,912 bytes, or an empty one, is downloaded
         * but not saved, and the old entry is served instead if there is one.
         */
        private const val MAX_SINGLE_FILE = 12L * 1024 * 1024

        /**
         * These are milliseconds: 15 s to connect and 20 s between reads before HttpURLConnection
         * throws, which sends the request to recoverFetch.
         */
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 20000
        private const val BUFFER_SIZE = 64 * 1024

        private const val ACCENT_COLOR = 0xFF1677FF.toInt()

        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36"
    }

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var pageCache: PageCache
    /**
     * Sent by openConnection on every request, so the server sees the same agent as on WebView's
     * own loads. The constant is used only when the platform query throws.
     */
    private var userAgent: String = DEFAULT_USER_AGENT

    /**
     * Each exit flag arms a two-second window for a second press. onPageFinished clears both, so a
     * page that finishes in between cancels a pending exit.
     */
    private var doubleBackToExitPressedOnce = false
    private var doubleExitPressedOnce = false
    /**
     * Limits the offline toast to one per page load, because onPageStarted clears it.
     */
    private var offlineNoticeShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        userAgent = try {
            WebSettings.getDefaultUserAgent(this)
        } catch (_: Exception) {
            DEFAULT_USER_AGENT
        }

        pageCache = PageCache(File(cacheDir, "webcache"), MAX_CACHE_BYTES)

        webView = findViewById(R.id.webview)
        swipeRefresh = findViewById(R.id.swipeRefresh)

        setupButtonClickListeners()
        setupSwipeRefresh()
        setupWebView()
    }

    private fun setupButtonClickListeners() {
        findViewById<LinearLayout>(R.id.btnHomeLayout).setOnClickListener { loadUrlSafely(HOME_URL) }
        findViewById<LinearLayout>(R.id.btnZhibinLayout).setOnClickListener { loadUrlSafely(ZHIBIN_URL) }
        findViewById<LinearLayout>(R.id.btnYiboLayout).setOnClickListener { loadUrlSafely(YIBO_URL) }
        findViewById<LinearLayout>(R.id.btnExitLayout).setOnClickListener { onExitButtonClicked() }
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setColorSchemeColors(ACCENT_COLOR)
        swipeRefresh.setOnRefreshListener {
            // Offline, the spinner is stopped at once. Online, it is stopped later in
            // onPageFinished or onReceivedError.
            if (!isOnline()) {
                toast("当前无网络，无法刷新")
                swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }
            webView.reload()
        }
        // Lets the pull gesture start only at the top of the page, since canScrollVertically(-1)
        // stays true while the WebView can still scroll up.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
    }

    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        @Suppress("DEPRECATION")
        settings.databaseEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // WebView's own HTTP cache stays in use for every request the interception hands back with
        // null.
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        webView.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // Any exception escaping the interception path becomes null, so WebView loads the
                // resource itself instead of failing it.
                return try {
                    interceptRequest(request)
                } catch (e: Exception) {
                    Log.w(TAG, "intercept failed: ${e.message}")
                    null
                }
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning true cancels the navigation. Links to other hosts are blocked with a
                // toast, while the site host and its subdomains load in the WebView.
                if (!isSiteUrl(url)) {
                    toast("不允许访问本网站以外的链接")
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                offlineNoticeShown = false
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                doubleExitPressedOnce = false
                doubleBackToExitPressedOnce = false
                swipeRefresh.isRefreshing = false
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                swipeRefresh.isRefreshing = false
                // Subresource errors, such as a failed image, only stop the spinner. The toast is
                // shown only for the main page.
                if (request?.isForMainFrame == true) {
                    toast("页面加载失败，请检查网络")
                }
                super.onReceivedError(view, request, error)
            }
        }

        webView.webChromeClient = WebChromeClient()
        webView.loadUrl(HOME_URL)
    }

    private fun isSiteUrl(url: String): Boolean {
        val host = try {
            Uri.parse(url).host?.lowercase()
        } catch (_: Exception) {
            null
        } ?: return false
        return host == SITE_HOST || host.endsWith(".$SITE_HOST")
    }

    // ---------------- 拦截层核心 ----------------
    private fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        val urlString = uri.toString()

        // 只处理 GET、http/https、本站域名
        if (!request.method.equals("GET", ignoreCase = true)) return null
        val scheme = uri.scheme ?: return null
        if (scheme != "http" && scheme != "https") return null
        // Subdomains are not intercepted or cached, even though isSiteUrl lets them load.
        if (uri.host != SITE_HOST) return null

        // 带 Range 头的请求不处理，交还 WebView
        if (request.requestHeaders.containsKey("Range")) return null

        // Looked up before the online check, because both the offline path and the conditional
        // request need the old entry.
        val cached = pageCache.get(urlString)

        // 离线：能提供缓存就返回，否则交给 WebView 自己处理
        if (!isOnline()) {
            if (cached != null) {
                notifyOffline()
                return buildResponse(cached)
            }
            return null
        }

        // 在线：网络优先，带条件请求走 304，失败降级到缓存
        return fetchAndCache(request, urlString, cached)
    }

    private fun openConnection(
        request: WebResourceRequest,
        url: String,
        cached: PageCache.Entry?
    ): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT
        conn.readTimeout = READ_TIMEOUT
        // A redirect is not followed here: its target's body would be served and cached under
        // this URL, so a 3xx takes the non-2xx path and WebView follows it when nothing is cached.
        conn.instanceFollowRedirects = false
        conn.useCaches = true
        // The connection carries WebView's cookies only because they are copied here from
        // CookieManager.
        CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
        conn.setRequestProperty("User-Agent", userAgent)
        // 带上请求原有的头部（Accept-Language 等影响内容的头）
        for ((name, value) in request.requestHeaders) {
            // Headers the connection sets itself are skipped. This keeps WebView's values from
            // replacing the cookie and agent set above, and leaves encoding and framing to
            // HttpURLConnection.
            when (name.lowercase()) {
                "host", "user-agent", "cookie", "accept-encoding", "connection", "content-length" -> Unit
                else -> conn.setRequestProperty(name, value)
            }
        }
        // With either validator sent, the server can answer 304, which fetchAndCache turns into
        // reuse of the cached file.
        cached?.etag?.let { conn.setRequestProperty("If-None-Match", it) }
        cached?.lastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
        return conn
    }

    /**
     * Outcomes, checked in order: an exception goes to recoverFetch. A 304 with an entry serves
     * that entry after touch. Any other non-2xx, 3xx included, serves the entry or returns null. A
     * 2xx of a type isCacheableMime rejects returns null, so WebView requests it again itself.
     * Otherwise the body is saved through PageCache and served from the saved entry.
     */
    private fun fetchAndCache(
        request: WebResourceRequest,
        url: String,
        cached: PageCache.Entry?
    ): WebResourceResponse? {
        val conn = try {
            openConnection(request, url, cached)
        } catch (e: Exception) {
            return recoverFetch(url, cached, e, null, null)
        }
        val code: Int
        val contentType: String?
        val tempFile: File
        try {
            // Reading responseCode sends the request. Any exception from here up to creating the
            // temp file reaches recoverFetch together with the connection to close.
            code = conn.responseCode
            // WebView never sees the headers of a response fetched here, so its cookies are stored now.
            for ((name, values) in conn.headerFields) {
                if (name.equals("Set-Cookie", ignoreCase = true)) {
                    values.forEach { CookieManager.getInstance().setCookie(url, it) }
                }
            }
            // 304：服务器告诉我们缓存仍有效，直接复用
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                conn.disconnect()
                return try {
                    pageCache.touch(url)
                    buildResponse(cached)
                } catch (e: Exception) {
                    recoverFetch(url, cached, e, null, null)
                }
            }
            // A 304 that arrives with no cached entry also lands here and yields null.
            if (code !in 200..299) {
                conn.disconnect()
                return try {
                    fallbackToCache(url, cached)
                } catch (e: Exception) {
                    recoverFetch(url, cached, e, null, null)
                }
            }
            contentType = conn.contentType
            // Example: "text/html; charset=gbk" becomes "text/html". A missing Content-Type gives
            // null, and the response is not cached.
            val mime = contentType?.substringBefore(';')?.trim()?.lowercase()
            if (mime == null || !isCacheableMime(mime)) {
                // 不缓存的类型：断开连接，交由 WebView 自行加载
                conn.disconnect()
                return null
            }
            // The body goes to a temp file first, so a download that fails partway is deleted by
            // recoverFetch and the old entry is served as it was.
            tempFile = pageCache.newTempFile()
        } catch (e: Exception) {
            return recoverFetch(url, cached, e, conn, null)
        }

        // 下载主体到临时文件
        val etag: String?
        val lastModified: String?
        try {
            // Both streams are closed by use even if copying throws. The validators are read only
            // after the whole body has arrived.
            conn.inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output, BUFFER_SIZE)
                }
            }
            etag = conn.getHeaderField("ETag")
            lastModified = conn.getHeaderField("Last-Modified")
            conn.disconnect()
        } catch (e: Exception) {
            return recoverFetch(url, cached, e, conn, tempFile)
        }

        // 空文件或单文件过大：不入网页缓存
        if (tempFile.length() <= 0 || tempFile.length() > MAX_SINGLE_FILE) {
            tempFile.delete()
            return try {
                fallbackToCache(url, cached)
            } catch (e: Exception) {
                recoverFetch(url, cached, e, null, tempFile)
            }
        }
        return try {
            // A null result from saveFromFile yields null, and WebView then loads the URL itself.
            val saved = pageCache.saveFromFile(url, tempFile, contentType, etag, lastModified)
            if (saved != null) buildResponse(saved) else null
        } catch (e: Exception) {
            recoverFetch(url, cached, e, null, tempFile)
        }
    }

    /**
     * 请求失败时的恢复：回退到旧缓存、清理临时文件。
     */
    private fun recoverFetch(
        url: String,
        cached: PageCache.Entry?,
        e: Exception,
        conn: HttpURLConnection?,
        tempFile: File?
    ): WebResourceResponse? {
        // Each cleanup step swallows its own exception, so a failing disconnect or delete cannot
        // stop the fallback to the cache.
        Log.w(TAG, "fetch failed: $url -> ${e.message}")
        try { conn?.disconnect() } catch (_: Exception) {}
        try { tempFile?.delete() } catch (_: Exception) {}
        return fallbackToCache(url, cached)
    }

    /**
     * With no entry, null leaves the request to WebView's own loader.
     */
    private fun fallbackToCache(url: String, cached: PageCache.Entry?): WebResourceResponse? {
        if (cached == null) return null
        pageCache.touch(url)
        Log.i(TAG, "serving from cache: $url")
        return buildResponse(cached)
    }

    /**
     * Always reports 200 OK with only a Content-Type header. A missing or empty cache file returns
     * null instead of an empty page.
     */
    private fun buildResponse(entry: PageCache.Entry): WebResourceResponse? {
        if (!entry.file.exists() || entry.file.length() == 0L) return null
        val mime = entry.mime ?: "text/html"
        val headers = HashMap<String, String>()
        entry.contentType?.let { headers["Content-Type"] = it }
        // WebView reads the response body from this FileInputStream.
        return WebResourceResponse(mime, textEncoding(mime, entry.charset), 200, "OK", headers, FileInputStream(entry.file))
    }

    /**
     * Example: application/javascript with no stored charset gets UTF-8. image/png gets null, so
     * its bytes are not decoded as text.
     */
    private fun textEncoding(mime: String, charset: String?): String? =
        if (mime.startsWith("text/") || mime.contains("javascript") ||
            mime.contains("json") || mime.contains("xml")
        ) {
            charset ?: "UTF-8"
        } else null

    /**
     * Only the types accepted here are stored. A 2xx response of any other type is disconnected
     * and left to WebView.
     */
    private fun isCacheableMime(mime: String): Boolean {
        // 注意：application/pdf、.doc/.docx（application/msword 等）、
        // zip/rar/7z、epub、apk 等都不在此列表中
        if (mime.startsWith("text/")) return true
        if (mime.startsWith("image/")) return true
        if (mime.startsWith("font/")) return true
        if (mime.startsWith("application/font")) return true
        return when (mime) {
            "application/javascript",
            "application/x-javascript",
            "application/json",
            "application/xml",
            "application/rss+xml",
            "application/atom+xml",
            "application/wasm",
            "application/vnd.ms-fontobject",
            "application/x-font-ttf",
            "application/x-font-opentype",
            "application/x-font-woff" -> true
            else -> false
        }
    }
    // ---------------- 拦截层结束 ----------------

    private fun isOnline(): Boolean {
        // An exception counts as online, so the request takes the network path, where a failure
        // still falls back to the cache.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // API 23 and later check the active network's capabilities. Older versions use the
            // deprecated NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val net = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(net) ?: return false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                info != null && info.isConnected
            }
        } catch (_: Exception) {
            true
        }
    }

    private fun notifyOffline() {
        if (offlineNoticeShown) return
        offlineNoticeShown = true
        // shouldInterceptRequest runs off the UI thread, so the toast is posted to the main
        // looper.
        Handler(Looper.getMainLooper()).post {
            toast("当前无网络，正在显示已缓存内容")
        }
    }

    private fun loadUrlSafely(url: String) {
        try {
            webView.loadUrl(url)
        } catch (_: Exception) {
            toast("加载页面失败")
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The first press arms a 2000 ms window. A second press inside that window closes the task's
     * activities through finishAffinity.
     */
    private fun onExitButtonClicked() {
        if (doubleExitPressedOnce) {
            finishAffinity()
        } else {
            doubleExitPressedOnce = true
            toast("再按一次退出应用")
            Handler(Looper.getMainLooper()).postDelayed({ doubleExitPressedOnce = false }, 2000)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back walks the WebView history first. Only when no history is left does the double-press
        // exit rule apply, using its own flag.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                finishAffinity()
            } else {
                doubleBackToExitPressedOnce = true
                toast("再按一次退出应用")
                Handler(Looper.getMainLooper()).postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }
}
