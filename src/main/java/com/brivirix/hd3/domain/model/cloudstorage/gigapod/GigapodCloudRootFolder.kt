/*
 * Wraps a top-level GIGAPOD folder; name and kid read straight through to data and attr.id.
 */
package com.brivirix.hd3.domain.model.cloudstorage.gigapod

/**
 * A top-level GIGAPOD folder: its name [data] and [attr] (id, type, whether folders may be
 * created in it and files uploaded).
 */
data class GigapodCloudRootFolder(val data: String, val attr: Attr) {
    val name: String get() = data

    val kid: String get() = attr.id

    data class Attr(val id: String, val type: String, val create: Boolean, val upload: Boolean)
}
