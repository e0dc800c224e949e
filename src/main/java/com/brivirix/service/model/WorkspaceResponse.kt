/*
 * Describes one workspace; only userEmail is renamed from user_email, other properties keep their
 * own names, and three fields are nullable.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class WorkspaceResponse(
    val isActive: Boolean,
    val status: String,
    val type: String,
    val workspace_id: Int,
    val workspace_name: String,
    val product_name: String,
    val payment_type: String,
    val next_bill_date: String?,
    val icon_url: String?,
    @Json(name = "user_email") val userEmail: String?
)
