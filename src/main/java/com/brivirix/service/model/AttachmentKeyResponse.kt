/*
 * Immutable wrapper around a single key string, which may be null.
 */
package com.brivirix.service.model

data class AttachmentKeyResponse(
    val key: String?
)
