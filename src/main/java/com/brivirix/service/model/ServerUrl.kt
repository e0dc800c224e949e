package com.brivirix.service.model

import android.net.Uri

/**
 * A server address; its subclasses in this package say what the server is for.
 */
sealed class ServerUrl(val serverUrl: String) {

    fun isClearText(): Boolean {
        val uri = Uri.parse(serverUrl)

        // A null scheme gives false. The check ignores case, so "HTTP" also counts.
        return uri.scheme.equals("http", ignoreCase = true)
    }

    fun toHostUrl(): String {
        val uri = Uri.parse(serverUrl)
        // Uri.port is -1 when no port is given, and then the suffix is omitted.
        val port = if (uri.port > 0) ":${uri.port}" else ""

        return "${uri.scheme}://${uri.host}${port}"
    }
}
