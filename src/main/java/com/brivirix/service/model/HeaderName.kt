/*
 * Each constant carries its HTTP header name, so Etag maps to If-None-Match.
 */
package com.brivirix.service.model

enum class HeaderName(val headerName: String) {
    Etag("If-None-Match")
}
