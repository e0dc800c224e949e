package com.brivirix.service.model

import android.net.Uri

/**
 * The private constructor means only nested subclasses can extend this class.
 */
sealed class ServerUrl private constructor(val serverUrl: String) {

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
