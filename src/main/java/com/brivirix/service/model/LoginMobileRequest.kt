/*
 * Holds nullable workspace_id and after_redirect_path strings, keeping their snake_case names.
 */
package com.brivirix.service.model

data class LoginMobileRequest(
    val workspace_id: String?,
    val after_redirect_path: String?
)
