/*
 * Stores fetched pages on disk under the SHA-256 hex digest of their URL, as a body file plus a
 * metadata file holding content type, ETag and Last-Modified, one per line. Callers write the
 * download into a file from newTempFile, then saveFromFile moves it into place, writes the
 * metadata and trims the cache. File modification time serves as recency: reads and touch refresh
 * it, and trim deletes the oldest files first. Public methods synchronize on the instance.
 */
package com.bratetra.app

import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * 磁盘缓存（按 URL 的摘要存储）
 * - maxBytes：总容量上限（超出会按时间淘汰最旧的）
 */
class PageCache(private val dir: File, private val maxBytes: Long) {

    class Entry(
        val file: File,
        val contentType: String?,
        val etag: String?,
        val lastModified: String?
    ) {
        /**
         * Media type only, lowercased: "Text/HTML; charset=UTF-8" gives "text/html"; a blank type
         * gives null.
         */
        val mime: String?
            get() = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

        val charset: String?
            get() {
                val ct = contentType ?: return null
                val parts = ct.split(';').map { it.trim() }
                // For "text/html; charset=\"utf-8\"" the quotes are stripped, giving utf-8 with
                // its case kept.
                val cs = parts.firstOrNull { it.startsWith("charset=", ignoreCase = true) }
                    ?.substringAfter('=')
                    ?.trim()
                    ?.trim('"')
                return cs?.takeIf { it.isNotEmpty() }
            }
    }

    init {
        if (!dir.exists()) dir.mkdirs()
    }

    /** 临时写入文件 */
    fun newTempFile(): File {
        // Temp files share the cache directory, so they count toward trim's total and can be
        // evicted like entries.
        return File(dir, "tmp_${System.nanoTime()}")
    }

    private fun key(url: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(url.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        // Masking with 0xff stops negative bytes printing sign-extended; 32 bytes give 64 hex
        // characters.
        for (b in bytes) sb.append(String.format("%02x", b.toInt() and 0xff))
        return sb.toString()
    }

    private fun bodyFile(url: String) = File(dir, "${key(url)}.bin")
    private fun metaFile(url: String) = File(dir, "${key(url)}.meta")

    @Synchronized
    fun get(url: String): Entry? {
        val body = bodyFile(url)
        // An empty body is treated as a miss.
        if (!body.exists() || body.length() == 0L) return null

        val meta = metaFile(url)
        // Missing or unreadable metadata still returns a hit, with all three header fields null.
        val lines = if (meta.exists()) {
            try {
                meta.readText(Charsets.UTF_8).split('\n')
            } catch (_: IOException) {
                emptyList()
            }
        } else emptyList()

        // LRU：访问时刷新 mtime（连同 .meta，否则它会先被淘汰）
        body.setLastModified(System.currentTimeMillis())
        meta.setLastModified(System.currentTimeMillis())

        return Entry(
            file = body,
            contentType = lines.getOrNull(0)?.takeIf { it.isNotBlank() },
            etag = lines.getOrNull(1)?.takeIf { it.isNotBlank() },
            lastModified = lines.getOrNull(2)?.takeIf { it.isNotBlank() }
        )
    }

    @Synchronized
    fun touch(url: String) {
        val body = bodyFile(url)
        if (body.exists()) body.setLastModified(System.currentTimeMillis())
        metaFile(url).setLastModified(System.currentTimeMillis())
    }

    /**
     * 将临时文件落库
     */
    @Synchronized
    fun saveFromFile(url: String, tmp: File, contentType: String?, etag: String?, lastModified: String?): Entry? {
        return try {
            val body = bodyFile(url)
            if (body.exists()) body.delete()
            // renameTo can fail, for example across filesystems, so the body is copied and the
            // temp file deleted instead.
            if (!tmp.renameTo(body)) {
                tmp.copyTo(body, overwrite = true)
                tmp.delete()
            }

            val meta = metaFile(url)
            // Line order must match the indices read in get; null becomes an empty line, which get
            // reads back as null.
            meta.writeText(
                listOf(contentType ?: "", etag ?: "", lastModified ?: "").joinToString("\n"),
                Charsets.UTF_8
            )

            trim()
            // trim deletes oldest first, but the new body can still go if older files are not
            // enough, so existence is rechecked.
            Entry(body, contentType, etag, lastModified).takeIf { body.exists() && body.length() > 0 }
        } catch (e: Exception) {
            Log.w(TAG, "saveFromFile failed: ${e.message}")
            try { tmp.delete() } catch (_: Exception) {}
            null
        }
    }

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { f ->
            try { f.delete() } catch (_: Exception) {}
        }
    }

    private fun trim() {
        val files = dir.listFiles() ?: return
        var total = files.sumOf { it.length() }
        if (total <= maxBytes) return

        // With maxBytes 100 MB, eviction runs down to 80 MB, leaving headroom before the next
        // trim.
        val target = maxBytes * 8 / 10
        val victims = files.sortedBy { it.lastModified() } // oldest first
        for (f in victims) {
            if (total <= target) break
            val len = f.length()
            if (f.delete()) total -= len
        }
    }

    companion object {
        private const val TAG = "PageCache"
    }
}
