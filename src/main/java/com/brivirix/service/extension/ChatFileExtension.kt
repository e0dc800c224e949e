/*
 * Keeps a non-blank MIME type, otherwise looks one up from the filename through MimeTable.
 */
package com.brivirix.service.extension

import com.brivirix.hd3.domain.utils.MimeTable

fun String?.toMimeTypeSafely(filename: String): String {
    return if (!this.isNullOrBlank()) {
        this
    } else {
        MimeTable.getMimeType(filename)
    }
}
