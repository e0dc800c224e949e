/*
 * Holds one email's leave result; Moshi reads the JSON key "is_deleted" into isCreated.
 */
package com.brivirix.service.model

import com.squareup.moshi.Json

data class ReworkChatLeaveMemberResponse(
    val email: String,
    @Json(name = "is_deleted")
    val isCreated: Boolean,
    val message: String
)
