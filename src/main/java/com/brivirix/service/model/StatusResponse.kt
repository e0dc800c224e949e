/*
 * Holds one nullable id, so callers must handle a missing value.
 */
package com.brivirix.service.model

data class StatusResponse(
    val id: String?
)
