/*
 * Edit reply combining the is_updated flag with the resulting message snapshot.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatEditMessageResponse (
    @Json(name = "is_updated") val isUpdated: Boolean,
    val message: ReworkChatEditMessage,
)
