/*
 * Picks a MIME type for a file name from its own table first, then the platform's file name map,
 * then a default chosen by the caller.
 */
package com.brivirix.hd3.domain.utils

import java.net.URLConnection
import java.util.Locale

/**
 * MIME types by file name extension.
 */
object MimeTable {
    private const val DEFAULT = "application/octet-stream"

    private val extra = mapOf(
        "heic" to "image/heic",
        "heif" to "image/heif",
        "webp" to "image/webp",
        "mp4" to "video/mp4",
        "mov" to "video/quicktime",
        "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "json" to "application/json",
    )

    /**
     * The type for [fileName]'s extension, or [default] when the extension is unknown.
     */
    @JvmStatic
    fun getMimeTypeSafety(fileName: String?, default: String?): String? {
        val name = fileName ?: return default
        // Takes the lowercased text after the last dot, so "Report.DOCX" gives "docx" and the Word
        // type. A name without a dot gives no extension, which no table entry matches.
        val extension = name.substringAfterLast('.', "").lowercase(Locale.US)
        // The platform lookup gets the whole name, not the extension.
        return extra[extension] ?: URLConnection.getFileNameMap().getContentTypeFor(name) ?: default
    }

    @JvmStatic
    fun getMimeType(fileName: String?): String = getMimeTypeSafety(fileName, DEFAULT) ?: DEFAULT

    /**
     * Compares without regard to case, and a null type gives false.
     */
    @JvmStatic
    fun isHeifType(mimeType: String?): Boolean =
        mimeType.equals("image/heic", true) || mimeType.equals("image/heif", true)
}
