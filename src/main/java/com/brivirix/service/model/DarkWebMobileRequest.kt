/*
 * Holds a single nullable workspace_id string.
 */
package com.brivirix.service.model

data class DarkWebMobileRequest(
    val workspace_id: String?
)
