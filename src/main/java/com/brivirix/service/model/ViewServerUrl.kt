package com.brivirix.service.model

import android.net.Uri

class ViewServerUrl(serverUrl: String) : ServerUrl(serverUrl) {
    /**
     * synapKey is appended without encoding, so it must already be URL-safe; a '/' inside it adds
     * path segments. Key "abc" gives serverUrl/status/abc.
     */
    fun createStatusUrl(synapKey: String): String {
        val viewUri = Uri.parse(serverUrl).buildUpon()
        viewUri.appendEncodedPath("status")
        viewUri.appendEncodedPath(synapKey)
        return viewUri.toString()
    }

    /**
     * Plain concatenation with no encoding, giving serverUrl + "/view/" + key.
     */
    fun createViewUrl(synapKey: String): String {
        return "$serverUrl/view/$synapKey"
    }
}
